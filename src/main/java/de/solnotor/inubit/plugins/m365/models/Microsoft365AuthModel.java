/*
 * Copies the five sign-in properties once, at construction, into final fields with no checks. A
 * missing property is simply null, and later changes to the handler are not seen. The actions read
 * these values through the getters.
 */
package de.solnotor.inubit.plugins.m365.models;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * Sign-in settings of the module: the app registration and the mailbox user.
 */
public class Microsoft365AuthModel {

    private final String clientID;
    private final String clientSecret;
    private final String tenantGuid;
    private final String scope;
    /**
     * The user whose mailbox the actions work on.
     */
    private final String userName;

    public Microsoft365AuthModel(ModulePropertyHandler aModel) {
        this.clientID = aModel.getProperty("clientID");
        this.clientSecret = aModel.getProperty("clientSecret");
        this.tenantGuid = aModel.getProperty("tenantGuid");
        this.scope = aModel.getProperty("scope");
        this.userName = aModel.getProperty("userName");
    }

    public String getClientID() {
        return clientID;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getTenantGuid() {
        return tenantGuid;
    }

    public String getScope() {
        return scope;
    }

    public String getUserName() {
        return userName;
    }
}
