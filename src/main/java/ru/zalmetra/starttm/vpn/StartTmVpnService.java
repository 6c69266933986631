/*
 * Runs an app-scoped VPN: a start request loads the stored activation, picks one Xray config from
 * its subscription, builds an Android TUN limited to the configured apps, and patches the config
 * with the TUN descriptor, a loopback metrics listener and a tun-in inbound before starting Xray
 * through libXray and checking that it runs. The VPN state is read and written through
 * VpnStateReader, and the connection-check state is published in the static CHECK_* holders.
 * Instance fields track the TUN, the underlying networks, the ping settings and generation
 * counters that only appear in lifecycle logs. Delayed work is posted on one main-thread Handler,
 * so removeCallbacks cancels it. Every teardown path (stop, revoke, destroy, failed start) resets
 * the ping and session state, unregisters the network callback, stops Xray and only then closes
 * the TUN, while a restart swaps Xray and keeps the same TUN.
 */
package ru.zalmetra.starttm.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.StringsKt;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zalmetra.starttm.MainActivity;
import ru.zalmetra.starttm.R;

import unnamed.NotificationHelper29;
import unnamed.NotificationHelper36;
import unnamed.StateHolder;
import unnamed.LogCategory;
import unnamed.NotificationChannelHelper;
import unnamed.XrayController;
import unnamed.LogLevel;
import unnamed.VpnState;
import unnamed.DebugLogger;
import unnamed.VpnTask;
import unnamed.PhysicalNetworkCallback;
import unnamed.PingRunnable;
import unnamed.ConfigEntry;
import unnamed.Activation;
import unnamed.Checks;
import unnamed.XrayResponse;
import unnamed.ActivationStore;
import unnamed.DialerControllerImpl;
import unnamed.PingState;
import unnamed.XrayState;
import unnamed.Notifier;
import unnamed.VpnStateReader;
import unnamed.Unreachable;

public final class StartTmVpnService extends VpnService {
    /**
     * Intent actions handled by onStartCommand. An intent with any other action, or with no
     * action, falls through the switch and changes nothing.
     */
    private static final String ACTION_START = "ru.zalmetra.starttm.vpn.START";
    private static final String ACTION_STOP = "ru.zalmetra.starttm.vpn.STOP";
    private static final String ACTION_RESTART = "ru.zalmetra.starttm.vpn.RESTART";
    private static final String ACTION_CHECK_CONNECTION = "ru.zalmetra.starttm.vpn.CHECK_CONNECTION";

    /**
     * Channel created in onCreate on API 26 and later. buildNotification checks that this id is
     * not empty before it silences sound, lights and vibration.
     */
    private static final String CHANNEL_ID = "starttm_vpn";
    /**
     * Id passed to startForeground. The notification is removed again through stopForeground with
     * STOP_FOREGROUND_REMOVE.
     */
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Published connection-check state. CHECK_AVAILABLE gates ACTION_CHECK_CONNECTION, and
     * CHECK_STATE moves from IDLE to CHECKING when a check is accepted. CHECK_RESULT is reset to 0
     * whenever a check is armed or accepted, and CHECK_AVAILABLE_AT holds a wall-clock deadline in
     * ms, or 0 after resetPingState.
     */
    public static final StateHolder CHECK_AVAILABLE = VpnStateReader.holder(false);
    public static final StateHolder CHECK_STATE = VpnStateReader.holder(PingState.IDLE);
    public static final StateHolder CHECK_RESULT = VpnStateReader.holder(0L);
    public static final StateHolder CHECK_AVAILABLE_AT = VpnStateReader.holder(0L);
    public static final StateHolder VPN_STATE = VpnStateReader.holder(VpnState.DISCONNECTED);

    /**
     * Used both as the delay for connectionTimeoutTask and as the offset for CHECK_AVAILABLE_AT,
     * so the published deadline and the posted task line up: at now = 1_000_000 ms the deadline is
     * 1_060_000 and the task runs 60 s later.
     */
    private static final long CONNECTION_CHECK_TIMEOUT_MS = 60_000L;

    /**
     * Current TUN, or null once closeTun has run. restartXrayKeepTun compares this reference
     * before and after restarting Xray to detect a swapped TUN.
     */
    public ParcelFileDescriptor tunDescriptor;
    /**
     * Every delayed task is posted to this main-looper handler, which lets removeCallbacks in the
     * reset and stop paths cancel pending runs.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public ConnectivityManager connectivityManager;
    /**
     * Physical network recorded when the VPN starts. evaluateNetwork compares each newly detected
     * network against it.
     */
    public Network currentNetwork;
    /**
     * Network that evaluateNetwork found to differ from currentNetwork while networkChangeTask
     * waits out its 1 s delay. It is cleared when the same network is seen again and on stop or
     * unregister.
     */
    public Network pendingNetwork;

    /**
     * Each task holds this service and a byte selector. pingTask, statsTask and watchdogTask are
     * cancelled by resetSessionState, connectionTimeoutTask by armPingDeadline and resetPingState,
     * and networkChangeTask and networkRetryTask by the stop and unregister paths.
     */
    public final PingRunnable pingTask = new PingRunnable(this, (byte) 1);
    public final VpnTask statsTask = new VpnTask(this, (byte) 1);
    public final VpnTask connectionTimeoutTask = new VpnTask(this, (byte) 2);

    public final PingRunnable watchdogTask = new PingRunnable(this, (byte) 0);
    public final VpnTask networkRetryTask = new VpnTask(this, (byte) 3);

    public final VpnTask networkChangeTask = new VpnTask(this, (byte) 4);

    /**
     * Passed to ConnectivityManager with the internet, non-VPN request built in
     * registerPhysicalCallback.
     */
    public final PhysicalNetworkCallback physicalNetworkCallback = new PhysicalNetworkCallback(this);

