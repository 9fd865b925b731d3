/*
 * Wraps Microsoft Graph calls for a mail-receiving plugin. It builds an authenticated client,
 * reads attachments and MIME content of messages as strings, finds mail folder ids by display
 * name, and applies the read flag, copy, move and delete to processed messages. Callers first get
 * a GraphServiceClient from getGraphClient and pass it to every other method, because the class
 * keeps no state besides its logger. For attachments, each message's attachment collection is
 * fetched from a folder, then each attachment is turned into AttachmentData, and item attachments
 * need a second request for their raw content.
 */
package de.solnotor.inubit.plugins.m365;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.ItemAttachment;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MailFolderCollectionResponse;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.models.ReferenceAttachment;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.mailfolders.item.messages.item.copy.CopyPostRequestBody;
import com.microsoft.graph.users.item.mailfolders.item.messages.item.move.MovePostRequestBody;
import com.microsoft.kiota.ApiException;
import com.microsoft.kiota.RequestInformation;

import de.solnotor.inubit.plugins.m365.attachment.AttachmentData;
import de.solnotor.inubit.plugins.m365.attachment.MessageWithAttachment;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;

public final class Microsoft365UtilsHelper {



    /**
     * The cast assumes the log4j API is backed by log4j-core; with another backend the class fails
     * to initialise with a ClassCastException.
     */
    private static final Logger TRACER = (Logger) LogManager.getLogger(Microsoft365UtilsHelper.class);


    /**
     * The scope string is split on single spaces, so "a b" gives two scopes, while "a  b" gives an
     * empty middle entry. Building the credential sits inside the try, so any failure there,
     * including a null scope, surfaces as Microsoft365Exception with the key
     * "Error.Missing.GraphClient".
     */
    public GraphServiceClient getGraphClient(Microsoft365AuthModel aMicrosoft365AuthModel) throws Microsoft365Exception {
        try {
            return new GraphServiceClient(createClientSecretCredential(aMicrosoft365AuthModel),
                    aMicrosoft365AuthModel.getScope().split(" "));
        } catch (Exception ex) {
            TRACER.error("Unable to build graph client.");
            throw new Microsoft365Exception("Error.Missing.GraphClient", ex);
        }
    }

    /**
     * Unlike getGraphClient, this wraps no exceptions. Only the client id is logged and the secret
     * is passed straight to the builder.
     */
    public ClientSecretCredential createClientSecretCredential(Microsoft365AuthModel aAuthModel) {
        TRACER.debug("Creating client secret credential for client {}", aAuthModel.getClientID());
        return new ClientSecretCredentialBuilder()
                .clientId(aAuthModel.getClientID())
                .clientSecret(aAuthModel.getClientSecret())
                .tenantId(aAuthModel.getTenantGuid())
                .build();
    }


    /**
     * The request goes through the user-level messages path, not a mail folder, so only the user,
     * message id and attachment id are needed.
     */
    public String getAttachmentFromAttachmentId(GraphServiceClient aGraphClient, String aGraphUser, String aMessageId, String aAttachmentId) throws Microsoft365Exception {
        try {
            RequestInformation requestInfo = aGraphClient.users().byUserId(aGraphUser)
                    .messages()
                    .byMessageId(aMessageId)
                    .attachments()
                    .byAttachmentId(aAttachmentId)
                    .toGetRequestInformation();
            // request the raw attachment content instead of its metadata
            requestInfo.urlTemplate += "/$value";
            // Only IOException and ApiException are wrapped here. Any other runtime failure from
            // the adapter propagates unchanged.
            return getAttachmentContentAsString(aGraphClient, requestInfo);
        } catch (IOException | ApiException e) {
            throw new Microsoft365Exception("Unable to get attachment details for given attachment id.", e);
        }
    }


    /**
     * Returns "" when the adapter yields no stream. Otherwise lines are rejoined with the platform
     * separator, so "a\r\nb\n" becomes "a" + separator + "b": line endings are normalised and the
     * trailing newline is dropped. The try-with-resources closes the adapter's stream.
     */
    private String getAttachmentContentAsString(GraphServiceClient aGraphServiceClient, RequestInformation aRequestInformation) throws IOException {
        InputStream inputStream = aGraphServiceClient.getRequestAdapter().sendPrimitive(aRequestInformation, null, InputStream.class);
        if (inputStream == null) {
            return "";
        }
        try (InputStreamReader isr = new InputStreamReader(inputStream, StandardCharsets.UTF_8); BufferedReader reader = new BufferedReader(isr)) {
            return reader.lines().collect(Collectors.joining(System.lineSeparator()));
        }
    }

