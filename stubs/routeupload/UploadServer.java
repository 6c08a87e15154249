/*
 * Stand-in for the route upload server (www.routeupload.example), which can't be had here. An
 * HTTPS server on the JDK's own classes that takes the app's multipart post (user, password,
 * file), checks the user and password against the account it was started with, parses the route
 * XML, stores it under its folder and answers "OK: <route> <n> samples", or an "ERROR: " line.
 */
package routeupload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class UploadServer {
    public static final String PATH = "/app/herramientas/getFileAndroidAct.php";

    private final HttpsServer server;
    private final String user;
    private final String password;
    private final File store;

    public UploadServer(int port, SSLContext ssl, String user, String password, File store) throws IOException {
        this.user = user;
        this.password = password;
        this.store = store;
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** An SSLContext with the key pair of a PKCS12 key store. */
    public static SSLContext ssl(File keyStore, char[] storePassword) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, storePassword);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, storePassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        return ssl;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> parts = parts(exchange);
            reply = answer(parts.get("user"), parts.get("password"), parts.get("file"));
        } catch (Exception e) {
            reply = "ERROR: " + e.getMessage();
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String user, String password, String file) throws IOException {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            return "ERROR: user and password are required";
        } else if (!user.equals(this.user) || !password.equals(this.password)) {
            return "ERROR: wrong user or password";
        } else if (file == null) {
            return "ERROR: no file";
        }
        byte[] xml = file.getBytes(StandardCharsets.ISO_8859_1);
        Document route;
        try {
            route = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
        } catch (Exception e) {
            return "ERROR: the file does not parse";
        }
        String name = route.getElementsByTagName("NOMBREFICH").item(0).getTextContent();
        int samples = route.getElementsByTagName("DATO").getLength();
        File folder = new File(store, user);
        folder.mkdirs();
        Files.write(new File(folder, name + ".xml").toPath(), xml);
        return "OK: " + name + " " + samples + " samples";
    }

    /** The parts of a multipart/form-data body by name; bytes kept one to one as ISO-8859-1. */
    private static Map<String, String> parts(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            throw new IOException("a multipart post is expected");
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> parts = new HashMap<String, String>();
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headersEnd < 0 || nameAt < 0 || nameAt > headersEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String content = part.substring(headersEnd + 4);
            parts.put(name, content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
        }
        return parts;
    }

    /** Arguments: port, PKCS12 key store, its password, user, password, folder for the routes. */
    public static void main(String[] args) throws Exception {
        new UploadServer(Integer.parseInt(args[0]), ssl(new File(args[1]), args[2].toCharArray()), args[3], args[4], new File(args[5]));
        System.out.println("Route upload stand-in on port " + args[0] + ", path " + PATH);
    }
}
