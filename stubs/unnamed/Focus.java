package unnamed;

import java.util.ArrayList;
import java.util.List;

import kotlinx.coroutines.CoroutineScope;

/** Stand-ins for Compose's focusable-node internals (function reference base, focus state, pinnable container, interaction source and focus interactions, semantics keys) under short names, used by ActiveChangeListener and AccessibilityKeys. */
abstract class i40 {
    final int arity;
    final Object e;
    final Class owner;
    final String name;
    final String signature;
    final int flags;

    i40(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        this.arity = arity;
        this.e = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
        this.flags = flags;
    }
}

/** A focus state; a() tells whether it is focused. */
final class p10 {
    final boolean focused;

    p10(boolean focused) {
        this.focused = focused;
    }

    boolean a() {
        return focused;
    }
}

/** A pinnable container: a() pins it, b() releases the pin. */
final class jf0 {
    int pins;

    void a() {
        pins++;
    }

    void b() {
        pins--;
    }
}

/** The focused-bounds observer node: T0() is its node, attached when q. */
final class js0 {
    final TaskTargetState node = new TaskTargetState();

    TaskTargetState T0() {
        return node;
    }
}

final class TaskTargetState {
    boolean q;
}

/** A focus interaction opened. */
final class z00 {
}

/** A focus interaction closed. */
final class a10 {
    final z00 focus;

    a10(z00 focus) {
        this.focus = focus;
    }
}

/** An interaction source: keeps what was emitted. */
final class tp0 {
    final List<Object> interactions = new ArrayList<>();
}

final class p41 {
    Object d;
}

/** Reads node state while observing: the block runs at once. */
final class jc0 {
    static void r(u10 node, Runnable block) {
        block.run();
    }
}

/** Reads the node's pinnable container into the ref. */
final class Action implements Runnable {
    final p41 ref;
    final u10 node;
    final byte kind;

    Action(p41 ref, u10 node, byte kind) {
        this.ref = ref;
        this.node = node;
        this.kind = kind;
    }

    @Override
    public void run() {
        ref.d = node.pinnableContainer;
    }
}

final class wc0 {
    static void s(u10 node) {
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