    /**
     * Attachments are listed within the given mail folder, unlike getAttachmentFromAttachmentId,
     * which uses the user-level path. A message without an id cannot be addressed, so it aborts
     * with an exception rather than being skipped.
     */
    private AttachmentCollectionResponse getAttachmentCollection(GraphServiceClient aGraphClient,String aEmailAddress,String aMailBoxId, Message message) throws Microsoft365Exception {
        TRACER.debug("Trying to fetch attachment details.");
        if(message.getId()!= null)
            return aGraphClient.users().byUserId(aEmailAddress).mailFolders().byMailFolderId(aMailBoxId)
                    .messages()
                    .byMessageId(message.getId())
                    .attachments()
                    .get();

        TRACER.debug("Attachment details unavailable.");
        throw new Microsoft365Exception("Unable to get attachment details.");
    }


    /**
     * An absent message list gives the immutable empty list. Otherwise the result is a mutable
     * list with one entry per message, in the order returned. Each message costs one attachment
     * request, plus one more per item attachment.
     */
    public List<MessageWithAttachment> getMessageWithAttachmentsDetails(GraphServiceClient  aGraphClient, String aUserName, String  aMailBoxId, MessageCollectionResponse aMessages) throws Microsoft365Exception {
        TRACER.debug("getMessageWithAttachmentsDetails()");
        List<MessageWithAttachment> messageAttachments = new ArrayList<>();

        if(aMessages.getValue() == null){
            return Collections.emptyList();
        }

        for (Message message : aMessages.getValue()){

            // A collection with no value list counts as no attachments, so the message is still
            // added, with an empty attachment list.
            List<Attachment> attachmentList = Optional.ofNullable(getAttachmentCollection(aGraphClient, aUserName,
                    aMailBoxId, message).getValue())
                    .orElse(Collections.emptyList());

            messageAttachments.add(createMessageWithAttachmentDetails(aGraphClient,aUserName,message,attachmentList));
        }

        return messageAttachments;
    }
    /**
     * Each branch either sets attachmentContent or throws, so the variable is always assigned
     * before use. Content depends on the type: file bytes decoded as text, item attachments
     * fetched raw, reference attachments reduced to their id. Any throw aborts the whole batch,
     * not just this message.
     */
    private MessageWithAttachment createMessageWithAttachmentDetails(GraphServiceClient aGraphClient, String aUserName, Message message, List<Attachment> attachmentList) throws Microsoft365Exception {
        TRACER.debug("Trying to fetch message with attachment.");
        List<AttachmentData> attachmentDataList = new ArrayList<AttachmentData>();
        String attachmentContent;

        for (Attachment attachment : attachmentList){
            // A null size becomes "", and a size of 2048 becomes "2048".
            String attachmentSize = Objects.requireNonNullElse(attachment.getSize(), "").toString();
            if (attachment instanceof FileAttachment fileAttachment) {
                if(fileAttachment.getContentBytes() == null){
                    // A file attachment without inline bytes is treated as an error, not as empty
                    // content.
                    throw new Microsoft365Exception("Error.Message.EmptyFileAttachment");
                }
                // The bytes are decoded as UTF-8, whatever the platform default charset.
                attachmentContent = new String(fileAttachment.getContentBytes(), StandardCharsets.UTF_8);
            }
            else if (attachment instanceof ItemAttachment) {

                attachmentContent = getAttachmentFromAttachmentId(aGraphClient, aUserName, message.getId(), attachment.getId());
            }
            else if(attachment instanceof ReferenceAttachment) {
                attachmentContent = attachment.getId();
            }
            else {
                throw new Microsoft365Exception("Error.Message.UnsupportedAttachmentType");
            }
            attachmentDataList.add(new AttachmentData(attachment.getName(),attachment.getContentType(),attachmentSize,attachmentContent));
        }
        return new MessageWithAttachment(message, attachmentDataList);
    }

