package unnamed;

/** PLACEHOLDER for h4's ValueHolder (compile only). */
public final class ValueHolder {
}
