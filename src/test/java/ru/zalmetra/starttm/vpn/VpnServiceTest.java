/*
 * Robolectric tests of StartTmVpnService. The tests call onStartCommand directly with action
 * intents after saving an Activation in the store. They check the published VPN state, the tun
 * recorded by ShadowVpnBuilder, the core's live metrics, the connection check and the ping fields.
 * VPN_STATE and the CHECK_ holders are static, so each test first publishes DISCONNECTED and stops
 * the VPN afterwards. Work the service does on its own threads is awaited by polling while the
 * main looper runs what those threads post.
 */
package ru.zalmetra.starttm.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import kotlin.io.TextStreamsKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.Activation;
import unnamed.ActivationStore;
import unnamed.PingState;
import unnamed.VpnState;
import unnamed.VpnStateReader;
import unnamed.XrayController;

@RunWith(RobolectricTestRunner.class)
public class VpnServiceTest {
    private static final String CONFIG = "{\"remarks\":\"A\",\"inbounds\":[{\"tag\":\"http-in\",\"protocol\":\"http\",\"listen\":\"127.0.0.1\",\"port\":10809}],"
            + "\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"h\",\"port\":443}]}}]}";
    private StartTmVpnService service;

    @Before
    public void setUp() throws Exception {
        VpnStateReader.setState(VpnState.DISCONNECTED);
        // Both packages are installed, so the allowlist built from the default activation has apps
        // to add.
        for (String app : Arrays.asList("org.example.mail", "org.example.chat")) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(app);
        }
        // Only create() runs; the tests drive the service by calling onStartCommand themselves.
        service = Robolectric.buildService(StartTmVpnService.class).create().get();
    }

    @After
    public void tearDown() {
        service.stopVpn();
    }

    private void save(List<String> apps, String configs, String urlPing, String intervalPing) {
        Context context = RuntimeEnvironment.getApplication();
        // Selected remarks "A", update interval "6h" and a last update of 0; urlPing and
        // intervalPing come from each test.
        new ActivationStore(context).saveActivation(new Activation("dep", "token", "org", "client", "ping", "code",
                "https://127.0.0.1/sub", apps, configs, "A", urlPing, intervalPing, "6h", null, null, 0L));
    }

    private void saveDefault(String urlPing, String intervalPing) {
        save(Arrays.asList("org.example.mail", "org.example.chat"), "[" + CONFIG + "]", urlPing, intervalPing);
    }

    private void send(String action) {
        // The action is the service's package prefix plus a short name such as START or STOP.
        Intent intent = new Intent(service, StartTmVpnService.class).setAction("ru.zalmetra.starttm.vpn." + action);
        // Called on the test thread, so every state the action sets synchronously can be asserted
        // right after send.
        service.onStartCommand(intent, 0, 1);
    }

    /** Waits for another thread's result, running what it posts to the main looper meanwhile. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // 60 seconds in nanoseconds; a timeout ends the loop without failing, and the assertion
        // that follows reports it.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(10);
            // Idling runs what other threads posted to the main looper, such as the check thread's
            // result.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return TextStreamsKt.readText(new java.io.InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
    }

    @Test
    public void startEstablishesTheTunAndRunsXrayThenStopTearsDown() throws Exception {
        saveDefault(null, null);
        send("START");

        // START completes within onStartCommand: the tun is up and CONNECTED is published before
        // send returns.
        assertEquals(VpnState.CONNECTED, VpnStateReader.currentState());
        ShadowVpnBuilder tun = ShadowVpnBuilder.lastEstablished;
        assertEquals(Arrays.asList("org.example.mail", "org.example.chat"), tun.allowedApps);
        assertEquals("СтартТМ", tun.session);
        assertEquals(Collections.singletonList("10.10.10.2/32"), tun.addresses);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tun.routes);
        assertEquals(Collections.singletonList("1.1.1.1"), tun.dnsServers);
        // The service keeps the first descriptor of the pipe the shadow builder made as its tun.
        assertSame(tun.pipe[0], service.tunDescriptor);
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The runtime config's inbounds as the core serves them: the config's own plus one tun-in.
        JSONObject inbound = new JSONObject(get("http://127.0.0.1:" + service.metricsPort + "/debug/vars"))
                .getJSONObject("stats").getJSONObject("inbound");
        // Two inbounds are reported: the config's http-in and the added tun-in.
        assertEquals(2, inbound.length());
        assertTrue(inbound.has("tun-in"));
        // A second START while connected changes nothing: the session count stays 1 and the tun is
        // the same descriptor.
        send("START");
        assertEquals(1, service.vpnSession);
        assertSame(tun.pipe[0], service.tunDescriptor);

        send("STOP");
        assertEquals(VpnState.DISCONNECTED, VpnStateReader.currentState());
        assertNull(service.tunDescriptor);
        // STOP tears everything down: the state is DISCONNECTED, no tun is held, the core no
        // longer runs and the service stopped itself.
        assertFalse(XrayController.queryXrayState().running);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void restartAndANewNetworkKeepTheSameTun() {
        saveDefault(null, null);
        send("START");
        ParcelFileDescriptor tun = service.tunDescriptor;

        // RESTART restarts only the core: its generation goes from 1 to 2 while the tun descriptor
        // stays the same.
        send("RESTART");
        assertEquals(VpnState.CONNECTED, VpnStateReader.currentState());
        assertSame(tun, service.tunDescriptor);
        assertEquals(2, service.xrayGeneration);

        ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(42);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).addNetwork(wifi, cm.getActiveNetworkInfo());
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Every registered callback hears the new Wi-Fi network, as the platform would report
            // it.
            callback.onAvailable(wifi);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms the core still runs generation 2, and after 1100 ms in all it runs
        // generation 3. The change is debounced and then applied by VpnTask kind 4, which moves
        // pendingNetwork into currentNetwork and restarts the core with the tun kept, so
        // tunGeneration stays 1.
        assertEquals(2, service.xrayGeneration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        assertEquals(wifi, service.currentNetwork);
        assertEquals(3, service.xrayGeneration);
        assertEquals(1, service.tunGeneration);
        assertSame(tun, service.tunDescriptor);
        assertEquals(VpnState.CONNECTED, VpnStateReader.currentState());
    }

    @Test
    public void connectionCheckWaitsForItsWindowThenRuns() throws Exception {
        saveDefault(null, null);
        send("START");
        // Right after START the check window is closed, so a CHECK_CONNECTION sent now is ignored
        // and the state stays IDLE.
        assertFalse((Boolean) StartTmVpnService.CHECK_AVAILABLE.getValue());
        send("CHECK_CONNECTION");
        assertEquals(PingState.IDLE, StartTmVpnService.CHECK_STATE.getValue());

        // Sixty seconds of looper time end the window: VpnTask kind 2 sets CHECK_AVAILABLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue((Boolean) StartTmVpnService.CHECK_AVAILABLE.getValue());
        send("CHECK_CONNECTION");
        // Starting a check closes the window again until its end comes round.
        assertFalse((Boolean) StartTmVpnService.CHECK_AVAILABLE.getValue());
        // The check runs on its own thread; with no ping target its result is whether the core
        // runs, posted back to the main looper.
        await(() -> StartTmVpnService.CHECK_STATE.getValue() != PingState.CHECKING);
        assertEquals(PingState.SUCCESS, StartTmVpnService.CHECK_STATE.getValue());

        // A check still running when its window ends has failed, and a new one may start: here
        // the corporate endpoint (taken up on RESTART) accepts but never answers.
        try (ServerSocket silent = new ServerSocket(0)) {
            saveDefault("http://127.0.0.1:" + silent.getLocalPort() + "/ping?id=", "5m");
            send("RESTART");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            send("CHECK_CONNECTION");
            assertEquals(PingState.CHECKING, StartTmVpnService.CHECK_STATE.getValue());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            assertEquals(PingState.FAILED, StartTmVpnService.CHECK_STATE.getValue());
            assertTrue((Boolean) StartTmVpnService.CHECK_AVAILABLE.getValue());
        }
    }

    @Test
    public void refusedConfigOrNoAppsEndInError() {
        // A config without outbounds is refused: the state becomes ERROR and no tun is
        // established.
        save(Collections.singletonList("org.example.mail"), "[{\"remarks\":\"A\",\"inbounds\":[]}]", null, null);
        send("START");
        assertEquals(VpnState.ERROR, VpnStateReader.currentState());
        assertNull(service.tunDescriptor);

        // An empty app list also ends in ERROR, and the core is not left running.
        save(Collections.emptyList(), "[" + CONFIG + "]", null, null);
        send("START");
        assertEquals(VpnState.ERROR, VpnStateReader.currentState());
        assertFalse(XrayController.queryXrayState().running);

        // Only apps that are not installed: an empty allowlist would capture every app.
        save(Collections.singletonList("org.example.absent"), "[" + CONFIG + "]", null, null);
        send("START");
        assertEquals(VpnState.ERROR, VpnStateReader.currentState());
        assertNull(service.tunDescriptor);
    }

    @Test
    public void corporatePingAndTrafficFromTheActivation() throws Exception {
        try (ServerSocket corporate = new ServerSocket(0)) {
            // Answers one request with 204 and closes; 204 is below 400, so VpnTask.ping returns
            // the round trip in ms.
            Thread responder = new Thread(() -> {
                try (Socket client = corporate.accept(); OutputStream out = client.getOutputStream()) {
                    client.getInputStream().read(new byte[1024]);
                    out.write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception ignored) {
                    // The test fails on the missing ping result.
                }
            });
            responder.start();
            String prefix = "http://127.0.0.1:" + corporate.getLocalPort() + "/ping?id=";
            // The URL is padded with spaces; the target the service builds from it is trimmed.
            saveDefault(" " + prefix + " ", "5m");
            send("START");

            // The selected configuration's remarks, protocol, host and port, joined by underscores
            // and URL-encoded, are appended to the prefix: "A", "vless", "h", 443 give
            // A_vless_h_443.
            assertEquals(prefix + Uri.encode("A_vless_h_443"), service.pingTarget);
            // "5m" is read as 300 000 ms, and the ping thread is running.
            assertEquals(300_000L, service.pingIntervalMs);
            assertTrue(service.pingThreadRunning);
            assertEquals(Long.valueOf(0L), service.fetchTrafficBytes());

            // The looper advances a second, then the test polls until the ping thread (VpnTask
            // kind 5) has stored a result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            await(() -> service.pingResult != null);
            assertNotNull(service.pingResult);

            send("RESTART");
            send("RESTART");
            // Each RESTART starts another ping thread; VpnTask's static pingLoop points at the
            // newest one, so every older loop exits and one thread remains.
            await(() -> pingThreads() == 1);
            assertEquals(1, pingThreads());
        }
    }

    /** The live threads running VpnTask's ping loop. */
    private static long pingThreads() {
        // Counts live threads with any VpnTask frame on their stack, which includes a VpnTask of
        // another kind if one is running at that moment.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals("unnamed.VpnTask"))).count();
    }

    /**
     * Starts the core directly, reads the parsed interval, then stops the core and closes the tun
     * so the next call starts fresh.
     */
    private long intervalOf(String interval) throws Exception {
        saveDefault("http://127.0.0.1/ping?id=", interval);
        service.startVpnCore(null);
        long parsed = service.pingIntervalMs;
        service.stopXray("test");
        service.closeTun();
        return parsed;
    }

    @Test
    public void pingIntervalParsing() throws Exception {
        // Seconds are accepted here, and " 2H " is trimmed and read case-insensitively as 7 200
        // 000 ms. A "d" unit, zero, a missing number, leading text and an hour count too large to
        // hold in milliseconds all give 0. SchedulerUtils.parseInterval falls back to six hours
        // instead.
        assertEquals(30_000L, intervalOf("30s"));
        assertEquals(7_200_000L, intervalOf(" 2H "));
        assertEquals(0L, intervalOf("5d"));
        assertEquals(0L, intervalOf("0m"));
        assertEquals(0L, intervalOf("m"));
        assertEquals(0L, intervalOf("x5m"));
        assertEquals(0L, intervalOf("9999999999999999h"));
    }

    @Test
    public void pingNeedsATargetAnIntervalAndAMetricsPort() throws Exception {
        // A blank urlPing gives no target, so no ping thread starts.
        saveDefault("   ", "5m");
        send("START");
        assertNull(service.pingTarget);
        assertFalse(service.pingThreadRunning);
        service.stopVpn();

        // The outbound has no vnext, so no host can go into the target: the VPN still connects,
        // but pingTarget stays null.
        String noHost = "{\"remarks\":\"A\",\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{}}]}";
        save(Collections.singletonList("org.example.mail"), "[" + noHost + "]", "http://127.0.0.1/p?", "5m");
        VpnStateReader.setState(VpnState.DISCONNECTED);
        send("START");
        assertEquals(VpnState.CONNECTED, VpnStateReader.currentState());
        assertNull(service.pingTarget);

        // Even with a target set, a metrics port of 0 keeps startPingMonitoring from starting the
        // ping thread.
        service.pingTarget = "http://127.0.0.1/p?x";
        service.metricsPort = 0;
        service.startPingMonitoring();
        assertFalse(service.pingThreadRunning);
    }
}
