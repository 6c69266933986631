package unnamed;

import kotlin.jvm.functions.Function2;

/** Stand-in for Compose's restart scope: the block that recomposes a group with (composer, changed). */
public final class RestartScope {
    public Function2 block;
}
