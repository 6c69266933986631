/*
 * Runs when a FocusableNode's focus state changes; the node is the bound receiver, and the old and
 * new FocusState are the two arguments. It acts only when the focused flag actually flips. Gaining
 * focus reports to onFocusChange, launches an Observer coroutine, pins whatever container
 * observeReads leaves in a Ref, and notifies focused bounds if that observer node is attached.
 * Losing focus releases that pin. Both directions then invalidate semantics and, when an
 * interaction source exists, emit the matching Focus or Unfocus.
 */
package unnamed;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ActiveChangeListener extends FunctionReferenceImpl implements Function2 {

    /**
     * Passes the reference metadata unchanged to FunctionReferenceImpl; receiver must be a
     * FocusableNode for invoke's cast to succeed.
     */
    public ActiveChangeListener(int count, Object target, Class type, String name, String descriptor, int flags) {
        super(count, target, type, name, descriptor, flags);
    }

    /**
     * Acts only when the node is attached and the focus differs between the old and new FocusState.
     */
    @Override
    public final Object invoke(Object previous, Object current) {
        FocusState oldState = (FocusState) previous;
        FocusState newState = (FocusState) current;
        FocusableNode node = (FocusableNode) this.receiver;
        // A detached node ignores the change entirely, so nothing is pinned, emitted or
        // invalidated.
        if (node.attached) {
            boolean active = newState.isFocused();
            // A change between two states with the same focused value, for example one focused
            // state to another, does nothing.
            if (active != oldState.isFocused()) {
                Function1 callback = node.onFocusChange;
                if (callback != null) {
                    callback.invoke(active);
                }

                if (active) {
                    BuildersKt.launch(node.getCoroutineScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new Observer(node, null, (byte) 3));
                    Ref.ObjectRef ref = new Ref.ObjectRef();
                    // The Action is given the Ref and the node; whatever sits in ref.element
                    // afterwards is taken as the container to pin, and null means nothing is
                    // pinned.
                    ObserverModifierNodeKt.observeReads(node, new Action(ref, node, (byte) 11));
                    PinnableContainer handle = (PinnableContainer) ref.element;
                    if (handle != null) {
                        handle.pin();
                    } else {
                        handle = null;
                    }

                    // The stored handle is the one released when focus is later lost.
                    node.pinnedHandle = handle;
                    FocusedBoundsObserverNode provider = node.focusedBoundsObserver;
                    if (provider != null && provider.getNode().attached) {
                        node.notifyFocusedBounds();
                    }
                } else {
                    // The handle pinned on activation is released before being dropped, and the focused
                    // bounds are always notified on deactivation.
                    PinnableContainer pinned = node.pinnedHandle;
                    if (pinned != null) {
                        pinned.release();
                    }

                    node.pinnedHandle = null;
                    node.notifyFocusedBounds();
                }

                // Semantics are invalidated on both gain and loss, after the pin and bounds work.
                SemanticsModifierNodeKt.invalidateSemantics(node);
                InteractionEvents source = node.interactionSource;
                if (source != null) {
                    FocusInteraction.Focus interaction = node.focusInteraction;
                    // An interaction still open is closed by emitting an Unfocus wrapping it before
                    // anything else. Becoming active then opens and stores a fresh Focus, while
                    // becoming inactive leaves none.
                    if (active) {
                        if (interaction != null) {
                            node.emitInteraction(source, new FocusInteraction.Unfocus(interaction));
                            node.focusInteraction = null;
                        }

                        FocusInteraction.Focus created = new FocusInteraction.Focus();
                        node.emitInteraction(source, created);
                        node.focusInteraction = created;
                    } else if (interaction != null) {
                        node.emitInteraction(source, new FocusInteraction.Unfocus(interaction));
                        node.focusInteraction = null;
                    }
                }
            }
        }

        // Always returns Unit; the result carries no state.
        return Unit.INSTANCE;
    }
}
