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
        if (service.pingTarget == null || service.pingIntervalMs <= 0L || !service.pingThreadRunning) {
            return;
        }
        if (kind == 1) {
            if (!service.pingInFlight) {
                service.pingRequested = true;
                service.mainHandler.removeCallbacks(service.watchdogTask);
                service.mainHandler.postDelayed(service.watchdogTask, service.pingIntervalMs);
            }
            service.mainHandler.postDelayed(this, service.pingIntervalMs);
        } else if (service.pingInFlight && System.currentTimeMillis() - service.pingStartedAt >= service.pingIntervalMs) {
            DebugLogger.log(LogLevel.VERBOSE, LogCategory.PING, "StartTM-VPN", "Corporate ping timed out", null);
            service.pingResult = null;
            service.pingInFlight = false;
        }
    }
}
