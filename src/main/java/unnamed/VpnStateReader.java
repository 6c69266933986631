/*
 * Static access to the service's shared VPN_STATE holder, casting its value to VpnState on read,
 * plus a factory for StateHolder instances.
 */
package unnamed;

import ru.zalmetra.starttm.vpn.StartTmVpnService;

/** Reads and writes the VPN state published in StartTmVpnService.VPN_STATE. */
public final class VpnStateReader {
    private VpnStateReader() {
    }

    public static StateHolder holder(Object initial) {
        return new StateHolder(initial);
    }

    public static VpnState currentState() {
        return (VpnState) StartTmVpnService.VPN_STATE.getValue();
    }

    public static void setState(VpnState state) {
        StartTmVpnService.VPN_STATE.setValue(state);
    }
}
