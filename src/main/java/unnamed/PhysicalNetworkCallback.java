package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import ru.zalmetra.starttm.vpn.StartTmVpnService;

/** Hands the physical network's events to the service's evaluateNetwork on its main handler. */
public final class PhysicalNetworkCallback extends ConnectivityManager.NetworkCallback {
    private final StartTmVpnService service;

    public PhysicalNetworkCallback(StartTmVpnService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        service.mainHandler.post(() -> service.evaluateNetwork("onAvailable"));
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        service.mainHandler.post(() -> service.evaluateNetwork("onCapabilitiesChanged"));
    }

    /** A lost network is looked at again after a second, when another may have taken over. */
    @Override
    public void onLost(Network network) {
        service.mainHandler.removeCallbacks(service.networkRetryTask);
        service.mainHandler.postDelayed(service.networkRetryTask, 1_000L);
    }
}
