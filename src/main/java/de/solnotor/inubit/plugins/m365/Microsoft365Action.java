/*
 * Contract for every action: read settings from the module properties and input streams, then
 * return a dom4j document or throw Microsoft365Exception.
 */
package de.solnotor.inubit.plugins.m365;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.io.InputStream;

import org.dom4j.Document;

/**
 * One action of the plug-in, run with the module's properties and input streams.
 */
public interface Microsoft365Action {

    Document perform(ModulePropertyHandler model, InputStream[] inputStreams) throws Microsoft365Exception;
}
