package unnamed;

/** What part of the app a debug log record comes from. */
public enum LogCategory {
    API,
    APPS,
    PING,
    UPDATE,
    VPN_XRAY
}
