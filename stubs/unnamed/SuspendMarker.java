package unnamed;

/** Stand-in for kotlin.coroutines.intrinsics' COROUTINE_SUSPENDED under a renamed class; hands on to kotlin-stdlib. */
public final class SuspendMarker {
    public static final Object COROUTINE_SUSPENDED = kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED();

    private SuspendMarker() {
    }
}
