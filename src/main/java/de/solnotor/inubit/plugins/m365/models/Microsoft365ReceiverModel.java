/*
 * Parses the ReceiveEMail properties once, at construction: folder names as text, mailCount as an
 * optional Integer, and six flags. The flags use Boolean.parseBoolean, so only "true" (in any
 * letter case) enables one; a missing or other value gives false.
 */
package de.solnotor.inubit.plugins.m365.models;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.util.Objects;

/**
 * Settings of the ReceiveEMail action: the folders by display name, the count and what follows
 * receipt.
 */
public class Microsoft365ReceiverModel {

    /**
     * Left null when the property is missing; there is no default here.
     */
    private final String mailBox;
    private final String destinationMailBox;
    private final Integer mailCount;
    private final boolean includeAttachment;
    private final boolean showIBISRawMime;
    private final boolean copyMail;
    private final boolean moveMail;
    private final boolean deleteMail;
    /**
     * A negative flag: true keeps received messages unread.
     */
    private final boolean dontMarkMessageAsRead;

    public Microsoft365ReceiverModel(ModulePropertyHandler aModel) {
        this.mailBox = aModel.getProperty("mailBox");
        // Never null: a missing destination becomes "", so checks for it must test for emptiness.
        // With copyMail set and no destination, the tests expect "DestinationMailBox not
        // provided".
        this.destinationMailBox = Objects.requireNonNullElse(aModel.getProperty("destinationMailBox"), "");
        String count = aModel.getProperty("mailCount");
        // Null when absent; otherwise trimmed and parsed, e.g. " 2 " gives 2. Empty or non-numeric
        // text throws NumberFormatException from this constructor.
        this.mailCount = count == null ? null : Integer.valueOf(count.trim());
        this.includeAttachment = Boolean.parseBoolean(aModel.getProperty("includeAttachment"));
        this.showIBISRawMime = Boolean.parseBoolean(aModel.getProperty("showIBISRawMime"));
        this.copyMail = Boolean.parseBoolean(aModel.getProperty("copyMail"));
        this.moveMail = Boolean.parseBoolean(aModel.getProperty("moveMail"));
        this.deleteMail = Boolean.parseBoolean(aModel.getProperty("deleteMail"));
        this.dontMarkMessageAsRead = Boolean.parseBoolean(aModel.getProperty("dontMarkMessageAsRead"));
    }

    public String getMailBox() {
        return mailBox;
    }

    public String getDestinationMailBox() {
        return destinationMailBox;
    }

    public Integer getMailCount() {
        return mailCount;
    }

    public boolean isIncludeAttachment() {
        return includeAttachment;
    }

    public boolean isShowIBISRawMime() {
        return showIBISRawMime;
    }

    public boolean isCopyMail() {
        return copyMail;
    }

    public boolean isMoveMail() {
        return moveMail;
    }

    public boolean isDeleteMail() {
        return deleteMail;
    }

    public boolean isDontMarkMessageAsRead() {
        return dontMarkMessageAsRead;
    }
}