    /**
     * manualStop is set by stopVpn, onRevoke and onDestroy and is cleared only by ACTION_START.
     * While it is set, Xray-only restarts, connection checks and network evaluation return early.
     */
    public boolean manualStop;
    /**
     * True only while restartXrayKeepTun is running. Its finally block clears the flag on every
     * exit, so a failed restart does not block later ones.
     */
    public boolean restartInProgress;
    /**
     * Guards against registering the callback twice and against unregistering it when it is not
     * registered.
     */
    public boolean physicalCallbackRegistered;
    /**
     * Counters that only feed logLifecycle: vpnSession grows once per accepted ACTION_START,
     * tunGeneration once per newly established TUN, and xrayGeneration once per start that was
     * verified to be running.
     */
    public long vpnSession;
    public long tunGeneration;
    public long xrayGeneration;
    /**
     * fd of the last newly created TUN, or -1 before the first one. Unlike the live fd in the
     * logs, it is not reset when the TUN closes.
     */
    public int lastTunFd = -1;
    /**
     * Replaced with a copy of activation.apps on each startVpnCore call. The start and restart
     * paths use it to decide between startPingMonitoring and a plain session reset.
     */
    public List<String> allowedApps = CollectionsKt.emptyList();
    /**
     * Set by startVpnCore to the trimmed ping prefix followed by the URI-encoded
     * "remarks_protocol_host_port", or null when the prefix or any of those parts is blank.
     */
    public String pingTarget;
    /**
     * Parsed ping interval in ms. A value of 0 means it is unset or invalid, and
     * startPingMonitoring then does nothing.
     */
    public long pingIntervalMs;
    /**
     * Loopback port of the Xray metrics listener, read by fetchTrafficBytes. A value of 0 means
     * there is no port.
     */
    public int metricsPort;
    /**
     * Declared volatile, so writes made on one thread are seen by reads on another.
     * resetSessionState clears these together with pingStartedAt and pingRequested.
     */
    public volatile Long pingResult;
    public volatile boolean pingThreadRunning;
    public volatile boolean pingInFlight;
    public long pingStartedAt;
    public boolean pingRequested;

    @Override
    public final void onCreate() {
        super.onCreate();
        // The logger is initialised before the first log call below.
        DebugLogger.init(this);

        // On API 26 and later a channel must exist before startForeground can post on it.
        // IMPORTANCE_LOW keeps the notification from making a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "СтартТМ VPN",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Состояние VPN-подключения СтартТМ");
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Set here, before any onStartCommand, because findPhysicalNetwork and both callback
        // methods use it without a null check.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN service created", null);
    }

    @Override
    public final void onDestroy() {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN service destroying", null);
        // Set first, so any restart or network evaluation that runs after this point returns
        // early.
        manualStop = true;

        // Pending network tasks are dropped before teardown, so none of them runs against a
        // stopped VPN.
        mainHandler.removeCallbacks(networkChangeTask);
        mainHandler.removeCallbacks(networkRetryTask);

        resetPingState();
        resetSessionState(true);
        unregisterPhysicalCallback();

        // Xray is stopped before the TUN it was handed is closed, the same order used by stopVpn
        // and by the failed-start path.
        stopXray("VPN service destroy");

        closeTun();
        currentNetwork = null;
        pendingNetwork = null;
        restartInProgress = false;

        // Destroy ends in DISCONNECTED, even if a failed start had left the state at ERROR.
        VpnStateReader.setState(VpnState.DISCONNECTED);
        super.onDestroy();

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN service destroyed", null);
    }

    @Override
    public final void onRevoke() {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN permission revoked", null);
        // stopVpn sets manualStop again and also calls stopForeground and stopSelf, so the revoke
        // leads to a full teardown.
        manualStop = true;
        stopVpn();
        super.onRevoke();
    }

