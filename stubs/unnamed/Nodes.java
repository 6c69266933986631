package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-ins for Compose UI's modifier-node tree (Modifier.Node, DelegatableNode, DelegatingNode, ModifierNodeElement, modifier locals) under renamed names. */
/** A node that attaches other nodes as its delegates. */
abstract class LayoutNodeBase extends TaskTarget {
    public final List<Lifecycle> delegates = new ArrayList<>();

    public final void attach(Lifecycle node) {
        delegates.add(node);
        if (node instanceof TaskTarget) {
            TaskTarget target = (TaskTarget) node;
            target.attached = true;
            target.onAttach();
        }
    }

    public final void detach(Lifecycle node) {
        delegates.remove(node);
        if (node instanceof TaskTarget) {
            TaskTarget target = (TaskTarget) node;
            target.onDetach();
            target.attached = false;
        }
    }
}

interface ModifierNode {
    boolean isPlaceholder();
}

interface LayoutAwareNode {
    void onMeasurePolicyChanged();

    void onRtlChanged();
}

/** A modifier element: creates its node once, then updates it. */
abstract class ModifierElement {
    public abstract TaskTarget create();

    public abstract void update(TaskTarget node);
}

final class LayoutIdNode extends TaskTarget {
    public String layoutId;
}

final class LayoutNodes {
    static TaskTarget requireLayoutNode(TaskTarget node) {
        if (!node.attached) {
            throw new IllegalStateException("Cannot obtain node coordinator. Is the Modifier.Node attached?");
        }
        return node.owner;
    }
}

final class ModifierLocals {
    static Object read(TaskTarget node, Object key) {
        return node.locals.get(key);
    }
}

final class LocalKeys {
    static final Object measurementKey = new Object();
}

/** Runs a block that reads node state; the reads are taken at once. */
final class Scheduler {
    static void schedule(TaskTarget node, Runnable block) {
        block.run();
    }
}

/** Reads the current measure-policy key and builds the attached target from it when none is cached. */
final class AttachTask implements Runnable {
    final LayoutDelegateNode node;
    final byte kind;

    AttachTask(LayoutDelegateNode node, byte kind) {
        this.node = node;
        this.kind = kind;
    }

    @Override
    public void run() {
        MeasurePolicyKey key = (MeasurePolicyKey) ModifierLocals.read(node, LocalKeys.measurementKey);
        node.measurePolicyKey = key;
        if (node.delegateNodeCache == null && key != null) {
            node.delegateNodeCache = key.create();
        }
    }
}

/** Makes the target a scroll container attaches while attached. */
class MeasurePolicyKey {
    public DelegateTarget create() {
        return new DelegateTarget(new TaskTarget());
    }
}

final class DelegateTarget {
    public final TaskTarget task;

    DelegateTarget(TaskTarget task) {
        this.task = task;
    }
}

final class Anchor {
}

final class ScrollState {
}

enum Orientation {
    Vertical, Horizontal
}

/** The scroll node kept in sync with the container's parameters. */
final class ScrollDelegateNode extends TaskTarget {
    DelegateTarget target;
    Anchor anchor;
    Observer bounds;
    Orientation orientation;
    ScrollState state;
    boolean reverse;
    boolean ltrOrVertical;

    ScrollDelegateNode(DelegateTarget target, Anchor anchor, Observer bounds, Orientation orientation, ScrollState state, boolean reverse, boolean ltrOrVertical) {
        update(target, anchor, bounds, orientation, state, reverse, ltrOrVertical);
    }

    void update(DelegateTarget target, Anchor anchor, Observer bounds, Orientation orientation, ScrollState state, boolean reverse, boolean ltrOrVertical) {
        this.target = target;
        this.anchor = anchor;
        this.bounds = bounds;
        this.orientation = orientation;
        this.state = state;
        this.reverse = reverse;
        this.ltrOrVertical = ltrOrVertical;
    }
}
