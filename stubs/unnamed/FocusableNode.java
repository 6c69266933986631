package unnamed;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

/** Stand-in for Compose's focusable node, a Modifier.Node. */
public class FocusableNode extends TaskTarget {
    public Function1 onFocusChange;
    /** The pinned handle, held while focused. */
    public PinnableContainer w;
    public FocusedBoundsObserverNode focusedBoundsObserver;
    public InteractionEvents interactionSource;
    /** The focus interaction still open. */
    public FocusInteraction.Focus v;
    public CoroutineScope scope;
    public PinnableContainer pinnableContainer;
    public int boundsNotifications;
    public int semanticsInvalidations;
    public int bringIntoViewRequests;

    CoroutineScope getCoroutineScope() {
        return scope;
    }

    /** Tells the focused-bounds observer that the bounds changed. */
    void K0() {
        boundsNotifications++;
    }

    /** Emits the interaction to the source. */
    void J0(InteractionEvents source, Object interaction) {
        source.interactions.add(interaction);
    }
}
