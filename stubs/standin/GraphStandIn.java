/*
 * Serves a mailbox kept as Graph-shaped JSON. tunnel hands each proxied connection to the loopback
 * HttpsServer. handle parses the query and body and checks the bearer token. The synchronized
 * graph method then maps the HTTP method, plus the path with ids replaced by *, to a route that
 * reads or changes the mailbox in place. Only tokens this instance issued pass; a missing user,
 * folder, message or route becomes a 404 ErrorItemNotFound.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Microsoft Graph mail (graph.microsoft.com) and Microsoft's sign-in
 * (login.microsoftonline.com), which can't be reached here. An HTTP CONNECT proxy on the given port
 * tunnels every host to one HTTPS server on loopback (certificate stubs/standin.p12), which signs
 * in any client and serves the mail calls of the plug-in on a mailbox held in memory, loaded from a
 * JSON file in Graph's own shapes. Start from the project's root:
 * java -Dsun.net.httpserver.nodelay=true -cp ... standin.GraphStandIn mailbox.json port
 */
public final class GraphStandIn {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String CRLF = "\r\n";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The mailbox: {"users":[{"userPrincipalName","mailFolders":[{"id","displayName","messages"}]}]}. */
    public volatile JsonObject mailbox;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpsServer server;
    private final ServerSocket proxy;

    public GraphStandIn(Path aMailbox, int aPort) throws Exception {
        mailbox = JsonParser.parseString(Files.readString(aMailbox)).getAsJsonObject();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/standin.p12"))) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
        new Thread(this::acceptTunnels).start();
    }

    public static void main(String[] aArgs) throws Exception {
        GraphStandIn standIn = new GraphStandIn(Path.of(aArgs[0]), Integer.parseInt(aArgs[1]));
        System.out.println("Graph stand-in: proxy on 127.0.0.1:" + standIn.port());
    }

    public int port() {
        return proxy.getLocalPort();
    }

