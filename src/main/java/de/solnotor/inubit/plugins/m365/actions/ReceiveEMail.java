/*
 * Fetches unread mail from one Microsoft 365 mail folder through the Graph client and returns it
 * as a dom4j Document. perform builds the auth and receiver models from the module properties,
 * opens a Graph client and hands all three to receiveEmail. receiveEmail resolves the folder name
 * to an ID, queries up to the configured number of unread messages, and picks one of three output
 * forms from the attachment and MIME settings. In every branch the copy, move, delete or unread
 * handling runs on the same fetched messages before the Document is returned.
 */
package de.solnotor.inubit.plugins.m365.actions;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import de.solnotor.inubit.plugins.m365.Microsoft365Action;
import de.solnotor.inubit.plugins.m365.Microsoft365Exception;
import de.solnotor.inubit.plugins.m365.Microsoft365MessageHelper;
import de.solnotor.inubit.plugins.m365.Microsoft365UtilsHelper;
import de.solnotor.inubit.plugins.m365.attachment.MessageWithAttachment;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365ReceiverModel;

import java.io.InputStream;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.dom4j.Document;

public class ReceiveEMail implements Microsoft365Action {

    /**
     * Cast to the log4j core Logger type, so the logging backend must supply that class or the
     * cast fails when the class loads.
     */
    private static final Logger TRACER = (Logger) LogManager.getLogger(ReceiveEMail.class);
    public static final String ACTION = "ReceiveEMail";

    private final Microsoft365MessageHelper microsoft365MessageHelper = new Microsoft365MessageHelper();
    private final Microsoft365UtilsHelper microsoft365UtilsHelper = new Microsoft365UtilsHelper();


    @Override
    public Document perform(ModulePropertyHandler model, InputStream[] inputStreams) throws Microsoft365Exception {

        Microsoft365AuthModel authModel = new Microsoft365AuthModel(model);
        Microsoft365ReceiverModel receiverModel = new Microsoft365ReceiverModel(model);

        //Get Mails (as message model) and return as Document obj
        GraphServiceClient graphClient = this.microsoft365UtilsHelper.getGraphClient(authModel);

        // The Graph client is created once here and reused for every request in receiveEmail.
        return receiveEmail(authModel, receiverModel, graphClient);
    }

    private Document receiveEmail(Microsoft365AuthModel authModel, Microsoft365ReceiverModel receiverModel, GraphServiceClient graphClient) throws Microsoft365Exception {
        TRACER.debug("receiveEmail(): start");

        //Pass mailbox to get ID that we can pass to the message query builder
        String mailBoxId = this.microsoft365UtilsHelper.getAvailableMailFolderId(graphClient, authModel, receiverModel.getMailBox());
        if (mailBoxId == null) throw new Microsoft365Exception("Error.Invalid.MailBoxId");

        TRACER.debug("Mailbox folder: {}", receiverModel.getMailBox());

        // Only the single response page is read, so at most the top count of messages is handled
        // per call.
        MessageCollectionResponse messages = graphClient.users().byUserId(authModel.getUserName()).mailFolders().byMailFolderId(mailBoxId).messages().get(requestConfiguration -> {
            if (requestConfiguration.queryParameters != null) {

                // OData filter that keeps messages whose isRead is not true, i.e. unread ones.
                requestConfiguration.queryParameters.filter = "isRead ne true";
                // Caps the page size; for example a mail count of 5 returns at most 5 unread
                // messages.
                requestConfiguration.queryParameters.top = receiverModel.getMailCount();
            }
        });

        // Only a null response or null value list fails here; an empty list passes and yields an
        // empty result.
        if (messages != null && messages.getValue() != null) {
            TRACER.debug("Message count: {}", messages.getValue().size());
            TRACER.debug("Mailbox messages: {}", messages);
        } else {
            throw new Microsoft365Exception("Error.EmptyMessageBox");
        }

        TRACER.debug("Source mailbox name: {}", receiverModel.getMailBox());
        TRACER.debug("Destination mailbox name: {}", receiverModel.getDestinationMailBox());
        TRACER.debug("Number of mails: {}", receiverModel.getMailCount());

        //Check if config is set to include attachment
        boolean includeAttachment = receiverModel.isIncludeAttachment();

        //Check if config is set to have mail message in MIME
        boolean isMimeOutput = receiverModel.isShowIBISRawMime();

        //Build the output depending on attachment and MIME settings
        if (includeAttachment && !isMimeOutput) {
            // Attachment details are fetched before the copy, move, delete or unread step runs on
            // these messages.
            List<MessageWithAttachment> messageAttachmentList = this.microsoft365UtilsHelper.getMessageWithAttachmentsDetails(graphClient, authModel.getUserName(), mailBoxId, messages);
            this.microsoft365UtilsHelper.copyMoveDeleteOrUnreadMessages(authModel, graphClient, mailBoxId, receiverModel, messages.getValue());

            return microsoft365MessageHelper.getMessageCollectionAsDocument(messageAttachmentList);
        } else if (isMimeOutput) {
            // MIME content is likewise gathered before the messages are copied, moved, deleted or
            // marked.
            List<String> mimeDetails = this.microsoft365UtilsHelper.getMimeMessageDetails(graphClient, authModel.getUserName(), messages.getValue());
            this.microsoft365UtilsHelper.copyMoveDeleteOrUnreadMessages(authModel, graphClient, mailBoxId, receiverModel, messages.getValue());
            return microsoft365MessageHelper.getMimeMessageCollectionAsDocument(mimeDetails);
        } else {
            this.microsoft365UtilsHelper.copyMoveDeleteOrUnreadMessages(authModel, graphClient, mailBoxId, receiverModel, messages.getValue());
            // Built from the already fetched response, so the follow-up handling does not change
            // this output.
            return microsoft365MessageHelper.getMessageCollectionAsDocument(messages);
        }

    }
}
