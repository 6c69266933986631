package unnamed;

/** Stand-in for kotlin.jvm.internal.Intrinsics under a renamed class; hands on to kotlin-stdlib. */
public abstract class KotlinIntrinsics {
    public static boolean areEqual(Object first, Object second) {
        return kotlin.jvm.internal.Intrinsics.areEqual(first, second);
    }
}