    /**
     * Folders are matched against the single response returned by get(). The name must be
     * non-null, because equalsIgnoreCase is called on it. The first folder whose display name
     * matches ignoring case wins, so "inbox" matches "Inbox". If none matches, the result is null,
     * while a missing list throws.
     */
    public String getAvailableMailFolderId(GraphServiceClient aGraphClient, Microsoft365AuthModel aAuthModel, String aMailFolderName) throws Microsoft365Exception {
        TRACER.debug("getAvailableMailFolderId(): start");
        MailFolderCollectionResponse mailFolders = aGraphClient.users().byUserId(aAuthModel.getUserName()).mailFolders().get();
        if (mailFolders != null && mailFolders.getValue() != null) {
            TRACER.debug("Trying to read mail folder content of id {}", mailFolders.getValue());

            String value = mailFolders.getValue().stream()
                    .filter(f -> aMailFolderName.equalsIgnoreCase(f.getDisplayName()))
                    .findFirst()
                    .map(MailFolder::getId)
                    .orElse(null);
            TRACER.debug("getAvailableMailFolderId(): end");
            return value;
        } else {
            TRACER.error("Unable to get mailbox folder list.");
            throw new Microsoft365Exception("Error.Missing.MailFolderList");
        }
    }


    /**
     * Per message, the steps run in a fixed order: read flag, copy, move, delete. The copy is made
     * before the move takes the message out of aMailBoxId, and the delete comes last. Messages
     * handled before a null message or id keep their changes, because the exception only stops the
     * loop.
     */
    public void copyMoveDeleteOrUnreadMessages(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, String aMailBoxId, Microsoft365ReceiverModel aPluginModel, List<Message> aMessageList) throws Microsoft365Exception {
        boolean copy = aPluginModel.isCopyMail();
        boolean move = aPluginModel.isMoveMail();
        boolean delete = aPluginModel.isDeleteMail();
        // Despite the variable name, this holds the "don't mark as read" option, and markUnread
        // turns it into isRead = !value.
        boolean markMessageUnread = aPluginModel.isDontMarkMessageAsRead();

        TRACER.debug("receiveEmail(): Copy={}, move={}, delete={}, don't mark as read={}", copy, move, delete, markMessageUnread);
        for (Message message : aMessageList) {
            if(message != null && message.getId() != null){
                TRACER.debug("Message having id {} has read status : {}", message.getId(), message.getIsRead());
                // Runs for every message whatever the options are: with the option off the message
                // is patched to read, with it on it is patched to unread.
                markUnread(aAuthModel, aGraphClient, markMessageUnread, message.getId());
                copyMessage(aAuthModel, aGraphClient, aMailBoxId, copy, message.getId(), aPluginModel);
                moveMessage(aAuthModel, aGraphClient, aMailBoxId, move, message.getId(), aPluginModel);
                deleteMessage(aAuthModel, aGraphClient, aMailBoxId, delete, message.getId());
            }
            else {
                TRACER.error("Message id is missing.");
                throw new Microsoft365Exception("Error.Missing.MessageId");
            }
        }
    }


    /**
     * Turns the null that getDestinationMailBoxId returns for an unknown folder name into an
     * exception. Each copy or move calls this again, so the folder list is fetched once per
     * message per operation.
     */
    private String getDestinationDirectoryId(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, Microsoft365ReceiverModel aPluginModel) throws Microsoft365Exception {
        String destinationMailBoxId = getDestinationMailBoxId(aAuthModel, aGraphClient, aPluginModel);
        if(destinationMailBoxId == null){
            TRACER.debug("Destination directory in the user mailbox does not exist.");
            throw new Microsoft365Exception("Destination directory in the user mailbox does not exist.");
        }
        return destinationMailBoxId;
    }

    /**
     * The copy is posted against the source folder path, and the destination folder id goes in the
     * body.
     */
    private void copyMessage(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, String aMailBoxId, boolean copy, String messageId, Microsoft365ReceiverModel aPluginModel) throws Microsoft365Exception {
        if (!copy) {
            return;
        }
        TRACER.debug("Copy mails, start with message id {}", messageId);
        String destinationMailboxId = getDestinationDirectoryId(aAuthModel, aGraphClient, aPluginModel);
        var copyPostRequestBody = new CopyPostRequestBody();
        copyPostRequestBody.setDestinationId(destinationMailboxId);
        aGraphClient
                .users()
                .byUserId(aAuthModel.getUserName())
                .mailFolders()
                .byMailFolderId(aMailBoxId)
                .messages()
                .byMessageId(messageId)
                .copy()
                .post(copyPostRequestBody);
        TRACER.debug("Copy mails, end with message id {}", messageId);
    }

