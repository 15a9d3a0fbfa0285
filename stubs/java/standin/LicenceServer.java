// Stand-in for the licence REST server (PUT /register.php, PUT /verify.php) on 127.0.0.1: it knows no licence and always refuses.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the JSON that ARestTask sends and answers 400 (malformed request) or 404 (no such licence or
 * instance) with a JSON error body; it never hands out a token. Each request is kept in received.
 */
public class LicenceServer {

    /** One request as it arrived. */
    public static class Received {
        public final String path;
        public final JSONObject json;

        Received(String path, JSONObject json) {
            this.path = path;
            this.json = json;
        }
    }

    public final LinkedBlockingQueue<Received> received = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public LicenceServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to type into the licence dialog's URL field. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject json = null;
        try {
            json = new JSONObject(text);
        } catch (Exception e) {
            // left null: answered 400 below
        }
        received.add(new Received(path, json));

        int code;
        String error;
        if (!"PUT".equals(exchange.getRequestMethod()) || !(path.equals("/register.php") || path.equals("/verify.php"))) {
            code = 404;
            error = "no such function: " + exchange.getRequestMethod() + " " + path;
        } else if (json == null) {
            code = 400;
            error = "request body is not a JSON object";
        } else if (path.equals("/register.php")) {
            String missing = missing(json, "instance", "email", "token");
            code = missing == null ? 404 : 400;
            error = missing == null ? "no licence for this token" : "missing " + missing;
        } else {
            boolean hex = json.optString("token").matches("[0-9a-f]{64}");
            code = hex ? 404 : 400;
            error = hex ? "no licence registered for this instance" : "token is not a SHA-256 hex string";
        }
        byte[] answer = ("{\"error\":" + JSONObject.quote(error) + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String missing(JSONObject json, String... names) {
        for (String name : names) {
            if (json.optString(name).isEmpty()) return name;
        }
        return null;
    }
}
