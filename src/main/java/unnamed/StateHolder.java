package unnamed;

/** An observable value shared between the service and the screen. */
public final class StateHolder extends ObservableValue<Object> {
    public StateHolder(Object value) {
        super(value);
    }
}
