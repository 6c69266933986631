package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Stand-in for the department's management server (and the reserve lookup mirrors): HTTPS on
 * loopback with a self-signed certificate made at run time by the JDK's keytool.
 *
 * <p>Data: {@code stubs/unnamed/ManagementServer.json} (or {@code -Dstarttm.management.data}):
 * {@code reserve} (host name → the ipaddr it answers), {@code developerPassword}, and
 * {@code departments}: name → {@code codes} (code → org_id, client_id, ping_token), {@code apps},
 * {@code headers} (sent with the subscription), {@code configs} (the subscription's array) or a
 * raw {@code body}.
 *
 * <p>Endpoints: {@code /worker-passwd/<department>?code=} (identity JSON, or 403 {@code
 * {"error":"Код неверный"}}), {@code /department/<department>} ({@code url} of the subscription on
 * this server, {@code apps} when listed), {@code /subscription/<department>} (configs + headers),
 * {@code /developer-mode/?password=} ({@code {"ok":true}} or 403 {@code {"error":"Пароль
 * неверный"}}), {@code /lookup.php} (the {@code ipaddr} header for the request's host, 404 when
 * the host has none). An unknown department gives 404 {@code {"error":"Отдел не найден"}}.
 *
 * <p>{@link #start()} listens on an ephemeral port, writes a trust store and points
 * {@code javax.net.ssl.trustStore} at it; {@link #startReserve()} adds 127.0.0.1:443. The reserve host names resolve to loopback through the
 * hosts file {@code stubs/unnamed/management.hosts} ({@code -Djdk.net.hosts.file}).
 */
public final class ManagementServer {
    private static final String PASSWORD = "starttm";
    private static JSONObject data;
    private static int port;
    private static boolean reservePort;
    private static SSLContext context;

    private ManagementServer() {
    }

    /** Starts the server once per JVM and returns its ephemeral port. */
    public static synchronized int start() throws Exception {
        if (port != 0) return port;
        String dataPath = System.getProperty("starttm.management.data", "stubs/unnamed/ManagementServer.json");
        data = new JSONObject(new String(Files.readAllBytes(new File(dataPath).toPath()), StandardCharsets.UTF_8));
        context = makeContext();
        port = listen(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0)).getAddress().getPort();
        return port;
    }

    /**
     * Also serves 127.0.0.1:443, the https port the reserve names and "https://&lt;ipaddr&gt;" reach;
     * waits up to a minute while another process holds it. Returns whether it is served.
     */
    public static synchronized boolean startReserve() throws Exception {
        start();
        for (int attempt = 0; !reservePort && attempt < 120; attempt++) {
            try {
                listen(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443));
                reservePort = true;
            } catch (BindException busy) {
                Thread.sleep(500);
            }
        }
        return reservePort;
    }

    /** "https://127.0.0.1:&lt;port&gt;", the value for the current_management_server preference. */
    public static String url() {
        return "https://127.0.0.1:" + port;
    }

    /** The live data; changes take effect on the next request. */
    public static JSONObject data() {
        return data;
    }

    private static HttpsServer listen(InetSocketAddress address) throws IOException {
        HttpsServer server = HttpsServer.create(address, 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", ManagementServer::handle);
        server.start();
        return server;
    }

    /** Makes the key pair and certificate with keytool, then the trust store the JVM is pointed at. */
    private static SSLContext makeContext() throws Exception {
        File dir = Files.createTempDirectory("starttm-management").toFile();
        File keys = new File(dir, "server.p12");
        StringBuilder names = new StringBuilder("dns:localhost,ip:127.0.0.1");
        for (Iterator<String> it = data.getJSONObject("reserve").keys(); it.hasNext(); ) {
            names.append(",dns:").append(it.next());
        }
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=" + names, "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        byte[] output = keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + new String(output));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("starttm-management", keyStore.getCertificate("server"));
        File trustFile = new File(dir, "trust.p12");
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The same trust for a JVM whose default SSL context was already made before start().
        TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustFactory.init(trust);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trustFactory.getTrustManagers(), null);
        SSLContext.setDefault(client);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host");
            String[] parts = path.split("/");
            String name = parts.length > 2 ? parts[2] : "";
            JSONObject departments = data.getJSONObject("departments");
            if (path.startsWith("/lookup.php")) {
                String ip = data.getJSONObject("reserve").optString(host.replaceFirst(":\\d+$", ""), "");
                if (ip.isEmpty()) {
                    send(exchange, 404, "");
                } else {
                    exchange.getResponseHeaders().add("ipaddr", ip);
                    send(exchange, 200, "");
                }
            } else if (path.startsWith("/developer-mode/")) {
                if (data.getString("developerPassword").equals(query(exchange, "password"))) {
                    send(exchange, 200, "{\"ok\":true}");
                } else {
                    send(exchange, 403, error("Пароль неверный"));
                }
            } else if (!departments.has(name)) {
                send(exchange, 404, error("Отдел не найден"));
            } else if (path.startsWith("/worker-passwd/")) {
                JSONObject identity = departments.getJSONObject(name).getJSONObject("codes").optJSONObject(query(exchange, "code"));
                send(exchange, identity == null ? 403 : 200, identity == null ? error("Код неверный") : identity.toString());
            } else if (path.startsWith("/department/")) {
                JSONObject department = departments.getJSONObject(name);
                JSONObject profile = new JSONObject().put("url", "https://" + host + "/subscription/" + name);
                if (department.has("apps")) profile.put("apps", department.getJSONArray("apps"));
                send(exchange, 200, profile.toString());
            } else if (path.startsWith("/subscription/")) {
                JSONObject department = departments.getJSONObject(name);
                JSONObject headers = department.optJSONObject("headers");
                if (headers != null) {
                    for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                        String key = it.next();
                        exchange.getResponseHeaders().add(key, headers.getString(key));
                    }
                }
                send(exchange, 200, department.has("body") ? department.getString("body") : department.get("configs").toString());
            } else {
                send(exchange, 404, error("Не найдено"));
            }
        } catch (Exception e) {
            send(exchange, 500, error(String.valueOf(e)));
        }
    }

    private static String query(HttpExchange exchange, String key) {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int at = pair.indexOf('=');
            if (at > 0 && pair.substring(0, at).equals(key)) {
                return URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static String error(String text) {
        return new JSONObject(java.util.Map.of("error", text)).toString();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
