package unnamed;

/** The connection check's state: idle, running, or its outcome. */
public enum PingState {
    IDLE,
    CHECKING,
    SUCCESS,
    FAILED
}
