// Stand-in for the download server: serves a folder's files over HTTPS on loopback, behind basic authentication.
package standin;

import com.ellelix.application.SupportServerPath;
import com.ellelix.deviceadmin.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers GET and POST with the file at the request path under root, or 404; asks with a 401
 * challenge for user "deviceuser" and the password of the path's first folder, as DownloadTask
 * chooses it. Its certificate is the one in stubs/standin.p12, which the test run trusts
 * (javax.net.ssl.trustStore).
 */
public class DownloadServer {
    /** "METHOD path status" of every request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;
    private final File root;

    public DownloadServer(File root, int port) throws Exception {
        this.root = root;
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            int status = !authorized(exchange.getRequestHeaders().getFirst("Authorization"), path) ? 401
                    : path.contains("..") || !file.isFile() ? 404 : 200;
            requests.add(exchange.getRequestMethod() + " " + path + " " + status);
            if (status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"downloads\"");
            if (status != 200) {
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    /** The password is the one for the folder named by the path's first segment (documents for any other). */
    private static boolean authorized(String header, String path) {
        if (header == null || !header.startsWith("Basic ")) return false;
        SupportServerPath folder = SupportServerPath.documents;
        String[] segments = path.split("/");
        try {
            if (segments.length >= 3) folder = SupportServerPath.fromString(segments[1]);
        } catch (IllegalArgumentException unknownFolder) {
        }
        String expected = "deviceuser:" + BuildConfig.DEVICE_SUPPORT_PASSWD[folder.ordinal()];
        return expected.equals(new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8));
    }
}
