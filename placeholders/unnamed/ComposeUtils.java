package unnamed;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** TEMPORARY PLACEHOLDER for h3's ComposeUtils: the members XrayController calls, compile-only. */
public final class ComposeUtils {
    private ComposeUtils() {
    }

    public static ComposableBlock composableLambda(int key, Function2 block, ComposeHost composer) {
        return new ComposableBlock(key, block);
    }

    public static Modifier drawBehind(Modifier modifier, Function1 block) {
        return modifier;
    }

    public static Modifier withBackground(Modifier modifier, Function1 block) {
        return modifier;
    }

    public static float minScale(long srcSize, long dstSize) {
        return Math.min(Float.intBitsToFloat((int) (dstSize >> 32)) / Float.intBitsToFloat((int) (srcSize >> 32)),
                Float.intBitsToFloat((int) dstSize) / Float.intBitsToFloat((int) srcSize));
    }
}
