package unnamed;

/** The VPN connection state the service publishes. */
public enum VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ERROR
}