    /**
     * Like copyMessage, but it posts to the move action, so the message leaves aMailBoxId.
     */
    private void moveMessage(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, String aMailBoxId, boolean move, String messageId, Microsoft365ReceiverModel aPluginModel) throws Microsoft365Exception {
        if (!move) {
            return;
        }
        TRACER.debug("Move mails, start with message id {}", messageId);
        String destinationMailboxId = getDestinationDirectoryId(aAuthModel, aGraphClient, aPluginModel);
        var movePostRequestBody = new MovePostRequestBody();
        movePostRequestBody.setDestinationId(destinationMailboxId);
        aGraphClient
                .users()
                .byUserId(aAuthModel.getUserName())
                .mailFolders()
                .byMailFolderId(aMailBoxId)
                .messages()
                .byMessageId(messageId)
                .move()
                .post(movePostRequestBody);
        TRACER.debug("Move mails, end with message id {}", messageId);
    }



    /**
     * Public variant that returns null when no folder has that name. A null destination name fails
     * with a NullPointerException at the isEmpty check.
     */
    public String getDestinationMailBoxId(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, Microsoft365ReceiverModel aPluginModel) throws Microsoft365Exception {
        TRACER.debug("getDestinationMailBoxId(): start");

        // A blank but non-empty name is still passed on. Only the empty string is rejected
        // here.
        if (aPluginModel.getDestinationMailBox().isEmpty()) {
            throw new Microsoft365Exception("DestinationMailBox not provided");
        }
        String destinationMailBoxId = getAvailableMailFolderId(aGraphClient, aAuthModel, aPluginModel.getDestinationMailBox());
        TRACER.debug("getDestinationMailBoxId(): end. Destination mailbox id={}", destinationMailBoxId);
        return destinationMailBoxId;
    }

    /**
     * The patch body is a new Message with only isRead set, so no other property is sent. It uses
     * the user-level messages path, so the folder id is not needed.
     */
    private void markUnread(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, boolean markMessageUnread, String messageId) {
        TRACER.debug("Mark message unread, start with message id {}", messageId);
        var tempMessage = new Message();
        tempMessage.setIsRead(!markMessageUnread);

        aGraphClient
                .users()
                .byUserId(aAuthModel.getUserName())
                .messages()
                .byMessageId(messageId)
                .patch(tempMessage);
        TRACER.debug("Mark message unread, end with message id {}", messageId);
    }

    /**
     * No-op unless deletion is enabled. The delete addresses the message within the source folder.
     */
    private void deleteMessage(Microsoft365AuthModel aAuthModel, GraphServiceClient aGraphClient, String aMailBoxId, boolean delete, String aMessageId) {

        if (!delete) {
            return;
        }
        TRACER.debug("Delete mails start with message id {}", aMessageId);
        aGraphClient
                .users()
                .byUserId(aAuthModel.getUserName())
                .mailFolders()
                .byMailFolderId(aMailBoxId)
                .messages()
                .byMessageId(aMessageId)
                .delete();
        TRACER.debug("Delete mails end with message id {}", aMessageId);
    }

    /**
     * A null list fails immediately with a NullPointerException, and a null content stream does
     * the same, unwrapped. A message without an id throws after earlier messages were already
     * read, so nothing partial is returned. Results follow input order, one MIME string per
     * message.
     */
    public List<String> getMimeMessageDetails(GraphServiceClient aGraphClient, String aUserName, List<Message> aMessageList) throws Microsoft365Exception {
        TRACER.debug("getMimeMessageDetails(): start");
        List<String> mimeMessages = new ArrayList<>();
        for (Message message : Objects.requireNonNull(aMessageList)) {
            if (message.getId() != null) {
                InputStream mimeStream = Objects.requireNonNull(aGraphClient.users()
                        .byUserId(aUserName)
                        .messages()
                        .byMessageId(message.getId())
                        .content()
                        .get());
                mimeMessages.add(getStreamContentAsString(mimeStream));
            } else {
                TRACER.error("Message id is missing!");
                throw new Microsoft365Exception("Error.Missing.MessageId");
            }
        }
        TRACER.debug("getMimeMessageDetails(): end");
        return mimeMessages;
    }

    /**
     * Lines are joined with "\n" rather than the platform separator, so CRLF line endings in the
     * MIME text become LF and the final newline is dropped. Only IOException, such as one from
     * closing, is wrapped. A read error inside lines() surfaces as UncheckedIOException.
     */
    private String getStreamContentAsString(InputStream stream) throws Microsoft365Exception {
        try {
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (IOException e) {
            throw new Microsoft365Exception("IssueWithIO",e);
        }
    }

}
