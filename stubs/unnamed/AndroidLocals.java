package unnamed;

/** Stand-in for Compose UI's LocalContext: provided by whoever hosts the composition. */
public final class AndroidLocals {
    public static final LocalKey LOCAL_CONTEXT = new LocalKey(() -> {
        throw new IllegalStateException("CompositionLocal LocalContext not present");
    });

    private AndroidLocals() {
    }
}
