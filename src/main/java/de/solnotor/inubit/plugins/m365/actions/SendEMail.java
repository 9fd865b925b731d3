/*
 * Sends one mail through Microsoft Graph on behalf of the authenticated user and returns the sent
 * message as a dom4j Document. perform builds the auth and sender models, lets the message helper
 * turn the sender settings and input streams into a Graph Message, then calls sendEmail. sendEmail
 * refuses to send unless the configured sender equals the authenticated user name, ignoring case,
 * and only then opens a Graph client and posts the sendMail request.
 */
package de.solnotor.inubit.plugins.m365.actions;

import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.sendmail.SendMailPostRequestBody;

import de.solnotor.inubit.plugins.m365.Microsoft365Action;
import de.solnotor.inubit.plugins.m365.Microsoft365Exception;
import de.solnotor.inubit.plugins.m365.Microsoft365MessageHelper;
import de.solnotor.inubit.plugins.m365.Microsoft365UtilsHelper;
import de.solnotor.inubit.plugins.m365.models.Microsoft365AuthModel;
import de.solnotor.inubit.plugins.m365.models.Microsoft365SenderModel;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Logger;
import org.dom4j.Document;

public class SendEMail implements Microsoft365Action {

    private static final Logger TRACER = (Logger) LogManager.getLogger(SendEMail.class);
    public static final String ACTION = "SendEMail";

    private final Microsoft365MessageHelper microsoft365MessageHelper;
    private final Microsoft365UtilsHelper microsoft365UtilsHelper = new Microsoft365UtilsHelper();

    public SendEMail() {
        this.microsoft365MessageHelper = new Microsoft365MessageHelper();
    }

    @Override
    public Document perform(ModulePropertyHandler model, InputStream[] inputStreams) throws Microsoft365Exception {

        Microsoft365AuthModel authModel = new Microsoft365AuthModel(model);
        Microsoft365SenderModel senderModel = new Microsoft365SenderModel(model);

        // Message building happens before the sender check, so a malformed message fails before
        // any sender validation.
        Message message = microsoft365MessageHelper.prepareMessage(senderModel, inputStreams);

        //Invoke API to send out the mail
        sendEmail(authModel, senderModel, message);
        // The Document is built from the local Message object, not from a server response.
        return microsoft365MessageHelper.getMessageAsDocument(message);
    }

    private void sendEmail(Microsoft365AuthModel authModel, Microsoft365SenderModel senderModel, Message message) throws Microsoft365Exception {
        TRACER.debug("sendEmail(): start");

        // Sender and user names that differ only in letter case are accepted; any other difference
        // aborts before a client is created.
        if (!authModel.getUserName().equalsIgnoreCase(senderModel.getMailFrom())) {
            throw new Microsoft365Exception("Error.Wrong.SenderDetails");
        }
        TRACER.debug("Sending message as user {}", senderModel.getMailFrom());

        //Establish graph client connection
        GraphServiceClient graphClient = this.microsoft365UtilsHelper.getGraphClient(authModel);

        //To send out a mail use this
        SendMailPostRequestBody sendMailPostRequestBody = new SendMailPostRequestBody();
        sendMailPostRequestBody.setMessage(message);
        // Asks Graph to keep a copy in the user's Sent Items folder.
        sendMailPostRequestBody.setSaveToSentItems(true);

        //Sending mail
        graphClient.users().byUserId(authModel.getUserName()).sendMail().post(sendMailPostRequestBody);

        TRACER.debug("Mail sent successfully.");
    }

}
