/*
 * Copies mailFrom, mailTo and subject from the module properties once, unchecked and possibly
 * null. Microsoft365MessageHelper.prepareMessage turns them into the outgoing message.
 */
package de.solnotor.inubit.plugins.m365.models;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

/**
 * Settings of the SendEMail action.
 */
public class Microsoft365SenderModel {

    private final String mailFrom;
    /**
     * Kept as one string; prepareMessage splits it into recipients.
     */
    private final String mailTo;
    private final String subject;

    public Microsoft365SenderModel(ModulePropertyHandler aModel) {
        this.mailFrom = aModel.getProperty("mailFrom");
        this.mailTo = aModel.getProperty("mailTo");
        this.subject = aModel.getProperty("subject");
    }

    public String getMailFrom() {
        return mailFrom;
    }

    /** Comma-separated recipient addresses. */
    public String getMailTo() {
        return mailTo;
    }

    public String getSubject() {
        return subject;
    }
}
