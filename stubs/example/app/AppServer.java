/*
 * Stands in for the app's web server at https://app.example, which is not to be had here: the
 * three sign-in endpoints that MainActivity and the browser call, served over HTTPS on
 * 127.0.0.1:443. The tests point app.example at this machine (jdk.net.hosts.file) and trust the
 * certificate that the build makes for it (javax.net.ssl.trustStore).
 */
package example.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AppServer implements AutoCloseable {
    private final HttpsServer server;
    /** Login tokens issued by /auth/google and not yet consumed, each with its locale. */
    private final Map<String, String> loginTokens = new ConcurrentHashMap<>();

    /** Serves with the key and certificate of a PKCS12 key store. */
    public AppServer(String keyStorePath, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try (exchange) {
                route(exchange);
            }
        });
        server.start();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // A GET's fields are its query; a POST's, its form body.
        Map<String, String> form = parseForm(method.equals("POST")
            ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
            : exchange.getRequestURI().getRawQuery());
        if (path.equals("/auth/google") && method.equals("GET")) {
            String token = UUID.randomUUID().toString();
            loginTokens.put(token, form.getOrDefault("preferred_locale", "hy"));
            exchange.getResponseHeaders().add("Location", "idromai://auth/google?login_token=" + token);
            exchange.sendResponseHeaders(302, -1);
        } else if (path.equals("/auth/google/native") && method.equals("POST")) {
            if (form.getOrDefault("id_token", "").isEmpty()) {
                send(exchange, 401, "{\"error\":\"invalid-id-token\"}");
            } else {
                signIn(exchange, form.getOrDefault("preferred_locale", "hy"));
            }
        } else if (path.equals("/auth/google/native/consume") && method.equals("POST")) {
            String locale = loginTokens.remove(form.getOrDefault("login_token", ""));
            if (locale == null) {
                send(exchange, 401, "{\"error\":\"invalid-login-token\"}");
            } else {
                signIn(exchange, locale);
            }
        } else {
            send(exchange, 404, "{\"error\":\"not-found\"}");
        }
    }

    /** Opens a session and sends the page to the dashboard in the user's locale. */
    private static void signIn(HttpExchange exchange, String locale) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
        String redirect = "https://app.example/dashboard?locale=" + URLEncoder.encode(locale, StandardCharsets.UTF_8);
        send(exchange, 200, "{\"redirect\":\"" + redirect + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
