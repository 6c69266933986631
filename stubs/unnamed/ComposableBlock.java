package unnamed;

import kotlin.jvm.functions.Function2;

/** Stand-in for Compose's ComposableLambda: a keyed composable block called with (composer, changed). */
public final class ComposableBlock implements BinaryFunction {
    public final int key;
    private final Function2 block;

    public ComposableBlock(int key, Function2 block) {
        this.key = key;
        this.block = block;
    }

    @Override
    public Object invoke(Object composer, Object changed) {
        ComposeHost host = (ComposeHost) composer;
        // Compose's ComposableLambda opens a restart group here; this stub opens a replace group.
        host.startReplaceGroup(key);
        Object result = block.invoke(composer, changed);
        host.endReplaceGroup();
        return result;
    }
}
