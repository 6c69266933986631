package unnamed;

import kotlin.jvm.functions.Function0;

/** Stand-in for Compose's CompositionLocal key: read through ComposeHost.consume, with a default. */
public class LocalKey {
    public final Function0<Object> defaultValue;

    public LocalKey(Function0<Object> defaultValue) {
        this.defaultValue = defaultValue;
    }
}
