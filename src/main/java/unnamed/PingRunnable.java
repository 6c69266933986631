package unnamed;

import ru.zalmetra.starttm.vpn.StartTmVpnService;

/**
 * Kind 1: the corporate ping tick, every pingIntervalMs, asking the ping thread for a ping.
 * Kind 0: the watchdog, ending a ping that has not answered within the interval.
 */
public final class PingRunnable implements Runnable {
    private final StartTmVpnService service;
    private final byte kind;

    public PingRunnable(StartTmVpnService service, byte kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public void run() {
        StartTmVpnService s = service;
        if (s.pingTarget == null || s.pingIntervalMs <= 0L || !s.pingThreadRunning) {
            return;
        }
        if (kind == 1) {
            if (!s.pingInFlight) {
                s.pingFlag = true;
                s.mainHandler.removeCallbacks(s.watchdogTask);
                s.mainHandler.postDelayed(s.watchdogTask, s.pingIntervalMs);
            }
            s.mainHandler.postDelayed(this, s.pingIntervalMs);
        } else if (s.pingInFlight && System.currentTimeMillis() - s.pingTimestamp >= s.pingIntervalMs) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping timed out", null);
            s.pingResult = null;
            s.pingInFlight = false;
        }
    }
}
