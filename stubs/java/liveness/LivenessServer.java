// Stand-in for the backend liveness service (not reachable here): a local HTTP server that judges
// the posted image alive when it is a JPEG whose SHA-256 matches the posted digest.
package liveness;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class LivenessServer {
    private static final String PATH = "/sdkbiodetect";
    private final HttpServer server;

    private LivenessServer(HttpServer server) {
        this.server = server;
    }

    public static LivenessServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                int code = 405;
                String body = "";
                if ("POST".equals(ex.getRequestMethod())) {
                    Boolean alive = judge(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    code = alive == null ? 400 : 200;
                    body = alive == null ? "{\"error\":\"bad request\"}" : "{\"isAlive\":" + alive + "}";
                }
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        });
        s.start();
        return new LivenessServer(s);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    public void stop() {
        server.stop(0);
    }

    // Null when the request is malformed.
    private static Boolean judge(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            if (!e.isJsonObject()) {
                return null;
            }
            String b64 = string(e.getAsJsonObject(), "imageBase64");
            String digest = string(e.getAsJsonObject(), "imageDigest");
            if (b64 == null || digest == null) {
                return null;
            }
            byte[] img = Base64.getDecoder().decode(b64);
            int n = img.length;
            boolean jpeg = n >= 5 && (img[0] & 0xFF) == 0xFF && (img[1] & 0xFF) == 0xD8 && (img[2] & 0xFF) == 0xFF
                    && (img[n - 2] & 0xFF) == 0xFF && (img[n - 1] & 0xFF) == 0xD9;
            String hex = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(img)));
            return jpeg && hex.equalsIgnoreCase(digest);
        } catch (RuntimeException | java.security.NoSuchAlgorithmException ex) {
            // Gson's syntax errors and the decoder's IllegalArgumentException.
            return null;
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement v = o.get(name);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : null;
    }
}
