/*
 * Stand-in for the management service that the app talks to (paths under http://omc/serviceapi/,
 * replaced by the account's URL). The real service can't be had here. It serves, on 127.0.0.1 over
 * plain HTTP and over HTTPS (a self-signed certificate made with keytool), the calls the app makes:
 * mobile-ping, mobile-register, mobile-unregister, mobile-log, the compute type probe, and the page's
 * own serviceapi requests, which it echoes. JDK only, so it also runs alone:
 *   java -cp target/classes -Domc.accounts=acme.bob:secret omcserver.ManagementServer
 */
package omcserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ManagementServer implements HttpHandler {

    private static final String STORE_PASSWORD = "standin";
    private static final Pattern TOKEN = Pattern.compile("\"notificationToken\"\\s*:\\s*\"([^\"]*)\"");

    /** Settings: the accounts ("tenant.user" to password), push, minimum client version, compute type. */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    public volatile boolean pushConfigured = true;
    public volatile String minClientVersion;
    public volatile String computeType = "IC";
    public volatile boolean computeTypeInBody;

    /** Each posted mobile-log body, in order. */
    public final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private HttpServer http;
    private HttpsServer https;

    public void addAccount(String tenant, String user, String password) {
        passwords.put(tenant + "." + user, password);
    }

    public String registeredToken(String tenant, String user) {
        return tokens.get(tenant + "." + user);
    }

    /** Port 0 takes a free port. */
    public void start(int httpPort, int httpsPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        https.createContext("/", this);
        https.start();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String httpsUrl() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("omc-standin").toFile();
        File store = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", STORE_PASSWORD,
                "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String user = authenticatedUser(exchange);
            boolean authorized = exchange.getRequestHeaders().containsKey("Authorization");

            if (path.equals("/static/agentlifecycle/softwaredispatcher/testSvc")) {
                if (computeTypeInBody) {
                    send(exchange, 200, "type=" + computeType + ", status=up");
                } else {
                    exchange.getResponseHeaders().add("X-ORCL-OMC-TYPE", computeType);
                    send(exchange, 200, "{}");
                }
            } else if (path.equals("/serviceapi/mobile-ping") && !authorized) {
                send(exchange, 200, "");
            } else if (!path.startsWith("/serviceapi/")) {
                send(exchange, 404, "");
            } else if (user == null) {
                send(exchange, 401, "");
            } else if (path.equals("/serviceapi/mobile-ping")) {
                String tenant = user.contains(".") ? user.substring(0, user.indexOf('.')) : "";
                send(exchange, 200, "{\"publicTenantId\":\"" + tenant + "\",\"userName\":\"" + user + "\""
                        + (minClientVersion != null ? ",\"minClientVer\":\"" + minClientVersion + "\"" : "") + "}");
            } else if (path.equals("/serviceapi/mobile-register") && method.equals("POST")) {
                Matcher token = TOKEN.matcher(body);
                if (!pushConfigured) {
                    send(exchange, 400, "{\"registered\":false,\"configured\":false}");
                } else if (!token.find() || token.group(1).isEmpty()) {
                    send(exchange, 400, "{\"registered\":false,\"configured\":true}");
                } else {
                    tokens.put(user, token.group(1));
                    send(exchange, 201, "{\"registered\":true,\"configured\":true}");
                }
            } else if (path.equals("/serviceapi/mobile-unregister") && method.equals("POST")) {
                Matcher token = TOKEN.matcher(body);
                boolean known = token.find() && tokens.remove(user, token.group(1));
                send(exchange, known ? 200 : 404, "");
            } else if (path.equals("/serviceapi/mobile-log") && method.equals("POST")) {
                logs.add(body);
                System.out.println("mobile-log " + user + ": " + body);
                send(exchange, 200, "");
            } else {
                send(exchange, 200, "{\"method\":\"" + method + "\",\"path\":\"" + path + "\",\"user\":\"" + user + "\"}");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The known "tenant.user" that the Basic credentials name, or null. Without the identity domain
     * header (the external compute form) the credentials name the user alone.
     */
    private String authenticatedUser(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        String domain = exchange.getRequestHeaders().getFirst("X-USER-IDENTITY-DOMAIN-NAME");
        for (Map.Entry<String, String> account : passwords.entrySet()) {
            String key = account.getKey();
            boolean named = domain != null ? key.equals(name) && key.startsWith(domain + ".")
                    : key.substring(key.indexOf('.') + 1).equals(name);
            if (named && account.getValue().equals(password)) {
                return key;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /**
     * Settings from system properties: omc.accounts (tenant.user:password, comma separated),
     * omc.http.port and omc.https.port (0 = a free port), omc.push, omc.minClientVersion,
     * omc.computeType and omc.computeTypeInBody.
     */
    public static void main(String[] args) throws Exception {
        ManagementServer server = new ManagementServer();
        for (String account : System.getProperty("omc.accounts", "").split(",")) {
            if (account.contains(":")) {
                server.passwords.put(account.substring(0, account.indexOf(':')), account.substring(account.indexOf(':') + 1));
            }
        }
        server.pushConfigured = Boolean.parseBoolean(System.getProperty("omc.push", "true"));
        server.minClientVersion = System.getProperty("omc.minClientVersion");
        server.computeType = System.getProperty("omc.computeType", "IC");
        server.computeTypeInBody = Boolean.getBoolean("omc.computeTypeInBody");
        server.start(Integer.getInteger("omc.http.port", 0), Integer.getInteger("omc.https.port", 0));
        System.out.println("management service stand-in on " + server.httpUrl() + " and " + server.httpsUrl());
    }
}
