package unnamed;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

import ru.zalmetra.starttm.vpn.StartTmVpnService;

/**
 * The service's runnables by kind: 1 traffic stats, 2 the end of the connection-check window,
 * 3 network retry, 4 the debounced network change, 5 the ping thread, 6 the connection-check
 * thread.
 */
public final class VpnTask implements Runnable {
    private final StartTmVpnService service;
    private final byte kind;
    /** The newest ping thread's task: an older one stops once a restart starts another. */
    private static volatile VpnTask pingLoop;

    public VpnTask(StartTmVpnService service, byte kind) {
        this.service = service;
        this.kind = kind;
        if (kind == 5) {
            pingLoop = this;
        }
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                try {
                    DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Traffic bytes: " + service.fetchTrafficBytes(), null);
                } catch (Exception e) {
                    DebugLogger.log(LogLevel.ERROR, LogCategory.PING, "StartTM-VPN", "Traffic stats failed", e);
                }
                return;
            case 2:
                // The window is over: a check may run again, and one still running has failed.
                StartTmVpnService.CHECK_AVAILABLE.setValue(true);
                if (StartTmVpnService.CHECK_STATE.getValue() == PingState.CHECKING) {
                    StartTmVpnService.CHECK_STATE.setValue(PingState.FAILED);
                }
                return;
            case 3:
                service.evaluateNetwork("network retry");
                return;
            case 4:
                if (service.pendingNetwork == null) {
                    return;
                }
                service.currentNetwork = service.pendingNetwork;
                service.pendingNetwork = null;
                service.restartXrayKeepTun("underlying network changed");
                return;
            case 5:
                // Answers the ping ticks until resetSessionState stops the thread or a newer one starts.
                while (service.pingThreadRunning && pingLoop == this) {
                    if (service.pingRequested) {
                        service.pingRequested = false;
                        service.pingStartedAt = System.currentTimeMillis();
                        service.pingInFlight = true;
                        service.pingResult = ping(service.pingTarget);
                        service.pingInFlight = false;
                        DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping: " + (service.pingResult != null ? service.pingResult + " ms" : "failed"), null);
                        service.statsTask.run();
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                return;
            default:
                // The check: the corporate endpoint when one is set, else the core's state.
                long started = System.currentTimeMillis();
                boolean ok = service.pingTarget != null ? ping(service.pingTarget) != null : XrayController.queryXrayState().running;
                long elapsed = System.currentTimeMillis() - started;
                service.mainHandler.post(() -> {
                    if (StartTmVpnService.CHECK_STATE.getValue() == PingState.CHECKING) {
                        StartTmVpnService.CHECK_RESULT.setValue(elapsed);
                        StartTmVpnService.CHECK_STATE.setValue(ok ? PingState.SUCCESS : PingState.FAILED);
                    }
                });
        }
    }

    /** A GET of the target: the round trip in ms when it answers below 400, else null. */
    static Long ping(String target) {
        if (target == null) {
            return null;
        }
        long started = System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            return code < 400 ? System.currentTimeMillis() - started : null;
        } catch (Exception e) {
            Log.d("StartTM-VPN", "Ping failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
