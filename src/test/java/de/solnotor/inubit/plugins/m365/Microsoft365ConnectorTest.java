/*
 * End-to-end tests that call Microsoft365Connector.execute with property strings against one
 * GraphStandIn shared by the class. They then check both the returned XML and the in-memory
 * mailbox JSON that the requests changed. The mailbox is reloaded from the file before each test,
 * so messages sent, moved, deleted or marked read never leak between tests.
 */
package de.solnotor.inubit.plugins.m365;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inubit.ibis.configuration.module.wizard.ModulePropertyHandler;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.GraphStandIn;

/**
 * Runs each job from the plug-in's start against the Graph stand-in, on the example mailbox.
 */
class Microsoft365ConnectorTest {

    private static final Path MAILBOX = Path.of("examples/mailbox.json");
    private static GraphStandIn standIn;

    /**
     * Port 0 lets the proxy bind any free port; https.proxyPort is then set to the port actually
     * bound.
     */
    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new GraphStandIn(MAILBOX, 0);
        System.setProperty("https.proxyPort", String.valueOf(standIn.port()));
    }

    @BeforeEach
    void loadMailbox() throws Exception {
        standIn.mailbox = JsonParser.parseString(Files.readString(MAILBOX)).getAsJsonObject();
    }

    /**
     * The defaults come first and later entries overwrite them, so "action=SendEMail" replaces the
     * ReceiveEMail default. Each entry is split at its first "=" only. The one input stream
     * carries the text that SendEMail sends as the body.
     */
    private static Document run(String... aProperties) throws Microsoft365Exception {
        Properties properties = new Properties();
        List<String> all = new ArrayList<>(List.of("action=ReceiveEMail", "clientID=client", "clientSecret=secret", "tenantGuid=tenant",
                "scope=https://graph.microsoft.com/.default", "userName=alice@example.com"));
        all.addAll(List.of(aProperties));
        for (String property : all) {
            properties.setProperty(property.split("=", 2)[0], property.split("=", 2)[1]);
        }
        InputStream body = new ByteArrayInputStream("Lunch on Friday?".getBytes(StandardCharsets.UTF_8));
        return new Microsoft365Connector().execute(new ModulePropertyHandler(properties), new InputStream[] {body});
    }

    /** The stand-in's messages in a user's folder, by display name. */
    private static List<JsonObject> folder(String aUser, String aDisplayName) {
        List<JsonObject> messages = new ArrayList<>();
        for (JsonElement user : standIn.mailbox.getAsJsonArray("users")) {
            // User and folder names match exactly here, case-sensitively; every folder with the
            // name contributes its messages, in file order.
            if (!user.getAsJsonObject().get("userPrincipalName").getAsString().equals(aUser)) {
                continue;
            }
            for (JsonElement folder : user.getAsJsonObject().getAsJsonArray("mailFolders")) {
                if (folder.getAsJsonObject().get("displayName").getAsString().equals(aDisplayName)) {
                    folder.getAsJsonObject().getAsJsonArray("messages").forEach(message -> messages.add(message.getAsJsonObject()));
                }
            }
        }
        return messages;
    }

    /**
     * Reads the named child's text from each element, in order; elementText gives null where that
     * child is missing.
     */
    private static List<String> texts(List<?> aElements, String aName) {
        return aElements.stream().map(element -> ((Element) element).elementText(aName)).toList();
    }

    /**
     * Expects the recipient's Inbox to gain exactly one message and the sender's Sent Items one
     * copy; GraphStandIn's sendMail route writes both and sets isRead to false.
     */
    @Test
    void sendEMailDeliversToTheRecipient() throws Exception {
        Document sent = run("action=SendEMail", "mailFrom=alice@example.com", "mailTo=bob@example.com", "subject=Lunch");

        assertEquals("Lunch on Friday?", sent.getRootElement().elementText("Body"));
        List<JsonObject> inbox = folder("bob@example.com", "Inbox");
        assertEquals(1, inbox.size());
        assertEquals("Lunch", inbox.get(0).get("subject").getAsString());
        assertEquals(false, inbox.get(0).get("isRead").getAsBoolean());
        assertEquals(1, folder("alice@example.com", "Sent Items").size());
    }

    @Test
    void receiveEMailReturnsUnreadMailsUpToTheCountAndMarksThemRead() throws Exception {
        // The assertions imply that Projects holds Kick-off, Already read, Budget and Timeline,
        // with only Already read read. mailCount=2 therefore takes the first two unread messages.
        // The lowercase name expects the folder lookup to ignore case.
        Document received = run("mailBox=projects", "mailCount=2");

        assertEquals(List.of("Kick-off", "Budget"), texts(received.getRootElement().elements("Message"), "Subject"));
        assertEquals(List.of(true, true, true, false), folder("alice@example.com", "Projects").stream()
                .map(message -> message.get("isRead").getAsBoolean()).toList());
    }

    @Test
    void receiveEMailWithFileItemAndReferenceAttachments() throws Exception {
        // Replaces the first attachment's content with UTF-8 text containing ü and €, so the
        // assertion proves the bytes come back decoded as UTF-8.
        folder("alice@example.com", "Inbox").get(0).getAsJsonArray("attachments").get(0).getAsJsonObject()
                .addProperty("contentBytes", Base64.getEncoder().encodeToString("Umsatz über 10 €.".getBytes(StandardCharsets.UTF_8)));
        Element message = run("mailBox=Inbox", "includeAttachment=true").getRootElement().element("Message");

        // Expects three attachments, in file order: the file's text, an attached item as MIME with
        // its Subject header, and the reference attachment's literal string.
        List<String> contents = texts(message.element("Attachments").elements("Attachment"), "Content");
        assertEquals("Umsatz über 10 €.", contents.get(0));
        assertTrue(contents.get(1).contains("Subject: Original note"), contents.get(1));
        assertEquals("AAMkReference/3=", contents.get(2));
    }

    @Test
    void receiveEMailAsMime() throws Exception {
        String mime = run("mailBox=Inbox", "showIBISRawMime=true").getRootElement().elementText("MimeMessage");

        // Expects "\n" between headers and the attachment as base64 text.
        assertTrue(mime.startsWith("From: bob@example.com\nTo: alice@example.com\nSubject: Quarterly report"), mime);
        assertTrue(mime.contains("UmV2ZW51ZSB1cCAxMCUu"), mime);
    }

    @Test
    void afterReceiptCopyMoveAndLeaveUnread() throws Exception {
        // Each received message is copied and then moved, giving Archive two of each. The archived
        // copies keep isRead false because dontMarkMessageAsRead is set and GraphStandIn copies
        // messages unchanged.
        run("mailBox=Projects", "mailCount=2", "copyMail=true", "moveMail=true", "destinationMailBox=Archive", "dontMarkMessageAsRead=true");

        assertEquals(List.of("Already read", "Timeline"), folder("alice@example.com", "Projects").stream()
                .map(message -> message.get("subject").getAsString()).toList());
        List<JsonObject> archive = folder("alice@example.com", "Archive");
        assertEquals(List.of("Kick-off", "Kick-off", "Budget", "Budget"), archive.stream()
                .map(message -> message.get("subject").getAsString()).toList());
        assertTrue(archive.stream().noneMatch(message -> message.get("isRead").getAsBoolean()));
    }

    @Test
    void afterReceiptDelete() throws Exception {
        // Only the first unread message, Kick-off, is received and deleted.
        run("mailBox=Projects", "mailCount=1", "deleteMail=true");

        assertEquals(List.of("Already read", "Budget", "Timeline"), folder("alice@example.com", "Projects").stream()
                .map(message -> message.get("subject").getAsString()).toList());
    }

    @Test
    void failuresCarryTheirKeys() {
        // Each case is expected to fail with exactly this message: an unknown folder, copy without
        // a destination, move to an unknown folder, a sender other than the signed-in user, and an
        // unknown action.
        assertFailure("Error.Invalid.MailBoxId", "mailBox=Nowhere");
        assertFailure("DestinationMailBox not provided", "mailBox=Projects", "copyMail=true");
        assertFailure("Destination directory in the user mailbox does not exist.", "mailBox=Projects", "moveMail=true", "destinationMailBox=Nowhere");
        assertFailure("Error.Wrong.SenderDetails", "action=SendEMail", "mailFrom=bob@example.com", "mailTo=alice@example.com", "subject=Hi");
        assertFailure("Error.Unknown.Action", "action=Nothing");
    }

    private static void assertFailure(String aKey, String... aProperties) {
        assertEquals(aKey, assertThrows(Microsoft365Exception.class, () -> run(aProperties)).getMessage());
    }
}
