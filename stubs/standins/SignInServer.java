/*
 * Stand-in for the sign-in services (authentication redirection and authentication), which are
 * servers of the product's back end: a JDK HttpServer on 127.0.0.1 with its groups and users from
 * a small JSON file (see signin-users.json beside this file).
 *   POST {base}/AuthenticationUrl  known group with its pass phrase or its customerExternalId (the
 *                                  customer of a launch link) -> {"authURL": base}, else 400
 *                                  with errorCode 4 (CustomerUnknown)
 *   POST {base}/signOn             known user with the right password -> 200 and the profile
 *                                  UserProfile reads; a user marked with an errorCode, a wrong
 *                                  password (9) or an unknown group (8) -> 401 with errorCode.
 *                                  A group with oAuthSettings answers them (authType 2) until the
 *                                  request comes "verified" by the OpenID provider for one of its
 *                                  users, who then gets the profile with oAuthLoginSucceeded "1".
 * The password arrives 3DES-encrypted with the key and IV of the file, as the app sends it.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SignInServer {

    private final JSONObject directory;
    private final HttpServer server;

    public SignInServer(String directoryJson) throws Exception {
        directory = new JSONObject(directoryJson);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/AuthenticationUrl")) {
                JSONObject group = findGroup(request.optString("groupName"));
                if (group != null && (group.optString("passPhrase").equals(request.optString("passPhrase"))
                        || group.optString("customerExternalId").equals(request.optString("customerExternalId")))) {
                    respond(exchange, 200, new JSONObject().put("authURL", getBaseUrl()));
                } else {
                    respond(exchange, 400, error(4, "Customer unknown"));
                }
            } else if (path.endsWith("/signOn")) {
                signOn(exchange, request);
            } else {
                respond(exchange, 404, error(1, "Not found"));
            }
        } catch (Exception e) {
            respond(exchange, 500, new JSONObject());
        }
    }

    private void signOn(HttpExchange exchange, JSONObject request) throws Exception {
        String groupName = request.optString("groupName");
        if (findGroup(groupName) == null) {
            respond(exchange, 401, error(8, "User group invalid"));
            return;
        }
        JSONObject group = findGroup(groupName);
        boolean verified = "true".equals(request.optString("verified"));
        if (group.has("oAuthSettings") && !verified) {
            // a single sign-on group: the app signs in at the OpenID provider first
            respond(exchange, 200, new JSONObject().put("userName", request.optString("userName")).put("groupName", groupName)
                    .put("key", UUID.randomUUID().toString()).put("authType", "2")
                    .put("oAuthSettings", group.getJSONObject("oAuthSettings").toString()));
            return;
        }
        JSONArray users = directory.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (!user.getString("userName").equalsIgnoreCase(request.optString("userName"))
                    || !user.getString("groupName").equalsIgnoreCase(groupName)) {
                continue;
            }
            if (user.has("errorCode")) {
                respond(exchange, 401, error(user.getInt("errorCode"), "Refused"));
            } else if (verified && group.has("oAuthSettings")) {
                // signed in at the OpenID provider, which the app reports as verified
                respond(exchange, 200, profile(user).put("oAuthLoginSucceeded", "1"));
            } else if (!encrypt(user.getString("password")).equals(request.optString("passWord").trim())) {
                respond(exchange, 401, error(9, "Invalid credentials"));
            } else {
                respond(exchange, 200, profile(user));
            }
            return;
        }
        respond(exchange, 401, error(9, "Invalid credentials"));
    }

    private JSONObject profile(JSONObject user) throws Exception {
        JSONObject profile = new JSONObject();
        for (String field : new String[]{"userName", "groupName", "internalId", "urlToFileProvider", "fileProviderUrl",
                "maxDaysLoggedIn", "appConfigVersionNumber", "authType", "oAuthSettings", "oAuthLoginSucceeded"}) {
            if (user.has(field)) {
                profile.put(field, user.get(field));
            }
        }
        profile.put("key", UUID.randomUUID().toString());
        profile.put("timeToLive", new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L)));
        return profile;
    }

    private JSONObject findGroup(String groupName) throws Exception {
        JSONArray groups = directory.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("groupName").equalsIgnoreCase(groupName)) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    private String encrypt(String password) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(directory.getString("encryptionKey").getBytes(StandardCharsets.UTF_8), "DESede"),
                new IvParameterSpec(directory.getString("encryptionIv").getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    private static JSONObject error(int code, String message) throws Exception {
        return new JSONObject().put("errorCode", code).put("errorMessage", message);
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
