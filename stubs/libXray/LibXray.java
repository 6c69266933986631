/*
 * Xray sends each inbound's traffic through the configured outbounds and routing rules; this stub
 * only checks that outbounds are present, and its SOCKS relay connects straight to the address the
 * client asks for.
 */
package libXray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-process Xray core's libXray API: invoke takes
 * {"apiVersion":3,"method":..,"payload":..} and answers {"success":..,"data":..,"error":..}.
 * runXray serves metrics.listen (/debug/vars with the inbound counters) and each socks inbound as
 * a SOCKS5 CONNECT relay; the TUN carries no packets here, so its counters stay 0.
 */
public final class LibXray {
    private static final List<ServerSocket> listeners = new ArrayList<>();
    private static final List<Thread> acceptors = new ArrayList<>();
    private static JSONObject runningConfig;
    private static DialerController dialerController;

    private LibXray() {
    }

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static synchronized String invoke(String request) throws JSONException {
        JSONObject answer = new JSONObject();
        try {
            JSONObject root = new JSONObject(request);
            JSONObject payload = root.optJSONObject("payload");
            String method = root.getString("method");
            JSONObject data = null;
            switch (method) {
                // testXray here only checks that xrayJson parses and lists at least one outbound,
                // while Xray builds and checks the whole config.
                case "testXray":
                    parseConfig(payload);
                    break;
                case "runXray":
                    runXray(parseConfig(payload));
                    break;
                case "getXrayState":
                    data = new JSONObject().put("running", runningConfig != null);
                    break;
                case "stopXray":
                    stop();
                    break;
                default:
                    throw new IllegalArgumentException("unknown method: " + method);
            }
            answer.put("success", true).put("data", data == null ? JSONObject.NULL : data).put("error", "");
        } catch (Exception e) {
            answer.put("success", false).put("data", JSONObject.NULL).put("error", String.valueOf(e.getMessage()));
        }
        return answer.toString();
    }

    private static JSONObject parseConfig(JSONObject payload) throws Exception {
        if (payload == null || !payload.has("xrayJson")) {
            throw new IllegalArgumentException("xrayJson is missing");
        }
        JSONObject config = new JSONObject(payload.getString("xrayJson"));
        JSONArray outbounds = config.optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) {
            throw new IllegalArgumentException("config has no outbounds");
        }
        return config;
    }

    private static void runXray(JSONObject config) throws Exception {
        if (runningConfig != null) {
            throw new IllegalStateException("Xray is already running");
        }
        JSONObject env = config.optJSONObject("env");
        int fd = Integer.parseInt(env == null ? "-1" : env.optString("xray.tun.fd", "-1"));
        if (fd < 0) {
            throw new IllegalArgumentException("invalid xray.tun.fd");
        }
        try {
            JSONObject metrics = config.optJSONObject("metrics");
            if (metrics != null && metrics.has("listen")) {
                String listen = metrics.getString("listen");
                int colon = listen.lastIndexOf(':');
                listen(listen.substring(0, colon), Integer.parseInt(listen.substring(colon + 1)), false);
            }
            JSONArray inbounds = config.optJSONArray("inbounds");
            for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                JSONObject inbound = inbounds.getJSONObject(i);
                // Only socks inbounds get a listener here, while Xray would also serve inbounds of
                // other protocols, such as http.
                if ("socks".equals(inbound.optString("protocol"))) {
                    listen(inbound.optString("listen", "127.0.0.1"), inbound.getInt("port"), true);
                }
            }
        } catch (Exception e) {
            stop();
            throw e;
        }
        runningConfig = config;
    }

    private static void stop() {
        for (ServerSocket listener : listeners) {
            try {
                listener.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
        // A port is free again only once its accept has returned, so a restart can bind it.
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        listeners.clear();
        acceptors.clear();
        runningConfig = null;
    }

    private static void listen(String host, int port, boolean socks) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
        listeners.add(server);
        acceptors.add(daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    daemon(() -> serve(client, socks), "libXray-conn");
                } catch (IOException e) {
                    return;
                }
            }
        }, "libXray-" + port));
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void serve(Socket client, boolean socks) {
        try {
            if (socks) {
                relay(client);
            } else {
                metrics(client);
            }
        } catch (Exception e) {
            close(client);
        }
    }

    /** Answers one HTTP request: /debug/vars with each inbound's uplink and downlink, else 404. */
    private static void metrics(Socket client) throws Exception {
        try (Socket socket = client) {
            StringBuilder line = new StringBuilder();
            InputStream in = socket.getInputStream();
            for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
                line.append((char) c);
            }
            String[] parts = line.toString().trim().split(" ");
            String status = "404 Not Found";
            String body = "";
            if (parts.length > 1 && parts[1].equals("/debug/vars")) {
                JSONObject inbound = new JSONObject();
                JSONArray inbounds = runningConfig == null ? null : runningConfig.optJSONArray("inbounds");
                for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
                    String tag = inbounds.getJSONObject(i).optString("tag");
                    if (!tag.isEmpty()) {
                        // Every tagged inbound, socks ones included, reports 0 both ways whatever
                        // the relay carried, while Xray's stats count the real bytes.
                        inbound.put(tag, new JSONObject().put("uplink", 0).put("downlink", 0));
                    }
                }
                body = new JSONObject().put("stats", new JSONObject().put("inbound", inbound)).toString();
                status = "200 OK";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        }
    }

    /** SOCKS5 without authentication, CONNECT only, then bytes are copied both ways. */
    private static void relay(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        int methods = readHeader(in, 2)[1];
        readFully(in, methods);
        out.write(new byte[] {5, 0});
        byte[] request = readHeader(in, 4);
        String host;
        if (request[3] == 1) {
            host = InetAddress.getByAddress(readFully(in, 4)).getHostAddress();
        } else if (request[3] == 3) {
            host = new String(readFully(in, in.read()), StandardCharsets.US_ASCII);
        } else {
            host = InetAddress.getByAddress(readFully(in, 16)).getHostAddress();
        }
        byte[] portBytes = readFully(in, 2);
        int port = (portBytes[0] & 0xff) << 8 | portBytes[1] & 0xff;
        if (request[1] != 1) {
            out.write(new byte[] {5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
            close(client);
            return;
        }
        Socket upstream;
        try {
            upstream = new Socket(host, port);
        } catch (IOException e) {
            out.write(new byte[] {5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
            close(client);
            return;
        }
        out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
        daemon(() -> copy(upstream, client), "libXray-relay");
        copy(client, upstream);
    }

    private static byte[] readHeader(InputStream in, int length) throws IOException {
        byte[] header = readFully(in, length);
        if (header[0] != 5) {
            throw new IOException("not SOCKS5");
        }
        return header;
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(bytes, read, length - read);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return bytes;
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            close(from);
            close(to);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }
}
