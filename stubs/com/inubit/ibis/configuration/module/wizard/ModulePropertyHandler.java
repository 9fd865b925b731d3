/*
 * Returns each module property by key, null if unset.
 */
package com.inubit.ibis.configuration.module.wizard;

import java.util.Properties;

/**
 * Stand-in for the integration server's class of the same name: holds a module's properties.
 */
public class ModulePropertyHandler {

    private final Properties properties;

    public ModulePropertyHandler(Properties aProperties) {
        this.properties = aProperties;
    }

    public String getProperty(String aKey) {
        return properties.getProperty(aKey);
    }
}
