package unnamed;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

/** Stand-in for Compose's focusable node under a short name. */
public class u10 {
    public boolean q;
    public Function1 u;
    public jf0 w;
    public js0 x;
    public tp0 t;
    public z00 v;
    public CoroutineScope scope;
    public jf0 pinnableContainer;
    public int boundsNotifications;
    public int semanticsInvalidations;
    public int bringIntoViewRequests;

    CoroutineScope u0() {
        return scope;
    }

    /** Tells the focused-bounds observer that the bounds changed. */
    void K0() {
        boundsNotifications++;
    }

    void J0(tp0 source, Object interaction) {
        source.interactions.add(interaction);
    }
}
