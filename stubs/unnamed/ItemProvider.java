package unnamed;

/** Stand-in for a library interface StartTmController implements; public so callers in other packages can use StartTmController. */
public interface ItemProvider {
    java.util.List itemsFor(Integer constraint);

    boolean isActive();
}
