// Stand-in for the app's server: OData services under /odata/, login, passwords, version, counts and the file store under /api/.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.joda.time.LocalDateTime;
import org.odata4j.core.Guid;
import org.odata4j.jersey.producer.resources.ODataApplication;
import org.odata4j.producer.resources.DefaultODataProducerProvider;
import org.odata4j.stax2.XMLFactoryProvider2;
import org.odata4j.stax2.staximpl.StaxXMLFactoryProvider2;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.ApplicationAdapter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.backend.BackendProducer.Row;
import stubs.backend.BackendProducer.Table;

/**
 * The server the app syncs with, on 127.0.0.1 only. Arguments: [port (8090)] [tracks zip
 * (src/main/assets/tracks.zip)]. Everything is kept in memory and starts from the seed: the track
 * configurations and the tracks of the app's tracks.zip.
 */
public class BackendServer implements HttpHandler {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String M_NS = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    private static final Pattern BLOCK_ID = Pattern.compile("<(Latest|Committed|Uncommitted)>([^<]*)</\\1>");
    private static final int SESSION_DAYS = 30;

    // The values of RM_RaceTrackConfiguration.stub(): ID, name, lap-based
    private static final Object[][] CONFIGURATIONS = {
            {1, "Road Course", 1}, {2, "Rally Stage", 0}, {3, "Rally-Cross", 1}, {4, "Auto-X", 0}, {5, "Oval", 1},
            {6, "Drag", 0}, {7, "Hill Climb", 0}, {8, "Drift", 0}, {9, "Go-Kart", 0}, {100, "Fun Run", 1}};

    private final BackendProducer producer;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Map<String, byte[]>> blocks = new ConcurrentHashMap<>();

    BackendServer(BackendProducer producer) {
        this.producer = producer;
    }

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        final File tracksZip = new File(args.length > 1 ? args[1] : "src/main/assets/tracks.zip");
        Logger.getLogger("").setLevel(Level.WARNING);
        // android-all on the class path makes odata4j take its Android XML writer, which writes a broken $metadata
        XMLFactoryProvider2.setInstance(new StaxXMLFactoryProvider2());

        final BackendProducer producer = new BackendProducer();
        for (Object[] c : CONFIGURATIONS) {
            final Map<String, Object> values = new HashMap<>();
            values.put("ConfigurationID", c[0]);
            values.put("Configuration", c[1]);
            values.put("Description", "");
            values.put("IsLapBased", c[2]);
            producer.insert("RM_RaceTrackConfiguration", values);
        }
        seedTracks(producer, tracksZip);

