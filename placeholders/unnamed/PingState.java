package unnamed;

/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
public enum PingState {
    IDLE, CHECKING
}
