/*
 * Picks one action from the "action" property and runs it once, passing the same properties and
 * streams through.
 */
package de.solnotor.inubit.plugins.m365;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import de.solnotor.inubit.plugins.m365.actions.ReceiveEMail;
import de.solnotor.inubit.plugins.m365.actions.SendEMail;

import java.io.InputStream;

import org.dom4j.Document;

/**
 * Start of the plug-in: runs the action named by the module property "action".
 */
public class Microsoft365Connector {

    public Document execute(ModulePropertyHandler aModel, InputStream[] aInputStreams) throws Microsoft365Exception {
        // String.valueOf turns a missing property into "null". That matches no case, so it reaches
        // the default error key instead of failing on a null switch.
        Microsoft365Action action = switch (String.valueOf(aModel.getProperty("action"))) {
            // Each call creates a new action, so no state carries over between runs.
            case ReceiveEMail.ACTION -> new ReceiveEMail();
            case SendEMail.ACTION -> new SendEMail();
            default -> throw new Microsoft365Exception("Error.Unknown.Action");
        };
        return action.perform(aModel, aInputStreams);
    }
}
