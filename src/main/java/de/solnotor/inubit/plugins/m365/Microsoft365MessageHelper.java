/*
 * Converts between Graph message objects and XML. prepareMessage builds an outgoing plain-text
 * message from the sender settings and the first input stream. The get…AsDocument methods turn
 * received messages, messages with attachments, or raw MIME strings into dom4j documents. All
 * element writing goes through addMessageElement and addText.
 */
package de.solnotor.inubit.plugins.m365;

import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.EmailAddress;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.models.Recipient;

import de.solnotor.inubit.plugins.m365.attachment.AttachmentData;
import de.solnotor.inubit.plugins.m365.attachment.MessageWithAttachment;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Builds the Graph message to send, and the XML documents that the actions return.
 */
public class Microsoft365MessageHelper {

    /**
     * Cast to log4j-core's Logger, which holds only when log4j-core is the Log4j implementation in
     * use.
     */
    private static final Logger TRACER = (Logger) LogManager.getLogger(Microsoft365MessageHelper.class);

    /**
     * Needs at least one input stream: all of aInputStreams[0] is read as UTF-8 into the
     * plain-text body, consuming it; any further streams are ignored.
     */
    public Message prepareMessage(Microsoft365SenderModel aSenderModel, InputStream[] aInputStreams) throws Microsoft365Exception {
        TRACER.debug("prepareMessage(): to {}", aSenderModel.getMailTo());
        Message message = new Message();
        message.setFrom(createRecipient(aSenderModel.getMailFrom()));
        // Example: " x , y" splits on commas and trims to recipients x and y, in that order; no
        // address is checked here.
        message.setToRecipients(Arrays.stream(aSenderModel.getMailTo().split(","))
                .map(String::trim)
                .map(this::createRecipient)
                .toList());
        message.setSubject(aSenderModel.getSubject());
        ItemBody body = new ItemBody();
        body.setContentType(BodyType.Text);
        try {
            body.setContent(new String(aInputStreams[0].readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // The IOException is kept as the cause behind the key IssueWithIO.
            throw new Microsoft365Exception("IssueWithIO", e);
        }
        message.setBody(body);
        return message;
    }

    private Recipient createRecipient(String aAddress) {
        EmailAddress emailAddress = new EmailAddress();
        emailAddress.setAddress(aAddress);
        Recipient recipient = new Recipient();
        recipient.setEmailAddress(emailAddress);
        return recipient;
    }

    /**
     * Here the Message element is the root of the document itself, with no Messages wrapper.
     */
    public Document getMessageAsDocument(Message aMessage) {
        Document document = DocumentHelper.createDocument();
        addMessageElement(document, aMessage);
        return document;
    }

    /**
     * Writes only the messages held in getValue() of this one response.
     */
    public Document getMessageCollectionAsDocument(MessageCollectionResponse aMessages) {
        Document document = DocumentHelper.createDocument();
        Element messages = document.addElement("Messages");
        for (Message message : aMessages.getValue()) {
            addMessageElement(messages, message);
        }
        return document;
    }

    public Document getMessageCollectionAsDocument(List<MessageWithAttachment> aMessages) {
        Document document = DocumentHelper.createDocument();
        Element messages = document.addElement("Messages");
        for (MessageWithAttachment messageWithAttachment : aMessages) {
            // Every Message gets an Attachments child, even an empty one, so readers can rely on
            // it being there.
            Element attachments = addMessageElement(messages, messageWithAttachment.message()).addElement("Attachments");
            for (AttachmentData attachmentData : messageWithAttachment.attachmentDataList()) {
                Element attachment = attachments.addElement("Attachment");
                addText(attachment, "FileName", attachmentData.fileName());
                addText(attachment, "ContentType", attachmentData.fileContentType());
                addText(attachment, "Size", attachmentData.fileContentSize());
                addText(attachment, "Content", attachmentData.fileContent());
            }
        }
        return document;
    }

    /**
     * Each string becomes a MimeMessage element directly under Messages, with no Message wrapper.
     */
    public Document getMimeMessageCollectionAsDocument(List<String> aMimeMessages) {
        Document document = DocumentHelper.createDocument();
        Element messages = document.addElement("Messages");
        for (String mimeMessage : aMimeMessages) {
            addText(messages, "MimeMessage", mimeMessage);
        }
        return document;
    }

    /**
     * Takes a Branch so that Message can be either the root of a Document or a child of Messages,
     * and returns it for further children. From and Body are checked here because their text sits
     * one object deeper; the other fields rely on addText to drop nulls.
     */
    private Element addMessageElement(Branch aParent, Message aMessage) {
        Element message = aParent.addElement("Message");
        addText(message, "Id", aMessage.getId());
        addText(message, "Subject", aMessage.getSubject());
        if (aMessage.getFrom() != null) {
            addText(message, "From", aMessage.getFrom().getEmailAddress().getAddress());
        }
        // A null recipient list gives no To elements; otherwise there is one To per recipient, in
        // order.
        for (Recipient recipient : Objects.requireNonNullElse(aMessage.getToRecipients(), List.<Recipient>of())) {
            addText(message, "To", recipient.getEmailAddress().getAddress());
        }
        addText(message, "ReceivedDateTime", aMessage.getReceivedDateTime());
        addText(message, "IsRead", aMessage.getIsRead());
        if (aMessage.getBody() != null) {
            addText(message, "Body", aMessage.getBody().getContent());
        }
        return message;
    }

    /**
     * A null value adds no element, so absent fields are missing rather than empty. Other values
     * use toString: e.g. Size 2048 becomes "2048" and IsRead true becomes "true".
     */
    private void addText(Element aParent, String aName, Object aValue) {
        if (aValue != null) {
            aParent.addElement(aName).setText(aValue.toString());
        }
    }
}