        final HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (BindException e) {
            System.err.println("BackendServer: port " + port + " is taken: " + e.getMessage());
            System.exit(1);
            return;
        }
        DefaultODataProducerProvider.setInstance(producer);
        server.createContext("/odata/", ContainerFactory.createContainer(HttpHandler.class, new ApplicationAdapter(new ODataApplication())));
        server.createContext("/api/", new BackendServer(producer));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("BackendServer on http://127.0.0.1:" + port + "/odata/ and /api/, "
                + producer.table("RM_RaceTrack").rows().size() + " tracks");
    }

    /** The RM_RaceTrack entries of tracks.xml (an Atom feed) in the zip; a missing zip leaves no tracks. */
    private static void seedTracks(BackendProducer producer, File zip) throws Exception {
        if (!zip.isFile()) {
            System.err.println("BackendServer: no " + zip + ", no tracks");
            return;
        }
        try (ZipFile zipFile = new ZipFile(zip)) {
            final ZipEntry entry = zipFile.getEntry("tracks.xml");
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final NodeList entries = factory.newDocumentBuilder().parse(zipFile.getInputStream(entry)).getElementsByTagNameNS("*", "properties");
            for (int i = 0; i < entries.getLength(); i++) {
                final Map<String, Object> values = new HashMap<>();
                for (Node n = entries.item(i).getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element)
                        values.put(n.getLocalName(), "true".equals(((Element) n).getAttributeNS(M_NS, "null")) ? null : n.getTextContent());
                producer.insert("RM_RaceTrack", values);
            }
        }
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        try {
            final String path = x.getRequestURI().getPath().substring("/api/".length());
            final Map<String, String> q = query(x.getRequestURI().getRawQuery());
            if (x.getRequestMethod().equals("POST"))
                q.putAll(query(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))); // form fields

            if (path.startsWith("blob/"))
                blob(x, path.substring("blob/".length()), q);
            else if (path.equals("login"))
                login(x, q.get("userName"), q.get("password"));
            else if (path.equals("changePassword"))
                send(x, 200, "text/plain", String.valueOf(changePassword(q.get("userName"), q.get("oldPassword"), q.get("newPassword"))));
            else if (path.equals("resetPassword"))
                send(x, 200, "text/plain", String.valueOf(isKnown(q.get("userNameOrEmail"))));
            else if (path.equals("version"))
                send(x, 200, "text/plain", System.getProperty("server.version", "1.3.25"));
            else if (path.equals("count/tracks"))
                send(x, 200, "text/plain", String.valueOf(producer.table("RM_RaceTrack").rows().size()));
            else if (path.equals("count/races"))
                send(x, 200, "text/plain", String.valueOf(countRaces(q.get("userId"))));
            else
                send(x, 404, "text/plain", "Not found");
        } catch (IllegalArgumentException e) {
            send(x, 400, "text/plain", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", e.toString());
        } finally {
            x.close();
        }
    }

    /** One OData v2 entry holding the new session, or 401 for a wrong user name or password. */
    private void login(HttpExchange x, String userName, String password) throws IOException {
        final Row login = producer.table("RM_UserLogin").find("UserName", userName);
        if (login == null || password == null || !password.equals(login.get("Password"))) {
            send(x, 401, "text/plain", "Wrong user name or password");
            return;
        }
        final LocalDateTime now = LocalDateTime.now();
        final Guid sessionId = Guid.randomGuid();
        send(x, 200, "application/atom+xml;type=entry", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"" + M_NS + "\">"
                + "<id>urn:uuid:" + sessionId + "</id><title type=\"text\"></title><updated>" + now.toString(DATE_FORMAT) + "Z</updated><author><name/></author>"
                + "<category term=\"TrackAttack.RM_UserSession\" scheme=\"http://schemas.microsoft.com/ado/2007/08/dataservices/scheme\"/>"
                + "<content type=\"application/xml\"><m:properties>"
                + "<d:CreatedOn m:type=\"Edm.DateTime\">" + now.toString(DATE_FORMAT) + "</d:CreatedOn>"
                + "<d:SessionID m:type=\"Edm.Guid\">" + sessionId + "</d:SessionID>"
                + "<d:UserID m:type=\"Edm.Guid\">" + login.get("UserID") + "</d:UserID>"
                + "<d:EXPIRESON m:type=\"Edm.DateTime\">" + now.plusDays(SESSION_DAYS).toString(DATE_FORMAT) + "</d:EXPIRESON>"
                + "</m:properties></content></entry>");
    }

    private boolean changePassword(String userName, String oldPassword, String newPassword) {
        final Table logins = producer.table("RM_UserLogin");
        final Row login = logins.find("UserName", userName);
        if (login == null || oldPassword == null || !oldPassword.equals(login.get("Password")) || newPassword == null || newPassword.isEmpty())
            return false;
        final Row changed = logins.merge(login, Collections.emptyList());
        changed.put("Password", newPassword);
        producer.replace("RM_UserLogin", login, changed);
        return true;
    }

    /** Password reset: known when a login has this user name or a user has this e-mail. */
    private boolean isKnown(String userNameOrEmail) {
        if (userNameOrEmail == null || userNameOrEmail.isEmpty())
            return false;
        if (producer.table("RM_UserLogin").find("UserName", userNameOrEmail) != null)
            return true;
        for (Row user : producer.table("RM_UserDetails").rows())
            if (userNameOrEmail.equalsIgnoreCase((String) user.get("Email")))
                return true;
        return false;
    }

    private int countRaces(String userId) {
        final Object id = BackendProducer.coerce(Objects.requireNonNull(userId, "userId"), Guid.class);
        int count = 0;
        for (Row race : producer.table("RM_Race").rows())
            if (id.equals(race.get("UserID")))
                count++;
        return count;
    }

    /** The file store: blocks, a block list that joins them into the file, whole files. */
    private void blob(HttpExchange x, String path, Map<String, String> q) throws IOException {
        final int slash = path.indexOf('/');
        if (slash <= 0 || slash == path.length() - 1) {
            send(x, 404, "text/plain", "No container or name");
            return;
        }
        final String method = x.getRequestMethod();
        if (method.equals("GET")) {
            // A file is served with a content type guessed from its path, or
            // application/octet-stream when none is guessed, because this stub stores only the
            // bytes; a block blob store returns the content type it recorded when the blob was
            // uploaded.
            final byte[] file = files.get(path);
            if (file == null)
                send(x, 404, "text/plain", "No file " + path);
            else
                send(x, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(path), "application/octet-stream"), file);
            return;
        }
        if (!method.equals("PUT")) {
            send(x, 405, "text/plain", "GET or PUT");
            return;
        }

        final byte[] body = x.getRequestBody().readAllBytes();
        // Only the comp and blockid query fields are read here; request headers and any other
        // query fields, such as a shared access signature, are not checked, whereas a block blob
        // store rejects an upload whose signature does not match.
        final String comp = q.get("comp");
        if (comp == null) {
            files.put(path, body);
        } else if (comp.equals("block") && q.get("blockid") != null) {
            blocks.computeIfAbsent(path, k -> new ConcurrentHashMap<>()).put(q.get("blockid"), body);
        } else if (comp.equals("blocklist")) {
            final Map<String, byte[]> held = blocks.getOrDefault(path, Collections.emptyMap());
            final ByteArrayOutputStream joined = new ByteArrayOutputStream();
            final Matcher m = BLOCK_ID.matcher(new String(body, StandardCharsets.UTF_8));
            while (m.find()) {
                // Latest, Committed and Uncommitted ids are all looked up among the staged blocks
                // only, and those are dropped after each commit, so a block list that names blocks
                // of an earlier commit gets 400 here; a block blob store would reuse those
                // committed blocks.
                final byte[] block = held.get(m.group(2).trim());
                if (block == null) {
                    send(x, 400, "text/plain", "No block " + m.group(2) + " for " + path);
                    return;
                }
                joined.write(block);
            }
            files.put(path, joined.toByteArray());
            blocks.remove(path);
        } else {
            send(x, 400, "text/plain", "Unknown comp " + comp);
            return;
        }
        send(x, 201, null, new byte[0]);
    }

    private static Map<String, String> query(String rawQuery) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&")) {
                final String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return result;
    }

    private static void send(HttpExchange x, int status, String contentType, String body) throws IOException {
        send(x, status, contentType + ";charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null)
            x.getResponseHeaders().set("Content-Type", contentType);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }
}
