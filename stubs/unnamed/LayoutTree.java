/*
 * Keeps layout nodes, modifier-chain nodes and their flags as plain fields with getters, and does
 * none of the measuring and placing that Compose's layout nodes do.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Arrays;

/** Stand-in for Compose UI's layout tree: layout nodes, their modifier chains and the object vector. */
final class LayoutTreeNode {
    int attachDepth;
    final LayoutDelegateState layoutDelegate = new LayoutDelegateState();
    boolean measurePending;
    boolean layoutPending;
    boolean deactivated;
    boolean placed;
    boolean placementPending;
    final NodeChain nodeChain = new NodeChain();
    final ObjectVector children = new ObjectVector(new LayoutTreeNode[16]);
    LayoutTreeNode parent;
    SemanticsConfig semanticsConfig;
    LayoutDirectionValue layoutDirection = LayoutDirectionValue.Ltr;
    int placeOrder;

    boolean isMeasurePending() {
        return measurePending;
    }

    boolean isLayoutPending() {
        return layoutPending;
    }

    boolean isPlaced() {
        return placed;
    }

    ObjectVector getChildren() {
        return children;
    }

    LayoutTreeNode getParent() {
        return parent;
    }

    SemanticsConfig getSemanticsConfig() {
        return semanticsConfig;
    }

    int getPlaceOrder() {
        return placeOrder;
    }
}

enum LayoutState { Measuring, LookaheadMeasuring, LayingOut, LookaheadLayingOut, Idle }

enum LayoutDirectionValue { Ltr, Rtl }

final class LayoutDelegateState {
    LayoutState state = LayoutState.Idle;
}

final class NodeChain {
    ChainNode head;
}

/** A modifier node: its own kind bits, the bits of it and every later node, and the next node. */
class ChainNode {
    int kinds;
    int aggregateKinds;
    ChainNode child;
    Object coordinator;
}

class DelegatingChainNode extends ChainNode {
    ChainNode firstDelegate;
}

interface PlacementAwareNode {
    void onPlaced(Object coordinates);
}

/** A growable array with its size. */
final class ObjectVector {
    Object[] content;
    int size;

    ObjectVector(Object[] content) {
        this.content = content;
    }

    void add(Object item) {
        if (size == content.length) content = Arrays.copyOf(content, Math.max(16, size * 2));
        content[size++] = item;
    }
}

final class NodeUtils {
    private NodeUtils() {
    }

    static Object requireCoordinator(Object node, int kind) {
        Object coordinator = ((ChainNode) node).coordinator;
        if (coordinator == null) throw new IllegalStateException("Required non-null coordinator for kind " + kind);
        return coordinator;
    }

    static ChainNode popLast(ObjectVector vector) {
        if (vector == null || vector.size == 0) return null;
        ChainNode last = (ChainNode) vector.content[--vector.size];
        vector.content[vector.size] = null;
        return last;
    }

    static Bundle bundleOf(ValuePair[] pairs) {
        Bundle bundle = new Bundle(pairs.length);
        for (ValuePair pair : pairs) {
            String key = (String) pair.first;
            Object value = pair.second;
            // Only these types get their own put call, so a Long, Double or other boxed number
            // goes through putSerializable and a CharSequence that is not serializable throws,
            // where androidx.core's bundleOf uses putLong, putDouble, putCharSequence and the
            // like.
            if (value == null) bundle.putString(key, null);
            else if (value instanceof String) bundle.putString(key, (String) value);
            else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Bundle) bundle.putBundle(key, (Bundle) value);
            else if (value instanceof Parcelable) bundle.putParcelable(key, (Parcelable) value);
            else if (value instanceof Serializable) bundle.putSerializable(key, (Serializable) value);
            else throw new IllegalArgumentException("Illegal value type " + value.getClass().getName() + " for key \"" + key + '"');
        }
        return bundle;
    }
}

final class ValuePair {
    final Object first;
    final Object second;

    ValuePair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
