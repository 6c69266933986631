package ru.zalmetra.starttm.vpn;

import unnamed.StateHolder;
import unnamed.VpnState;
import unnamed.VpnStateReader;

/** TEMPORARY PLACEHOLDER while the real service is excluded from the build; deleted when it compiles. */
public final class StartTmVpnService {
    public static final StateHolder VPN_STATE = VpnStateReader.holder(VpnState.DISCONNECTED);
}
