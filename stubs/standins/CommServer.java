/*
 * Stand-in for the communication server of the product's back end: a JDK HttpServer on 127.0.0.1.
 * It is fed messages for a user and keeps all it receives, so a run gives input and reads output.
 *   GET  {base}/api/Communicator/{user}          200 {"control":{"count","pending"},"data":[...]}
 *                                                 with up to BATCH fed messages, and the
 *                                                 fmp-version-header
 *   POST {base}/api/Communicator/{user}          keeps the message (refusedStatus answers instead)
 *   POST {base}/api/CommunicatorAckNack/{user}   keeps the file ack
 *   POST {base}/api/File/{user}?ActivityId=..    keeps the "data" part of the multipart upload
 *                                                 with its ids (refusedStatus answers instead)
 *   POST {base}/api/RegisterClient/{user}        keeps the registration, answers a quoted id
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommServer {

    public static final int BATCH = 50;
    public static final String VERSION = "4.2.0";

    /** A file received by api/File: its name, content and the ids of the query string. */
    public static class Upload {
        public String fileName;
        public byte[] content;
        public Map<String, String> ids = new HashMap<>();
    }

    private final HttpServer server;
    private final Map<String, List<JSONObject>> pending = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> messages = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> acks = new ConcurrentHashMap<>();
    private final Map<String, List<JSONObject>> registrations = new ConcurrentHashMap<>();
    private final Map<String, List<Upload>> uploads = new ConcurrentHashMap<>();
    private volatile int refusedStatus;

    public CommServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues messages (as the server sends them: id, type, messages) for the user's next GETs. */
    public void feed(String user, JSONObject... fed) {
        list(pending, user).addAll(Arrays.asList(fed));
    }

    /** A status above 0 makes the server refuse message posts and uploads with it. */
    public void setRefusedStatus(int status) {
        refusedStatus = status;
    }

    public List<JSONObject> messages(String user) {
        return list(messages, user);
    }

    public List<JSONObject> acks(String user) {
        return list(acks, user);
    }

    public List<JSONObject> registrations(String user) {
        return list(registrations, user);
    }

    public List<Upload> uploads(String user) {
        return list(uploads, user);
    }

    private static <T> List<T> list(Map<String, List<T>> map, String user) {
        return map.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String endpoint = path.length > 2 ? path[2] : "";
            String user = path.length > 3 ? path[3] : "";
            byte[] body = exchange.getRequestBody().readAllBytes();
            boolean post = "POST".equals(exchange.getRequestMethod());
            if ("Communicator".equals(endpoint) && !post) {
                List<JSONObject> queued = list(pending, user);
                JSONArray data = new JSONArray();
                while (data.length() < BATCH && !queued.isEmpty()) {
                    data.put(queued.remove(0));
                }
                exchange.getResponseHeaders().set("fmp-version-header", VERSION);
                respond(exchange, 200, new JSONObject().put("control", new JSONObject()
                        .put("count", data.length()).put("pending", queued.size())).put("data", data).toString());
            } else if ("Communicator".equals(endpoint) && refusedStatus > 0 || "File".equals(endpoint) && refusedStatus > 0) {
                respond(exchange, refusedStatus, "{}");
            } else if ("Communicator".equals(endpoint)) {
                messages(user).add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                respond(exchange, 200, "{}");
            } else if ("CommunicatorAckNack".equals(endpoint)) {
                acks(user).add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                respond(exchange, 200, "{}");
            } else if ("RegisterClient".equals(endpoint)) {
                registrations(user).add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                respond(exchange, 200, "\"" + UUID.randomUUID() + "\"");
            } else if ("File".equals(endpoint)) {
                uploads(user).add(upload(exchange, body));
                respond(exchange, 200, "{}");
            } else {
                respond(exchange, 404, "{}");
            }
        } catch (Exception e) {
            respond(exchange, 500, "{}");
        }
    }

    private static Upload upload(HttpExchange exchange, byte[] body) throws Exception {
        Upload upload = new Upload();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            upload.ids.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"data\"");
        int nameStart = text.indexOf("filename=\"", part) + 10;
        upload.fileName = URLDecoder.decode(text.substring(nameStart, text.indexOf('"', nameStart)), "UTF-8");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        upload.content = Arrays.copyOfRange(body, start, end);
        return upload;
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