    private void acceptTunnels() {
        try {
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client)).start();
            }
        } catch (IOException e) {
            System.err.println("Graph stand-in: proxy stopped: " + e);
        }
    }

    /** Answers "CONNECT host:443" with 200 and pipes the tunnel to the HTTPS server. */
    private void tunnel(Socket aClient) {
        try (aClient; Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            aClient.setTcpNoDelay(true);
            upstream.setTcpNoDelay(true);
            InputStream in = aClient.getInputStream();
            for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; last = last << 8 | c) {
                // skips the request head up to its empty line
            }
            aClient.getOutputStream().write(("HTTP/1.1 200 Connection established" + CRLF + CRLF).getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pipe(upstream, aClient));
            back.start();
            pipe(aClient, upstream);
            back.join();
        } catch (IOException | InterruptedException e) {
            // the tunnel ends with either side
        }
    }

    private static void pipe(Socket aFrom, Socket aTo) {
        try {
            aFrom.getInputStream().transferTo(aTo.getOutputStream());
            aTo.shutdownOutput();
        } catch (IOException e) {
            // closed
        }
    }

    private record Reply(int status, String type, byte[] body) {
        static Reply json(int aStatus, JsonElement aJson) {
            return new Reply(aStatus, "application/json", aJson.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handle(HttpExchange aExchange) throws IOException {
        try (aExchange) {
            String path = aExchange.getRequestURI().getRawPath();
            Map<String, String> query = new HashMap<>();
            String rawQuery = aExchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
            String body = new String(aExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            if (path.endsWith("/discovery/instance")) {
                reply = Reply.json(200, object("tenant_discovery_endpoint",
                        "https://login.microsoftonline.com/common/v2.0/.well-known/openid-configuration"));
            } else if (path.endsWith("/oauth2/v2.0/token")) {
                String token = newId();
                tokens.add(token);
                JsonObject json = object("access_token", token);
                json.addProperty("token_type", "Bearer");
                // Tokens here never expire and are never removed, despite expires_in; Graph
                // rejects an access token once it has expired.
                json.addProperty("expires_in", 3599);
                reply = Reply.json(200, json);
            } else if (!tokens.contains(String.valueOf(aExchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                reply = Reply.json(401, error("InvalidAuthenticationToken", "Access token is missing or was not issued here."));
            } else {
                try {
                    List<String> segments = new ArrayList<>();
                    for (String segment : path.substring(1).split("/")) {
                        segments.add(decode(segment));
                    }
                    reply = graph(aExchange.getRequestMethod(), segments, query,
                            body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
                } catch (NoSuchElementException e) {
                    reply = Reply.json(404, error("ErrorItemNotFound", "The specified object was not found in the store. " + e.getMessage()));
                }
            }
            aExchange.getResponseHeaders().set("Content-Type", reply.type());
            aExchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            aExchange.getResponseBody().write(reply.body());
        }
    }

    private static String decode(String aText) {
        return URLDecoder.decode(aText.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Serves /v1.0/users/{user}/...; segments 2, 4 and 6 are the user, folder or message, and message or attachment ids. */
    private synchronized Reply graph(String aMethod, List<String> aPath, Map<String, String> aQuery, JsonObject aBody) {
        List<String> shape = new ArrayList<>(aPath);
        for (int i = 2; i < shape.size(); i += 2) {
            shape.set(i, "*");
        }
        String route = aMethod + " /" + String.join("/", shape);
        JsonObject user = find(mailbox.getAsJsonArray("users"), "userPrincipalName", aPath.get(2));
        JsonArray folders = user.getAsJsonArray("mailFolders");
        switch (route) {
            // Returns every folder in one response with only id and displayName, whereas Graph
            // pages folder lists and returns more properties per folder.
            case "GET /v1.0/users/*/mailFolders": {
                JsonArray value = new JsonArray();
                for (JsonElement folder : folders) {
                    JsonObject entry = object("id", text(folder, "id"));
                    entry.addProperty("displayName", text(folder, "displayName"));
                    value.add(entry);
                }
                return Reply.json(200, object("value", value));
            }
            case "GET /v1.0/users/*/mailFolders/*/messages": {
                // Only a $filter of the form "isRead eq|ne true|false" is understood, and any
                // other filter keeps every message; Graph applies or rejects the full OData
                // expression.
                Matcher filter = Pattern.compile("isRead (eq|ne) (true|false)").matcher(aQuery.getOrDefault("$filter", ""));
                Predicate<JsonObject> kept = filter.find()
                        ? message -> (isRead(message) == Boolean.parseBoolean(filter.group(2))) == filter.group(1).equals("eq")
                        : message -> true;
                JsonArray value = new JsonArray();
                // Without $top, every match comes back in one response with no @odata.nextLink;
                // Graph returns 10 messages per page by default.
                StreamSupport.stream(messages(folders, aPath.get(4)).spliterator(), false)
                        .map(JsonElement::getAsJsonObject)
                        .filter(kept)
                        .limit(aQuery.containsKey("$top") ? Integer.parseInt(aQuery.get("$top")) : Integer.MAX_VALUE)
                        .forEach(message -> value.add(withoutAttachments(message)));
                return Reply.json(200, object("value", value));
            }
            case "GET /v1.0/users/*/mailFolders/*/messages/*/attachments": {
                JsonElement attachments = find(messages(folders, aPath.get(4)), "id", aPath.get(6)).get("attachments");
                return Reply.json(200, object("value", attachments == null ? new JsonArray() : attachments));
            }
            case "GET /v1.0/users/*/messages/*/attachments/*/$value":
                return new Reply(200, "application/octet-stream",
                        content(find(userMessage(folders, aPath.get(4)).getAsJsonArray("attachments"), "id", aPath.get(6))));
            case "GET /v1.0/users/*/messages/*/$value":
                return new Reply(200, "text/plain", mime(userMessage(folders, aPath.get(4))).getBytes(StandardCharsets.UTF_8));
            case "PATCH /v1.0/users/*/messages/*": {
                JsonObject message = userMessage(folders, aPath.get(4));
                // Copies every field of the body onto the message unchecked, whereas Graph accepts
                // only its writable message properties.
                aBody.entrySet().forEach(field -> message.add(field.getKey(), field.getValue()));
                return Reply.json(200, withoutAttachments(message));
            }
            case "POST /v1.0/users/*/mailFolders/*/messages/*/copy":
            case "POST /v1.0/users/*/mailFolders/*/messages/*/move": {
                JsonArray source = messages(folders, aPath.get(4));
                JsonObject message = find(source, "id", aPath.get(6));
                JsonObject copy = message.deepCopy();
                copy.addProperty("id", newId());
                messages(folders, text(aBody, "DestinationId")).add(copy);
                if (route.endsWith("move")) {
                    source.remove(message);
                }
                return Reply.json(201, withoutAttachments(copy));
            }
            case "DELETE /v1.0/users/*/mailFolders/*/messages/*": {
                JsonArray source = messages(folders, aPath.get(4));
                source.remove(find(source, "id", aPath.get(6)));
                return new Reply(204, "application/json", new byte[0]);
            }
            case "POST /v1.0/users/*/sendMail": {
                JsonObject message = aBody.getAsJsonObject("Message");
                message.add("from", object("emailAddress", object("address", text(user, "userPrincipalName"))));
                message.addProperty("isRead", false);
                message.addProperty("receivedDateTime", OffsetDateTime.now().withNano(0).toString());
                for (JsonElement recipient : message.getAsJsonArray("toRecipients")) {
                    String address = recipient.getAsJsonObject().getAsJsonObject("emailAddress").get("address").getAsString();
                    for (JsonElement other : mailbox.getAsJsonArray("users")) {
                        if (address.equalsIgnoreCase(text(other, "userPrincipalName"))) {
                            deliver(other.getAsJsonObject().getAsJsonArray("mailFolders"), "Inbox", message);
                        }
                    }
                }
                // Sent mail is saved only when SaveToSentItems is true; Graph saves to Sent Items
                // by default when the flag is left out.
                if (aBody.has("SaveToSentItems") && aBody.get("SaveToSentItems").getAsBoolean()) {
                    deliver(folders, "Sent Items", message);
                }
                return new Reply(202, "application/json", new byte[0]);
            }
            default:
                throw new NoSuchElementException("No such request: " + route);
        }
    }

    /** Puts a copy with a new id into the folder of that display name, where it exists. */
    private static void deliver(JsonArray aFolders, String aDisplayName, JsonObject aMessage) {
        for (JsonElement folder : aFolders) {
            if (aDisplayName.equalsIgnoreCase(text(folder, "displayName"))) {
                JsonObject copy = aMessage.deepCopy();
                copy.addProperty("id", newId());
                messages(aFolders, text(folder, "id")).add(copy);
            }
        }
    }

    /**
     * Folders are found only by their exact id; Graph also accepts well-known names such as inbox
     * in place of a folder id.
     */
    private static JsonArray messages(JsonArray aFolders, String aFolderId) {
        JsonObject folder = find(aFolders, "id", aFolderId);
        if (!folder.has("messages")) {
            folder.add("messages", new JsonArray());
        }
        return folder.getAsJsonArray("messages");
    }

    /** A message of the user, in whichever folder. */
    private static JsonObject userMessage(JsonArray aFolders, String aId) {
        for (JsonElement folder : aFolders) {
            for (JsonElement message : messages(aFolders, text(folder, "id"))) {
                if (aId.equals(text(message, "id"))) {
                    return message.getAsJsonObject();
                }
            }
        }
        throw new NoSuchElementException("Message " + aId);
    }

    private static JsonObject find(JsonArray aArray, String aKey, String aValue) {
        for (JsonElement element : aArray == null ? new JsonArray() : aArray) {
            if (aKey.equals("id") ? aValue.equals(text(element, aKey)) : aValue.equalsIgnoreCase(text(element, aKey))) {
                return element.getAsJsonObject();
            }
        }
        throw new NoSuchElementException(aKey + " " + aValue);
    }

    private static String text(JsonElement aObject, String aKey) {
        JsonElement value = aObject.getAsJsonObject().get(aKey);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean isRead(JsonObject aMessage) {
        return aMessage.has("isRead") && aMessage.get("isRead").getAsBoolean();
    }

    private static JsonObject withoutAttachments(JsonObject aMessage) {
        JsonObject message = aMessage.deepCopy();
        message.remove("attachments");
        return message;
    }

    private static JsonObject object(String aKey, Object aValue) {
        JsonObject object = new JsonObject();
        object.add(aKey, aValue instanceof JsonElement element ? element : new JsonPrimitive(aValue.toString()));
        return object;
    }

    private static JsonObject error(String aCode, String aMessage) {
        JsonObject error = object("code", aCode);
        error.addProperty("message", aMessage);
        return object("error", error);
    }

    private static String newId() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Raw content of an attachment: a file's bytes, or an attached item as MIME. */
    private static byte[] content(JsonObject aAttachment) {
        if (aAttachment.has("item")) {
            return mime(aAttachment.getAsJsonObject("item")).getBytes(StandardCharsets.UTF_8);
        }
        if (!aAttachment.has("contentBytes")) {
            throw new NoSuchElementException("Content of attachment " + text(aAttachment, "id"));
        }
        return Base64.getDecoder().decode(text(aAttachment, "contentBytes"));
    }

    /** The message as MIME text made from its fields, attachments as base64 parts. */
    private static String mime(JsonObject aMessage) {
        String boundary = "standin-" + text(aMessage, "id").hashCode();
        List<String> to = new ArrayList<>();
        for (JsonElement recipient : aMessage.has("toRecipients") ? aMessage.getAsJsonArray("toRecipients") : new JsonArray()) {
            to.add(text(recipient.getAsJsonObject().get("emailAddress"), "address"));
        }
        StringBuilder mime = new StringBuilder();
        if (aMessage.has("from")) {
            mime.append("From: ").append(text(aMessage.getAsJsonObject("from").get("emailAddress"), "address")).append(CRLF);
        }
        mime.append("To: ").append(String.join(", ", to)).append(CRLF);
        mime.append("Subject: ").append(text(aMessage, "subject")).append(CRLF);
        if (aMessage.has("receivedDateTime")) {
            mime.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(OffsetDateTime.parse(text(aMessage, "receivedDateTime")))).append(CRLF);
        }
        mime.append("MIME-Version: 1.0").append(CRLF)
                .append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append('"').append(CRLF).append(CRLF);
        JsonElement body = aMessage.get("body");
        boolean html = body != null && "html".equalsIgnoreCase(text(body, "contentType"));
        mime.append("--").append(boundary).append(CRLF)
                .append("Content-Type: text/").append(html ? "html" : "plain").append("; charset=utf-8").append(CRLF).append(CRLF)
                .append(body == null ? "" : text(body, "content").replace("\r\n", "\n").replace("\n", CRLF)).append(CRLF);
        for (JsonElement attachment : aMessage.has("attachments") ? aMessage.getAsJsonArray("attachments") : new JsonArray()) {
            JsonObject part = attachment.getAsJsonObject();
            if (part.has("item") || part.has("contentBytes")) {
                mime.append("--").append(boundary).append(CRLF)
                        .append("Content-Type: ").append(text(part, "contentType")).append("; name=\"").append(text(part, "name")).append('"').append(CRLF)
                        .append("Content-Disposition: attachment; filename=\"").append(text(part, "name")).append('"').append(CRLF)
                        .append("Content-Transfer-Encoding: base64").append(CRLF).append(CRLF)
                        .append(Base64.getMimeEncoder().encodeToString(content(part))).append(CRLF);
            }
        }
        return mime.append("--").append(boundary).append("--").append(CRLF).toString();
    }
}
