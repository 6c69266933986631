package unnamed;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CoroutineScope;

/** Stand-in for Compose's focusable node, a Modifier.Node. */
public class FocusableNode extends TaskTarget {
    public Function1 onFocusChange;
    /** The pinned handle, held while focused. */
    public PinnableContainer pinnedHandle;
    public FocusedBoundsObserverNode focusedBoundsObserver;
    public InteractionEvents interactionSource;
    /** The focus interaction still open. */
    public FocusInteraction.Focus focusInteraction;
    public CoroutineScope scope;
    public PinnableContainer pinnableContainer;
    public int boundsNotifications;
    public int semanticsInvalidations;
    public int bringIntoViewRequests;

    CoroutineScope getCoroutineScope() {
        return scope;
    }

    /** Tells the focused-bounds observer that the bounds changed. */
    void notifyFocusedBounds() {
        boundsNotifications++;
    }

    /** Emits the interaction to the source. */
    void emitInteraction(InteractionEvents source, Object interaction) {
        source.interactions.add(interaction);
    }
}
