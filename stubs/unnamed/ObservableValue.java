package unnamed;

/** Stand-in for an observable state holder: a value read and replaced from any thread. */
public class ObservableValue<T> {
    private volatile T value;

    public ObservableValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
