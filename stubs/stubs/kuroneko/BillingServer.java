// Stand-in for the Kuroneko billing server that ServerManager posts to: /kpauth/create (a new
// trx_seq per create), /dist/android and /dist/android/dev (delivery of the order read from the
// signed data, answered with the game server's text) and /error (error reports kept).
// ServerManager reaches it when the system property kuroneko.server holds its url().
package stubs.kuroneko;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingServer {
    public static final String PROPERTY = "kuroneko.server";

    private final HttpServer server;
    private final AtomicLong lastSeq = new AtomicLong(1000);
    private final Map<String, JSONObject> transactions = new ConcurrentHashMap<>();
    /** The error logs that /error received, in order. */
    public final List<String> errorLogs = new CopyOnWriteArrayList<>();

    public BillingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String out;
        try {
            String body = body(ex);
            if (path.equals("/kpauth/create")) {
                out = create(ex, body);
            } else if (path.equals("/dist/android") || path.equals("/dist/android/dev")) {
                out = deliver(body, path.endsWith("/dev"));
            } else if (path.equals("/error")) {
                errorLogs.add(body);
                out = "{\"status\":\"0\"}";
            } else {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
        } catch (Exception e) {
            out = "{\"status\":\"9\"}";   // a request that could not be read
        }
        answer(ex, out);
    }

    private String create(HttpExchange ex, String body) throws Exception {
        JSONObject req = new JSONObject(body);
        if (ex.getRequestHeaders().getFirst("X-KPAuth") == null || req.optString("user_id").isEmpty()
                || req.optString("game_id").isEmpty() || req.optString("prod_id").isEmpty()) {
            return "{\"status\":\"1\"}";
        }
        String seq = String.valueOf(lastSeq.incrementAndGet());
        transactions.put(seq, req);
        return new JSONObject().put("status", "0").put("trx_seq", seq).toString();
    }

    private String deliver(String body, boolean dev) throws Exception {
        JSONObject req = new JSONObject(body);
        String seq = req.optString("trx_seq");
        JSONObject trx = transactions.get(seq);
        if (trx == null) {
            return "{\"status\":\"1\",\"success\":[],\"failure\":[]}";
        }
        String orderId = "dev-" + seq;
        if (!dev) {
            String signed = new String(Base64.getDecoder().decode(req.getString("signed_data")), StandardCharsets.UTF_8);
            orderId = new JSONObject(signed).getString("orderId");
        }
        // the game server's answer to the delivery
        String gsResponse = "delivered " + trx.getString("prod_id") + " to " + trx.getString("user_id");
        JSONArray success = new JSONArray().put(new JSONObject().put("order_id", orderId).put("gs_response_string", gsResponse));
        return new JSONObject().put("status", "0").put("success", success).put("failure", new JSONArray()).toString();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

}
