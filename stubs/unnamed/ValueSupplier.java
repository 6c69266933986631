package unnamed;

import kotlin.jvm.functions.Function0;

/** Stand-in for a Kotlin lambda reading a property reference. */
public final class ValueSupplier implements Function0<Object> {
    private final PropertyRef ref;

    public ValueSupplier(PropertyRef ref) {
        this.ref = ref;
    }

    @Override
    public Object invoke() {
        return ref.get();
    }
}
