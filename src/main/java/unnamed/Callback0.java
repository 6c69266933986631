package unnamed;

/** A callback without arguments whose result the caller may ignore. */
public interface Callback0 {
    Object run();
}
