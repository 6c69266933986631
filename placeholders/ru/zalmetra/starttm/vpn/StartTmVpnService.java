package ru.zalmetra.starttm.vpn;

import unnamed.StateHolder;
import unnamed.VpnState;
import unnamed.VpnStateReader;

/** TEMPORARY PLACEHOLDER while the real service is excluded from the build; deleted when it compiles. */
public final class StartTmVpnService extends android.app.Service {
    public static final StateHolder VPN_STATE = VpnStateReader.holder(VpnState.DISCONNECTED);
    public static final StateHolder CHECK_STATE = VpnStateReader.holder(null);
    public static final StateHolder CHECK_AVAILABLE = VpnStateReader.holder(Boolean.TRUE);
    public static final StateHolder CHECK_AVAILABLE_AT = VpnStateReader.holder(0L);

    @Override
    public android.os.IBinder onBind(android.content.Intent intent) {
        return null;
    }
}
