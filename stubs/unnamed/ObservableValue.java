package unnamed;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

/**
 * Stand-in for an observable state holder: a value read and replaced from any thread, kept in a
 * Compose snapshot state so that a writer is seen by the snapshot's write observers.
 */
public class ObservableValue<T> {
    private final MutableState<T> value;

    public ObservableValue(T value) {
        this.value = SnapshotStateKt.mutableStateOf(value, SnapshotStateKt.structuralEqualityPolicy());
    }

    public T getValue() {
        return value.getValue();
    }

    public void setValue(T value) {
        this.value.setValue(value);
    }
}
