/*
 * Stand-in for the OpenID Connect provider of the single sign-on (a sign-in service): a JDK
 * HttpsServer on 127.0.0.1, since AppAuth refuses plain http, with the key pair of a PKCS12 key
 * store made at build time. The user signed in at the provider is given to it.
 *   GET  /.well-known/openid-configuration   the discovery document
 *   GET  /authorize?redirect_uri=..&state=..  302 to the redirect URI with a new code and the state
 *   POST /token                               a code it issued -> an access token, else 400
 *   GET  /userinfo                            with "Authorization: Bearer <token>" -> the user's claims
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenIdServer {

    private final HttpsServer server;
    private final JSONObject signedInUser;
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    public OpenIdServer(String keyStorePath, String password, JSONObject signedInUser) throws Exception {
        this.signedInUser = signedInUser;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getDiscoveryUri() {
        return getBaseUrl() + "/.well-known/openid-configuration";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/.well-known/openid-configuration")) {
                respond(exchange, 200, new JSONObject().put("issuer", getBaseUrl())
                        .put("authorization_endpoint", getBaseUrl() + "/authorize").put("token_endpoint", getBaseUrl() + "/token")
                        .put("userinfo_endpoint", getBaseUrl() + "/userinfo").put("jwks_uri", getBaseUrl() + "/jwks")
                        .put("response_types_supported", new JSONArray().put("code"))
                        .put("subject_types_supported", new JSONArray().put("public"))
                        .put("id_token_signing_alg_values_supported", new JSONArray().put("RS256")));
            } else if (path.equals("/authorize")) {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                String code = UUID.randomUUID().toString();
                codes.add(code);
                // Unlike an OpenID Connect provider, which authenticates the user and checks
                // client_id, response_type and redirect_uri first, this stub issues a code at once
                // and checks none of them.
                exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "?code=" + code + "&state=" + query.get("state"));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else if (path.equals("/token")) {
                Map<String, String> request = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // The code is only checked for being issued and not yet used. A provider would
                // also match client_id, redirect_uri and any PKCE code_verifier against the
                // authorization request.
                if ("authorization_code".equals(request.get("grant_type")) && codes.remove(request.get("code"))) {
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    // No id_token is returned here, unlike an OpenID Connect token response, which
                    // includes one.
                    respond(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3600));
                } else {
                    respond(exchange, 400, new JSONObject().put("error", "invalid_grant"));
                }
            } else if (path.equals("/userinfo")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                // Tokens here never expire, despite expires_in, and every token gives the same
                // user.
                if (authorization != null && tokens.contains(authorization.replace("Bearer ", ""))) {
                    respond(exchange, 200, signedInUser);
                } else {
                    respond(exchange, 401, new JSONObject().put("error", "invalid_token"));
                }
            } else {
                respond(exchange, 404, new JSONObject());
            }
        } catch (Exception e) {
            respond(exchange, 500, new JSONObject());
        }
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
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
