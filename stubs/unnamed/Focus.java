package unnamed;

import kotlin.jvm.internal.Ref;

/** Stand-ins for Compose's focusable-node internals (focus state, pinnable container, focused-bounds observer, focus interactions, observeReads, invalidateSemantics, semantics keys), used by ActiveChangeListener and AccessibilityKeys. */

/** A focus state; isFocused() tells whether it is focused. */
final class FocusState {
    final boolean focused;

    FocusState(boolean focused) {
        this.focused = focused;
    }

    boolean isFocused() {
        return focused;
    }
}

/** A pinnable container: pin() pins it, release() releases the pin. */
final class PinnableContainer {
    int pins;

    void pin() {
        pins++;
    }

    void release() {
        pins--;
    }
}

/** The focused-bounds observer node: getNode() is its modifier node. */
final class FocusedBoundsObserverNode {
    final TaskTarget node = new TaskTarget();

    TaskTarget getNode() {
        return node;
    }
}

/** Focus interactions a focusable node emits. */
final class FocusInteraction {
    /** A focus interaction opened. */
    static final class Focus {
    }

    /** A focus interaction closed. */
    static final class Unfocus {
        final Focus focus;

        Unfocus(Focus focus) {
            this.focus = focus;
        }
    }
}

/** Reads node state while observing: the block runs at once. */
final class ObserverModifierNodeKt {
    static void observeReads(FocusableNode node, Runnable block) {
        block.run();
    }
}

/** Reads the node's pinnable container into the ref. */
final class Action implements Runnable {
    final Ref.ObjectRef ref;
    final FocusableNode node;
    final byte kind;

    Action(Ref.ObjectRef ref, FocusableNode node, byte kind) {
        this.ref = ref;
        this.node = node;
        this.kind = kind;
    }

    @Override
    public void run() {
        ref.element = node.pinnableContainer;
    }
}

final class SemanticsModifierNodeKt {
    static void invalidateSemantics(FocusableNode node) {
        node.semanticsInvalidations++;
    }
}

final class MergePolicy {
    /** Test tags merge keeping the parent's value. */
    static final kotlin.jvm.functions.Function2<Object, Object, Object> forTestTags = (parent, child) -> parent;
    /** A class name cannot be merged. */
    static final kotlin.jvm.functions.Function2<Object, Object, Object> forClassName = (parent, child) -> {
        throw new IllegalStateException("merge function called on unmergeable property AccessibilityClassName.");
    };
}

/** A semantics property key. */
final class AccessibilityKey extends SemanticsKey {
    final boolean isImportantForAccessibility;
    final kotlin.jvm.functions.Function2<Object, Object, Object> mergePolicy;

    AccessibilityKey(String name, boolean isImportantForAccessibility, kotlin.jvm.functions.Function2<Object, Object, Object> mergePolicy) {
        super(name);
        this.isImportantForAccessibility = isImportantForAccessibility;
        this.mergePolicy = mergePolicy;
    }

    Object merge(Object parent, Object child) {
        return mergePolicy.invoke(parent, child);
    }
}

/** One end of a text selection: the text's offset and direction. */
final class SelectionAnchor {
    final int offset;

    SelectionAnchor(int offset) {
        this.offset = offset;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SelectionAnchor && ((SelectionAnchor) other).offset == offset;
    }

    @Override
    public int hashCode() {
        return offset;
    }
}