    /**
     * Makes sure no earlier Xray instance is running before a new one starts. If the state query
     * itself fails, it only logs and returns, and the start goes on. If stopping fails, it throws,
     * and ACTION_START's catch block tears everything down. If a second query still shows Xray
     * running, it calls Checks.report.
     */
    public static void ensureXrayStopped() {
        XrayState state = XrayController.queryXrayState();
        boolean running = state.running;
        boolean ok = state.ok;
        if (!ok) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Unable to get Xray state before start: " + (state.error != null ? state.error : "unknown error"), null);
            return;
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray running before start: " + running, null);

        if (!running) {
            return;
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Existing Xray instance detected. Stopping it before new start.", null);
        // The stop happens only when Xray is known to be running. A second query then confirms the
        // result.
        XrayResponse result = XrayController.stopXray();
        boolean stopOk = result.success;
        if (!stopOk) {
            throw new IllegalStateException("Failed to stop existing Xray: " + (result.error != null ? result.error : "unknown error"));
        }

        XrayState stateAfter = XrayController.queryXrayState();
        boolean runningAfter = stateAfter.running;
        boolean okAfter = stateAfter.ok;
        if (okAfter && runningAfter) {
            Checks.report("Existing Xray instance is still running.");
            return;
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Existing Xray instance stopped", null);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "onStartCommand: " + (intent != null ? intent.getAction() : null), null);

        // A null intent or a null action skips the switch and simply returns START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ACTION_START: {
                    // Cleared before the state test, so manualStop is false even when this start
                    // is ignored because a session is already running.
                    manualStop = false;
                    // A start goes ahead only from a state other than CONNECTED, CONNECTING or
                    // RECONNECTING, for example DISCONNECTED or ERROR. Repeated start requests
                    // during a connection are logged and dropped.
                    if (VpnStateReader.currentState() != VpnState.CONNECTED && VpnStateReader.currentState() != VpnState.CONNECTING && VpnStateReader.currentState() != VpnState.RECONNECTING) {
                        manualStop = false;
                        vpnSession++;
                        VpnStateReader.setState(VpnState.CONNECTING);
                        logLifecycle("VPN_SESSION_START", "ACTION_START");

                        try {
                            Notification notification = buildNotification();
                            // Runs before the blocking work below, so the service is already in
                            // the foreground while the TUN and Xray are set up.
                            startForeground(NOTIFICATION_ID, notification);

                            // Any leftover TUN is closed and any running Xray is stopped, so
                            // startVpnCore begins from nothing.
                            closeTun();

                            ensureXrayStopped();

                            // A null argument makes startVpnCore build a new TUN instead of
                            // reusing one.
                            startVpnCore(null);

                            // Recorded after the TUN exists. evaluateNetwork later compares
                            // detected networks against this value.
                            currentNetwork = findPhysicalNetwork();
                            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Initial underlying network: " + currentNetwork, null);

                            registerPhysicalCallback();

                            // The check window is armed only after the state is CONNECTED, so its
                            // 60 s deadline counts from the end of the start.
                            VpnStateReader.setState(VpnState.CONNECTED);
                            armPingDeadline();

                            // Ping monitoring needs at least one allowed app. Otherwise, only the
                            // session tasks are cancelled, and the ping target, interval and port
                            // are kept.
                            if (!allowedApps.isEmpty()) {
                                startPingMonitoring();
                            } else {
                                resetSessionState(false);
                            }

                            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN CONNECTED: Xray + Android TUN are running", null);
                        } catch (Exception e) {
                            // The failure teardown follows stopVpn's order, but it leaves the
                            // state at ERROR and does not set manualStop.
                            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN start failed", e);
                            VpnStateReader.setState(VpnState.ERROR);
                            resetPingState();
                            resetSessionState(true);
                            unregisterPhysicalCallback();
                            stopXray("VPN start failure");
                            closeTun();
                            stopForeground(STOP_FOREGROUND_REMOVE);
                            stopSelf();
                        }
                    } else {
                        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Start ignored: VPN state=" + VpnStateReader.currentState(), null);
                    }
                    break;
                }
                case ACTION_CHECK_CONNECTION: {
                    // A check is accepted only while the VPN is CONNECTED, not manually stopped,
                    // not restarting, not already CHECKING, and while CHECK_AVAILABLE is true.
                    if (!manualStop && VpnStateReader.currentState() == VpnState.CONNECTED && !restartInProgress) {
                        PingState currentPing = (PingState) CHECK_STATE.getValue();
                        if (currentPing != PingState.CHECKING) {
                            boolean available = (Boolean) CHECK_AVAILABLE.getValue();
                            if (available) {
                                // The holders change before the worker thread starts and before
                                // onStartCommand returns, so a repeated request on the main thread
                                // sees CHECK_AVAILABLE false and is rejected.
                                CHECK_AVAILABLE.setValue(false);
                                CHECK_STATE.setValue(PingState.CHECKING);
                                CHECK_RESULT.setValue(0L);
                                long deadline = System.currentTimeMillis() + CONNECTION_CHECK_TIMEOUT_MS;
                                CHECK_AVAILABLE_AT.setValue(deadline);

                                // Any earlier timeout is replaced, so only one
                                // connectionTimeoutTask is pending, and it runs 60 s after this
                                // request.
                                mainHandler.removeCallbacks(connectionTimeoutTask);
                                mainHandler.postDelayed(connectionTimeoutTask, CONNECTION_CHECK_TIMEOUT_MS);

                                // The check runs on its own new thread rather than on the main
                                // thread that delivers onStartCommand.
                                Thread checkThread = new Thread(new VpnTask(this, (byte) 6));
                                checkThread.start();
                            }
                        }
                    }
                    break;
                }
                case ACTION_RESTART: {
                    // Only a CONNECTED VPN is restarted. restartXrayKeepTun also ignores the
                    // request on its own if manualStop or restartInProgress is set.
                    if (VpnStateReader.currentState() == VpnState.CONNECTED) {
                        restartXrayKeepTun("external config restart request");
                    } else {
                        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "ACTION_RESTART ignored: VPN state=" + VpnStateReader.currentState(), null);
                    }
                    break;
                }
                case ACTION_STOP: {
                    // stopVpn sets manualStop too. Setting it here first keeps the order the same
                    // as in onRevoke.
                    manualStop = true;
                    stopVpn();
                    break;
                }
            }
        }

        // With START_NOT_STICKY, after the process is killed the system does not recreate the
        // service with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Starts a fresh check window: the flags go back to idle, CHECK_AVAILABLE_AT becomes now plus
     * 60 s, and connectionTimeoutTask is posted for the same moment. CHECK_AVAILABLE stays false,
     * so ACTION_CHECK_CONNECTION is rejected until something sets it true.
     */
    public final void armPingDeadline() {
        mainHandler.removeCallbacks(connectionTimeoutTask);
        CHECK_AVAILABLE.setValue(false);
        CHECK_STATE.setValue(PingState.IDLE);
        CHECK_RESULT.setValue(0L);
        long deadline = System.currentTimeMillis() + CONNECTION_CHECK_TIMEOUT_MS;
        CHECK_AVAILABLE_AT.setValue(deadline);
        mainHandler.postDelayed(connectionTimeoutTask, CONNECTION_CHECK_TIMEOUT_MS);
    }

    /**
     * Unlike armPingDeadline, this clears the deadline to 0 and posts nothing, leaving no pending
     * check timeout.
     */
    public final void resetPingState() {
        mainHandler.removeCallbacks(connectionTimeoutTask);
        CHECK_AVAILABLE.setValue(false);
        CHECK_STATE.setValue(PingState.IDLE);
        CHECK_RESULT.setValue(0L);
        CHECK_AVAILABLE_AT.setValue(0L);
    }

    /**
     * A null replacementTun builds, configures and establishes a new TUN, while a non-null one is
     * reused as-is. Several precondition failures go to Checks.report and return, while failures
     * of the Xray test, start or state query throw. Each call reloads the activation, so a restart
     * picks up changed settings.
     */
    public final void startVpnCore(ParcelFileDescriptor replacementTun) throws Exception {
        ActivationStore storage = new ActivationStore(this);
        Activation activation = storage.loadActivation();

        if (activation == null) {
            Checks.report("Данные активации не найдены.");
            return;
        }

        String remarks = activation.selectedRemarks;
        // The ArrayList constructor copies the list, so allowedApps is independent of the
        // activation object. It is stored before the empty check, so an empty list is still
        // recorded.
        List<String> appsConfigured = new ArrayList<>(activation.apps);
        this.allowedApps = appsConfigured;

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.APPS, "StartTM-VPN", "Configured apps count: " + appsConfigured.size(), null);

        for (String app : appsConfigured) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.APPS, "StartTM-VPN", "Configured allowed app: " + app, null);
        }

        if (appsConfigured.isEmpty()) {
            Checks.report("apps[] is empty. VPN has no applications to capture.");
            return;
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Selected remarks: " + remarks, null);

        // A null result from Notifier.findConfig for the selected remarks stops the start before
        // any TUN or Xray work.
        ConfigEntry configEntry = Notifier.findConfig(activation.subscriptionRawJson, remarks);
        if (configEntry == null) {
            Checks.report("Выбранная Xray-конфигурация не найдена: " + remarks);
            return;
        }

        String xrayJson = configEntry.json;
        String configRemarks = configEntry.remarks;

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Selected Xray config found: " + configRemarks, null);

        String prefix = activation.urlPing;
        // The returned array is read by position: index 0 as protocol, 1 as host and 2 as port.
        String[] endpoint = Notifier.endpointOf(xrayJson);
        String protocol = endpoint[0];
        String host = endpoint[1];
        String port = endpoint[2];
        String interval = activation.intervalPing;

        String target = null;
        // Example: a prefix "P " trims to "P". With remarks "A B", protocol "vless", host "h" and
        // port "443", the target is "P" + Uri.encode("A B_vless_h_443") = "PA%20B_vless_h_443". A
        // prefix made only of whitespace trims to empty and leaves the target null.
        if (prefix != null) {
            CharSequence trimmed = StringsKt.trim(prefix);
            String prefixVal = trimmed.toString();
            if (prefixVal != null && prefixVal.length() <= 0) {
                prefixVal = null;
            }
            // If any of remarks, protocol, host or port is blank, no target is built and ping
            // stays disabled.
            if (prefixVal != null && !StringsKt.isBlank(configRemarks) && !StringsKt.isBlank(protocol) && !StringsKt.isBlank(host) && !StringsKt.isBlank(port)) {
                StringBuilder sb = new StringBuilder();
                sb.append(configRemarks);
                sb.append("_");
                sb.append(protocol);
                sb.append("_");
                sb.append(host);
                sb.append("_");
                sb.append(port);
                String encoded = Uri.encode(sb.toString());
                target = prefixVal + encoded;
            }
        }

        this.pingTarget = target;

        // Interval is a positive number followed by a unit suffix: s, m or h.
        long parsedInterval = 0L;
        if (interval != null) {
            CharSequence trimmedInterval = StringsKt.trim(interval);
            String intervalStr = trimmedInterval.toString();
            if (intervalStr != null) {
                Locale locale = Locale.ROOT;
                String lower = intervalStr.toLowerCase(locale);
                // Everything but the last character is the number and the last character is the
                // unit. "30s" gives 30 × 1_000 = 30_000 ms and "2h" gives 7_200_000 ms. "s" is too
                // short, "-5s" and "0m" are not positive, and "10x" has an unknown unit, so all of
                // these give 0.
                if (lower.length() >= 2) {
                    int lastIdx = lower.length() - 1;
                    int indexVal = lastIdx < 0 ? 0 : lastIdx;
                    String numPart = StringsKt.take(lower, indexVal);
                    Long parsed = StringsKt.toLongOrNull(numPart);
                    if (parsed != null) {
                        long value = parsed;
                        if (value > 0L) {
                            char unit = StringsKt.last(lower);
                            long multiplier;
                            if (unit == 'm') {
                                multiplier = 60_000L;
                            } else if (unit == 'h') {
                                multiplier = 3_600_000L;
                            } else if (unit == 's') {
                                multiplier = 1_000L;
                            } else {
                                multiplier = 0L;
                            }
                            long product;
                            try {
                                // multiplyExact throws on long overflow, and that case is mapped
                                // to 0, which disables ping instead of producing a wrapped
                                // negative interval.
                                product = Math.multiplyExact(value, multiplier);
                            } catch (ArithmeticException e) {
                                product = 0L;
                            }
                            parsedInterval = product;
                        }
                    }
                }
            }
        }
        this.pingIntervalMs = parsedInterval;

        // Ping counts as enabled only when both a target and a positive interval exist.
        // startPingMonitoring additionally requires a metrics port.
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping configured: enabled=" + (this.pingTarget != null && this.pingIntervalMs > 0L) + ", intervalMs=" + this.pingIntervalMs, null);

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Testing original Xray config...", null);

        JSONObject testParams = new JSONObject();
        testParams.put("xrayJson", xrayJson);
        // The unmodified config is tested before any TUN is created. A failure throws and is
        // handled by the caller's catch block.
        XrayResponse testResult = XrayController.invokeLibXray("testXray", testParams);
        String error = testResult.error;
        boolean testOk = testResult.success;
        if (!testOk) {
            throw new IllegalStateException("Xray config test failed: " + (error != null ? error : "unknown error"));
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Original Xray config test successful", null);

        // A new DialerControllerImpl bound to this service is registered on every call, before
        // runXray starts.
        LibXray.registerDialerController(new DialerControllerImpl(this));
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray DialerController registered", null);

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Creating Android TUN...", null);

        boolean createdNewTun = (replacementTun == null);
        ParcelFileDescriptor builderResult;
        if (replacementTun != null) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Using pre-established replacement TUN", null);
            builderResult = replacementTun;
        } else {
            // The MTU of 1500 matches the mtu written into the tun-in inbound below. A single /32
            // address and a default IPv4 route send all IPv4 traffic of the allowed apps into the
            // TUN.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("СтартТМ")
                    .setMtu(1500)
                    .addAddress("10.10.10.2", 32)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer("1.1.1.1");

            int addedApps = 0;
            Iterator iter = appsConfigured.iterator();
            while (iter.hasNext()) {
                String packageName = (String) iter.next();
                // Blank names are skipped. Packages that are not installed, or that fail for
                // another reason, are logged and left out of addedApps.
                if (!StringsKt.isBlank(packageName)) {
                    try {
                        builder.addAllowedApplication(packageName);
                        addedApps++;
                        DebugLogger.log(LogLevel.VERBOSE, LogCategory.APPS, "StartTM-VPN", "Added to VPN allowlist: " + packageName, null);
                    } catch (PackageManager.NameNotFoundException e) {
                        DebugLogger.log(LogLevel.VERBOSE, LogCategory.APPS, "StartTM-VPN", "Allowed package not found: " + packageName, null);
                    } catch (Exception e) {
                        DebugLogger.log(LogLevel.ERROR, LogCategory.APPS, "StartTM-VPN", "Failed to add package to VPN allowlist: " + packageName, e);
                    }
                }
            }

            // With an empty allowlist the TUN would capture every app, so none is established.
            if (addedApps == 0) {
                Checks.report("None of apps[] is installed. VPN has no applications to capture.");
                return;
            }

            // establish returns null when the app is not prepared for VPN or its permission has
            // been revoked.
            builderResult = builder.establish();
            if (builderResult == null) {
                Checks.report("VpnService.Builder.establish() returned null.");
                return;
            }
        }

        // Stored before the fd check, so closeTun can still close a descriptor whose fd is
        // invalid.
        tunDescriptor = builderResult;

        int tunFd = tunDescriptor.getFd();
        if (tunFd >= 0) {
            String msg = createdNewTun ? "Android TUN created: fd=" + tunFd : "Android TUN reused from pre-established handover: fd=" + tunFd;
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", msg, null);

            // Only a newly established TUN advances tunGeneration and lastTunFd. A reused TUN
            // keeps both.
            if (createdNewTun) {
                tunGeneration++;
                lastTunFd = tunFd;
                logLifecycle("TUN_CREATE", "startVpnCore establish");
            } else {
                logLifecycle("TUN_REUSE", "pre-established TUN");
            }

            // The config is rebuilt from the original xrayJson on every call, so the runtime edits
            // below never pile up across restarts.
            JSONObject config = new JSONObject(xrayJson);

            // The fd is passed to Xray as a string under env "xray.tun.fd", and any other env keys
            // already in the config are kept.
            JSONObject envObj = config.optJSONObject("env");
            if (envObj == null) {
                envObj = new JSONObject();
            }
            String fdStr = String.valueOf(tunFd);
            envObj.put("xray.tun.fd", fdStr);
            config.put("env", envObj);

            // Grab a free local port for the Xray metrics endpoint.
            ServerSocket tempSocket = new ServerSocket(0);
            int localPort;
            try {
                localPort = tempSocket.getLocalPort();
            } catch (Throwable e) {
                // closeFinally closes the socket and rethrows the original error.
                CloseableKt.closeFinally(tempSocket, e);
                throw e;
            }
            // The probe socket is closed, which frees the port for Xray's own metrics listener
            // configured below.
            tempSocket.close();
            metricsPort = localPort;

            JSONObject metricsObj = config.optJSONObject("metrics");
            if (metricsObj == null) {
                metricsObj = new JSONObject();
            }
            // The listener binds to loopback only, and fetchTrafficBytes reads "/debug/vars" from
            // this same address and port.
            metricsObj.put("listen", "127.0.0.1:" + metricsPort);
            config.put("metrics", metricsObj);

            // An empty stats object plus the two inbound policy flags turn on the tun-in uplink
            // and downlink counters that fetchTrafficBytes reads. Any other policy settings in the
            // config are kept.
            if (!config.has("stats")) {
                config.put("stats", new JSONObject());
            }

            JSONObject policyObj = config.optJSONObject("policy");
            if (policyObj == null) {
                policyObj = new JSONObject();
            }
            JSONObject systemPolicy = policyObj.optJSONObject("system");
            if (systemPolicy == null) {
                systemPolicy = new JSONObject();
            }
            systemPolicy.put("statsInboundUplink", true);
            systemPolicy.put("statsInboundDownlink", true);
            policyObj.put("system", systemPolicy);
            config.put("policy", policyObj);

            JSONArray inboundsArray = config.optJSONArray("inbounds");
            if (inboundsArray == null) {
                inboundsArray = new JSONArray();
            }

            // Only object entries are checked. If the config already has an inbound tagged
            // "tun-in", it is left unchanged, including its own mtu and sniffing.
            boolean hasTunIn = false;
            int len = inboundsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject item = inboundsArray.optJSONObject(i);
                if (item != null) {
                    String tag = item.optString("tag");
                    if (tag.equals("tun-in")) {
                        hasTunIn = true;
                        break;
                    }
                }
            }

            if (!hasTunIn) {
                // The added inbound uses the name and MTU that match the Builder above. Sniffing
                // covers http and tls with routeOnly set.
                JSONObject tunSettings = new JSONObject();
                tunSettings.put("name", "tun0");
                tunSettings.put("mtu", 1500);

                JSONObject sniffing = new JSONObject();
                sniffing.put("enabled", true);
                JSONArray destOverride = new JSONArray();
                destOverride.put("http");
                destOverride.put("tls");
                sniffing.put("destOverride", destOverride);
                sniffing.put("metadataOnly", false);
                sniffing.put("routeOnly", true);

                JSONObject tunInbound = new JSONObject();
                tunInbound.put("tag", "tun-in");
                tunInbound.put("protocol", "tun");
                tunInbound.put("port", 0);
                tunInbound.put("settings", tunSettings);
                tunInbound.put("sniffing", sniffing);

                inboundsArray.put(tunInbound);
            }

            config.put("inbounds", inboundsArray);

            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Runtime TUN config prepared: fd=" + tunFd + ", name=tun0, sniffing=true, metrics=127.0.0.1:" + metricsPort + ", inbounds=" + inboundsArray.length(), null);

            String runtimeJson = config.toString();

            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Runtime Xray config created", null);
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Starting Xray with TUN config: " + configRemarks, null);

            // Written to logcat in addition to DebugLogger.
            Log.d("StartTM-Xray", "Starting Xray...");

            JSONObject runParams = new JSONObject();
            runParams.put("xrayJson", runtimeJson);
            XrayResponse startResult = XrayController.invokeLibXray("runXray", runParams);
            String startError = startResult.error;
            boolean startOk = startResult.success;
            if (startOk) {
                Log.d("StartTM-Xray", "runXray completed successfully");
            } else {
                Log.e("StartTM-Xray", "runXray failed: " + startError);
            }

            // A failed runXray throws here. During a first start, ACTION_START's catch block then
            // stops Xray and closes the TUN.
            if (!startOk) {
                throw new IllegalStateException("Xray start failed: " + (startError != null ? startError : "unknown error"));
            }

            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "runXray returned success", null);

            // A success reply alone is not trusted: the state is queried again, and Xray is
            // stopped if the query fails or shows that it is not running.
            XrayState stateResult = XrayController.queryXrayState();
            boolean isRunning = stateResult.running;
            boolean stateOk = stateResult.ok;
            if (!stateOk) {
                XrayController.stopXray();
                throw new IllegalStateException("Failed to get Xray state: " + (stateResult.error != null ? stateResult.error : "unknown error"));
            }

            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray running state: " + isRunning, null);

            if (!isRunning) {
                XrayController.stopXray();
                Checks.report("Xray did not enter running state.");
                return;
            }

            // Advanced only after Xray has been verified to be running.
            xrayGeneration++;
            logLifecycle("XRAY_START", "startVpnCore verified running");
        } else {
            // For a negative fd, tunDescriptor stays set, so a later closeTun still releases it.
            Checks.report("Invalid TUN file descriptor: " + tunFd);
        }
    }

    /**
     * Restarts only Xray and reuses the current TUN, so the allowed apps keep their VPN interface
     * during the restart. The state moves to RECONNECTING, back to CONNECTED on success, and to
     * ERROR on failure.
     */
    public final void restartXrayKeepTun(String reason) {
        if (manualStop) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray-only restart ignored: manual stop requested", null);
            return;
        }

        if (restartInProgress) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray-only restart ignored: restart already in progress", null);
            return;
        }

        // Snapshot taken so the code can detect whether tunDescriptor was replaced or closed while
        // Xray was down.
        ParcelFileDescriptor currentTun = tunDescriptor;
        if (currentTun == null || currentTun.getFd() < 0) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray-only restart cannot start: current TUN is unavailable", null);
            logLifecycle("XRAY_RESTART_KEEP_TUN_FAILED", reason + ": invalid TUN");
            return;
        }

        int keptTunFd = currentTun.getFd();
        // Set before Xray is stopped, so evaluateNetwork, connection checks and further restart
        // requests return early until the finally block runs.
        restartInProgress = true;
        VpnStateReader.setState(VpnState.RECONNECTING);
        logLifecycle("XRAY_RESTART_KEEP_TUN_BEGIN", reason);
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Restarting Xray while keeping current TUN: fd=" + keptTunFd + ". Reason: " + reason, null);

        try {
            stopXray("Xray-only network handoff: " + reason);

            // Checked again after stopXray. If it is now set, the method returns without starting
            // Xray, and the finally block still clears restartInProgress.
            if (manualStop) {
                DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray-only restart cancelled after stop: manual stop requested", null);
                return;
            }

            if (tunDescriptor != currentTun || currentTun.getFd() < 0) {
                throw new IllegalStateException("TUN changed or became invalid during Xray-only restart.");
            }

            // Passing the kept TUN makes startVpnCore skip the Builder and only rebuild and start
            // the Xray config around the same fd.
            startVpnCore(currentTun);

            // Checked again after the start, because startVpnCore stores whatever descriptor it
            // used back into tunDescriptor.
            if (tunDescriptor != currentTun || currentTun.getFd() != keptTunFd) {
                throw new IllegalStateException("TUN was unexpectedly replaced during Xray-only restart.");
            }

            VpnStateReader.setState(VpnState.CONNECTED);
            armPingDeadline();
            logLifecycle("XRAY_RESTART_KEEP_TUN_COMPLETE", reason);
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray-only restart completed on the same TUN: fd=" + keptTunFd, null);

            if (!allowedApps.isEmpty()) {
                startPingMonitoring();
            } else {
                resetSessionState(false);
            }
        } catch (Exception e) {
            // On failure, only Xray is stopped. The TUN stays open and the state stays ERROR.
            VpnStateReader.setState(VpnState.ERROR);
            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray-only restart failed while keeping TUN. Reason: " + reason, e);
            logLifecycle("XRAY_RESTART_KEEP_TUN_FAILED", reason);
            stopXray("Xray-only restart failure");
        } finally {
            restartInProgress = false;
        }
    }

    /**
     * Starts ping monitoring when allowed apps exist and the target, interval and metrics port are
     * all set. It first clears earlier session tasks and results, so repeated calls do not stack
     * posted tasks.
     */
    public final void startPingMonitoring() {
        if (allowedApps.isEmpty()) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping monitoring not started: apps[] is empty", null);
            resetSessionState(false);
            return;
        }

        resetSessionState(false);

        boolean configured = false;
        if (pingTarget != null && pingIntervalMs > 0L && metricsPort > 0) {
            configured = true;
        }

        if (!configured) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping monitoring not started: configuration is incomplete", null);
            return;
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping monitoring started; intervalMs=" + pingIntervalMs, null);

        // The worker thread is started only if pingThreadRunning is false. The flag is set before
        // the thread starts.
        if (!pingThreadRunning && metricsPort > 0) {
            pingThreadRunning = true;
            Thread thread = new Thread(new VpnTask(this, (byte) 5));
            thread.start();
        }

        // The first pingTask runs 1 s after monitoring starts.
        mainHandler.postDelayed(pingTask, 1_000L);
    }

    /**
     * Builds the ongoing foreground notification, whose tap opens MainActivity. The Notification
     * object below only holds default values that are copied field by field into the builder.
     */
    public final Notification buildNotification() {
        Intent launchIntent = new Intent(this, MainActivity.class);
        // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to the front instead
        // of stacking a new one.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is mandatory for PendingIntents on API 31 and later. UPDATE_CURRENT
        // refreshes the extras of a matching PendingIntent that already exists.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                flags
        );

        // Actions, persons and invisible actions are never added, so the loops over them do not run.
        ArrayList actions = new ArrayList();
        ArrayList persons = new ArrayList();
        ArrayList invisibleActionList = new ArrayList();
        Notification notification = new Notification();
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = -1;
        ArrayList people = new ArrayList();

        CharSequence title = "СтартТМ";
        // Title and text are capped at 5120 characters. Both fixed strings are shorter, so they
        // pass through unchanged.
        if ("СтартТМ".length() > 5120) {
            title = "СтартТМ".subSequence(0, 5120);
        }
        CharSequence text = "VPN подключён";
        if ("VPN подключён".length() > 5120) {
            text = "VPN подключён".subSequence(0, 5120);
        }

        notification.icon = R.drawable.ic_notification;
        // 2 is Notification.FLAG_ONGOING_EVENT, so setOngoing below receives true. The 8, 0x10 and
        // 0x80 tests below read FLAG_ONLY_ALERT_ONCE, FLAG_AUTO_CANCEL and FLAG_HIGH_PRIORITY, all
        // of which are unset here.
        notification.flags |= 2;

        Bundle extras = new Bundle();

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = NotificationChannelHelper.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setWhen(notification.when)
                .setSmallIcon(notification.icon, notification.iconLevel)
                .setContent(notification.contentView)
                .setTicker(notification.tickerText, null)
                .setVibrate(notification.vibrate)
                .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & 2) != 0)
                .setOnlyAlertOnce((notification.flags & 8) != 0)
                .setAutoCancel((notification.flags & 0x10) != 0)
                .setDefaults(notification.defaults)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(null)
                .setContentIntent(pendingIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setFullScreenIntent(null, (notification.flags & 0x80) != 0)
                .setNumber(0)
                .setProgress(0, 0, false);

        builder.setLargeIcon((Icon) null);

        builder.setSubText(null)
                .setUsesChronometer(false)
                .setPriority(-1);

        Iterator actionIterator = actions.iterator();
        if (actionIterator.hasNext()) {
            actionIterator.next();
            Unreachable.fail();
            return null;
        }

        builder.setShowWhen(true);
        builder.setLocalOnly(false);
        builder.setGroup(null);
        builder.setSortKey(null);
        builder.setGroupSummary(false);
        // "service" is Notification.CATEGORY_SERVICE. Visibility 0 below is VISIBILITY_PRIVATE,
        // which hides the content on a secure lock screen.
        builder.setCategory("service");
        builder.setColor(0);
        builder.setVisibility(0);
        builder.setPublicVersion(null);
        builder.setSound(notification.sound, notification.audioAttributes);

        if (Build.VERSION.SDK_INT < 28) {
            ArrayList convertedPeople = new ArrayList(persons.size());
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                Unreachable.fail();
                return null;
            }
            ArrayList merged = new ArrayList(convertedPeople.size() + people.size());
            merged.addAll(convertedPeople);
            merged.addAll(people);
            people = new ArrayList(merged);
        }

        if (!people.isEmpty()) {
            int size = people.size();
            for (int idx = 0; idx < size; idx++) {
                builder.addPerson((String) people.get(idx));
            }
        }

        Bundle builderExtras;
        // The list is empty, so builderExtras stays null and no car-extension bundle is attached.
        if (invisibleActionList.size() > 0) {
            builderExtras = new Bundle();
            Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }
            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActions = new Bundle();
            if (invisibleActionList.size() > 0) {
                if (invisibleActionList.get(0) == null) {
                    throw null;
                }
                Unreachable.fail();
                return null;
            }
            carExtensions.putBundle("invisible_actions", invisibleActions);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActions);
            builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
        } else {
            builderExtras = null;
        }

        builder.setExtras(builderExtras);

        builder.setRemoteInputHistory((CharSequence[]) null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.applyGroupFlags(builder);
            NotificationChannelHelper.applyTimeout(builder);
            NotificationChannelHelper.applyShortcut(builder);
            NotificationChannelHelper.applyBubble(builder);
            NotificationChannelHelper.applyForeground(builder);
            // CHANNEL_ID is non-empty, so on API 26 and later sound, default effects, lights and
            // vibration are all cleared from the builder.
            if (!TextUtils.isEmpty(CHANNEL_ID)) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }

        if (Build.VERSION.SDK_INT >= 28) {
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next();
                Unreachable.fail();
                return null;
            }
        }

        if (Build.VERSION.SDK_INT >= 29) {
            NotificationHelper29.applyFlags(builder);
            NotificationHelper29.applyImportance(builder);
        }

        if (Build.VERSION.SDK_INT >= 36) {
            NotificationHelper36.apply(builder);
        }

        Notification built;
        if (Build.VERSION.SDK_INT >= 26) {
            built = builder.build();
        } else {
            built = builder.build();
        }
        return built;
    }

    /**
     * Does nothing unless the VPN is CONNECTED, not manually stopped and not restarting. When it
     * acts, it compares the preferred physical network with currentNetwork.
     */
    public final void evaluateNetwork(String reason) {
        if (manualStop || restartInProgress || VpnStateReader.currentState() != VpnState.CONNECTED) {
            return;
        }

        Network detected = findPhysicalNetwork();
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Network evaluation: reason=" + reason + ", current=" + currentNetwork + ", detected=" + detected, null);

        // When no network is found, currentNetwork and any pending change are left as they are.
        if (detected == null) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "No physical network currently available", null);
            return;
        }

        // The same network cancels a pending change. A different network cancels and reposts
        // networkChangeTask with a 1 s delay, so quick successive changes leave only the newest
        // pendingNetwork, handled 1 s after the last detection.
        boolean sameAsCurrent = detected.equals(currentNetwork);
        if (sameAsCurrent) {
            mainHandler.removeCallbacks(networkChangeTask);
            pendingNetwork = null;
        } else {
            pendingNetwork = detected;
            mainHandler.removeCallbacks(networkChangeTask);
            mainHandler.postDelayed(networkChangeTask, 1_000L);
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Underlying network change scheduled: " + currentNetwork + " -> " + detected, null);
        }
    }

    /**
     * With clearTarget false, the target, interval and port parsed by startVpnCore survive, so
     * monitoring can be restarted from them. The stop, destroy and failed-start paths pass true
     * and clear them as well.
     */
    public final void resetSessionState(boolean clearTarget) {
        mainHandler.removeCallbacks(pingTask);
        mainHandler.removeCallbacks(statsTask);
        mainHandler.removeCallbacks(watchdogTask);

        pingResult = null;
        pingThreadRunning = false;
        pingInFlight = false;
        pingStartedAt = 0L;
        pingRequested = false;

        if (clearTarget) {
            pingTarget = null;
            pingIntervalMs = 0L;
            metricsPort = 0;
        }
    }

    /**
     * Only internet-capable networks that are not a VPN are watched, so this VPN's own network
     * never triggers the callback.
     */
    public final void registerPhysicalCallback() {
        // A second registration of the same callback object is skipped.
        if (physicalCallbackRegistered) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "NetworkCallback already registered", null);
            return;
        }

        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();

        // If registration fails, the error is logged and the flag stays false. The VPN keeps
        // running without network-change tracking, and unregister later skips the call.
        try {
            connectivityManager.registerNetworkCallback(request, physicalNetworkCallback);
            physicalCallbackRegistered = true;
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Physical NetworkCallback registered", null);
        } catch (Exception e) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "Failed to register NetworkCallback", e);
        }
    }

    /**
     * Used by ACTION_STOP and onRevoke. It tears down in the same order as onDestroy and then ends
     * the foreground state and the service.
     */
    public final void stopVpn() {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Stopping VPN service", null);
        logLifecycle("VPN_STOP_BEGIN", "manual VPN stop");

        manualStop = true;

        mainHandler.removeCallbacks(networkChangeTask);
        mainHandler.removeCallbacks(networkRetryTask);
        // Pending network work is dropped before Xray stops, so a delayed network change cannot
        // act during teardown.
        pendingNetwork = null;

        resetPingState();
        resetSessionState(true);
        unregisterPhysicalCallback();

        stopXray("manual VPN stop");

        closeTun();
        currentNetwork = null;
        restartInProgress = false;

        // Published before stopSelf, so readers see DISCONNECTED as soon as the stop begins.
        VpnStateReader.setState(VpnState.DISCONNECTED);
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "VPN service stopped", null);
    }

    /**
     * If the state query fails, a stop is attempted anyway. If Xray is known not to be running, no
     * stop is sent. Stop failures are only logged, never thrown, so the teardown paths that call
     * this go on to close the TUN.
     */
    public final void stopXray(String reason) {
        logLifecycle("XRAY_STOP_REQUEST", reason);
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Checking Xray before stop. Reason: " + reason, null);

        XrayState stateBefore = XrayController.queryXrayState();
        boolean isRunning = stateBefore.running;
        boolean stateOk = stateBefore.ok;
        if (stateOk) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Xray running before stop: " + isRunning, null);
            if (!isRunning) {
                return;
            }
        } else {
            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "Failed to get Xray state before stop: " + (stateBefore.error != null ? stateBefore.error : "unknown error"), null);
        }

        XrayResponse result = XrayController.stopXray();
        boolean stopOk = result.success;
        if (stopOk) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "stopXray returned success", null);
        } else {
            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "stopXray failed: " + (result.error != null ? result.error : "unknown error"), null);
        }
    }

    /**
     * Reads the tun-in counters from the Xray metrics endpoint. It returns null when no port is
     * set or the reply is not HTTP 200, and 0 when any of stats, inbound or tun-in is missing.
     * Otherwise it returns uplink plus downlink; for example, 1200 and 3400 give 4600. Connection
     * and JSON errors propagate to the caller.
     */
    public final Long fetchTrafficBytes() throws IOException, JSONException {
        Long totalBytes = 0L;

        int port = metricsPort;
        if (port <= 0) {
            return null;
        }

        String endpoint = "http://127.0.0.1:" + port + "/debug/vars";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(endpoint);
            URLConnection rawConn = url.openConnection();
            connection = (HttpURLConnection) rawConn;

            connection.setRequestMethod("GET");
            // One-second connect and read timeouts keep a stalled metrics listener from blocking
            // the calling thread for long.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.setUseCaches(false);

            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                return null;
            }

            InputStream inputStream = connection.getInputStream();
            Charset charset = StandardCharsets.UTF_8;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
            BufferedReader reader = new BufferedReader(inputStreamReader, 8192);

            String body;
            try {
                // The whole body is read as UTF-8. If reading fails, closeFinally closes the
                // reader and rethrows.
                body = TextStreamsKt.readText(reader);
            } catch (Throwable e) {
                CloseableKt.closeFinally(reader, e);
                throw e;
            }
            reader.close();

            JSONObject root = new JSONObject(body);
            JSONObject stats = root.optJSONObject("stats");
            if (stats == null) {
                return totalBytes;
            }
            JSONObject inbound = stats.optJSONObject("inbound");
            if (inbound == null) {
                return totalBytes;
            }
            JSONObject tunIn = inbound.optJSONObject("tun-in");
            if (tunIn == null) {
                return totalBytes;
            }
            long uplink = tunIn.optLong("uplink", 0L);
            long downlink = tunIn.optLong("downlink", 0L);
            return uplink + downlink;
        } finally {
            // The connection is disconnected on every path, including the early null and 0
            // returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The fd is read only for logging, with -1 when reading it fails. tunDescriptor is set to null
     * in finally, even when close throws, so a failed close is not retried.
     */
    public final void closeTun() {
        ParcelFileDescriptor tun = tunDescriptor;
        if (tun != null) {
            int tunFd = -1;
            try {
                tunFd = tun.getFd();
            } catch (Exception e) {
            }

            logLifecycle("TUN_CLOSE_REQUEST", "fd=" + tunFd);
            try {
                tun.close();
                DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "TUN interface closed: fd=" + tunFd, null);
            } catch (Exception e) {
                DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "Failed to close TUN interface", e);
            } finally {
                tunDescriptor = null;
            }
        }
    }

    /**
     * Pending network tasks and pendingNetwork are cleared even when no callback is registered.
     */
    public final void unregisterPhysicalCallback() {
        mainHandler.removeCallbacks(networkChangeTask);
        mainHandler.removeCallbacks(networkRetryTask);
        pendingNetwork = null;

        if (!physicalCallbackRegistered) {
            return;
        }

        try {
            connectivityManager.unregisterNetworkCallback(physicalNetworkCallback);
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "Physical NetworkCallback unregistered", null);
        } catch (Exception e) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.VPN_XRAY, "StartTM-VPN", "Failed to unregister NetworkCallback", e);
        } finally {
            // The flag is cleared even when unregister throws, so a later register is not blocked.
            physicalCallbackRegistered = false;
        }
    }

    /**
     * Picks a network with internet access that is not a VPN. The active network is preferred,
     * then the first Wi-Fi network, then the first cellular one, then any other match. Null means
     * none was found.
     */
    public final Network findPhysicalNetwork() {
        Network activeNetwork = connectivityManager.getActiveNetwork();
        if (activeNetwork != null) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return activeNetwork;
            }
        }

        Network[] allNetworks = connectivityManager.getAllNetworks();

        for (Network network : allNetworks) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return network;
            }
        }

        for (Network network : allNetworks) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return network;
            }
        }

        for (Network network : allNetworks) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
            if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                return network;
            }
        }

        return null;
    }

    /**
     * Logs one line with all counters and flags. The live fd is -1 when there is no TUN or reading
     * it throws, and the error is swallowed so logging cannot break a lifecycle step.
     */
    public final void logLifecycle(String event, String reason) {
        int tunFd = -1;
        try {
            ParcelFileDescriptor tun = tunDescriptor;
            if (tun != null) {
                tunFd = tun.getFd();
            }
        } catch (Exception e) {
        }

        DebugLogger.log(LogLevel.VERBOSE, LogCategory.VPN_XRAY, "StartTM-VPN", "LIFECYCLE event=" + event + ", reason=" + reason + ", vpnSession=" + vpnSession + ", tunGeneration=" + tunGeneration + ", xrayGeneration=" + xrayGeneration + ", tunFd=" + tunFd + ", lastKnownTunFd=" + lastTunFd + ", network=" + currentNetwork + ", vpnState=" + VpnStateReader.currentState() + ", restartInProgress=" + restartInProgress + ", manualStop=" + manualStop, null);
    }
}
