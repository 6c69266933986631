/*
 * Layout node that keeps one child node attached and a ScrollDelegateNode fed with scroll state,
 * orientation, anchor, bounds observer, reverse flag and direction. The child comes from
 * delegateNodeCache when isAttached is set and from fallbackDelegate otherwise. onAttach,
 * updateParams, onMeasurePolicyChanged and onRtlChanged each recompute that choice, swap the child
 * when needed and push current values into the ScrollDelegateNode through update. delegatedNode
 * records the attached child so it can be detached later.
 */
package unnamed;

public final class LayoutDelegateNode extends LayoutNodeBase implements ModifierNode, LayoutAwareNode {

    /**
     * Created once in onAttach and kept afterwards; while it is null, updates are not forwarded.
     */
    public ScrollDelegateNode delegate;
    /**
     * Cleared whenever the measurement key changes, so a target chosen for an older key is not
     * reused.
     */
    public DelegateTarget delegateNodeCache;
    public DelegateTarget fallbackDelegate;
    /**
     * Supplied through updateParams; it selects delegateNodeCache over fallbackDelegate.
     */
    public boolean isAttached;
    public Lifecycle delegatedNode;
    public boolean ltrOrVertical;
    public Observer bounds;
    public Orientation orientation;
    public ScrollState scrollState;
    public boolean reverseScrolling;
    public Anchor anchor;
    public MeasurePolicyKey measurePolicyKey;

    @Override
    public final void onMeasurePolicyChanged() {
        MeasurePolicyKey newKey = (MeasurePolicyKey) ModifierLocals.read(this, LocalKeys.measurementKey);
        if (!KotlinIntrinsics.areEqual(newKey, this.measurePolicyKey)) {
            this.measurePolicyKey = newKey;
            // Clearing the cache and detaching the current child before attachDelegate forces a
            // fresh selection for the new key.
            this.delegateNodeCache = null;
            Lifecycle delegate = this.delegatedNode;
            if (delegate != null) {
                detach(delegate);
            }
            this.delegatedNode = null;
            attachDelegate();
            ScrollDelegateNode delegate2 = this.delegate;
            if (delegate2 != null) {
                ScrollState state = this.scrollState;
                Orientation orientation = this.orientation;
                DelegateTarget delegate3 = this.isAttached ? this.delegateNodeCache : this.fallbackDelegate;
                boolean reverse = this.reverseScrolling;
                boolean ltr = this.ltrOrVertical;
                delegate2.update(delegate3, this.anchor, this.bounds, orientation, state, reverse, ltr);
            }
        }
    }

    public final boolean isLtrOrVertical() {
        LayoutDirection direction;
        if (this.isPlaced) {
            direction = LayoutNodes.requireLayoutNode(this).layoutDirection;
        } else {
            direction = LayoutDirection.Ltr;
        }
        // True unless the layout is right-to-left and horizontal: Rtl with Horizontal gives false,
        // and Rtl with Vertical gives true. Before placement the layout node is not read and Ltr
        // is assumed.
        return direction != LayoutDirection.Rtl || this.orientation == Orientation.Vertical;
    }

    public final void updateParams(DelegateTarget fallbackDelegate, Anchor anchor, Observer bounds, Orientation orientation, ScrollState scrollState, boolean isAttached, boolean reverseScrolling) {
        this.scrollState = scrollState;
        this.orientation = orientation;
        boolean isAttachedChanged = this.isAttached != isAttached;
        if (isAttachedChanged) {
            this.isAttached = isAttached;
        }
        boolean delegateChanged = !KotlinIntrinsics.areEqual(this.fallbackDelegate, fallbackDelegate);
        if (delegateChanged) {
            this.fallbackDelegate = fallbackDelegate;
        }
        // The child is swapped when the isAttached flag flips, or when the fallback changed while
        // it is the target in use; a changed fallback while isAttached is set leaves the
        // cache-based choice alone.
        if (isAttachedChanged || (delegateChanged && !isAttached)) {
            Lifecycle delegate = this.delegatedNode;
            if (delegate != null) {
                detach(delegate);
            }
            this.delegatedNode = null;
            attachDelegate();
        }
        this.reverseScrolling = reverseScrolling;
        this.anchor = anchor;
        this.bounds = bounds;
        // Direction is recomputed here because orientation may have just changed.
        boolean updatedLtr = isLtrOrVertical();
        this.ltrOrVertical = updatedLtr;
        ScrollDelegateNode delegate2 = this.delegate;
        if (delegate2 != null) {
            delegate2.update(this.isAttached ? this.delegateNodeCache : this.fallbackDelegate, anchor, bounds, orientation, scrollState, reverseScrolling, updatedLtr);
        }
    }

    /**
     * When no child is recorded, an AttachTask is scheduled if isAttached is set. The chosen
     * target's task is then attached and recorded only if its owner is not placed; a null target
     * attaches nothing. A recorded child is reattached only when its owner is not placed, which
     * covers reattaching after onDetach.
     */
    public final void attachDelegate() {
        Lifecycle targetLifecycle = this.delegatedNode;
        if (targetLifecycle == null) {
            if (this.isAttached) {
                Scheduler.schedule(this, new AttachTask(this, (byte) 19));
            }
            DelegateTarget target = this.isAttached ? this.delegateNodeCache : this.fallbackDelegate;
            if (target != null) {
                TaskTarget task = target.task;
                if (!task.owner.isPlaced) {
                    attach(task);
                    this.delegatedNode = task;
                    return;
                }
                return;
            }
            return;
        }
        TaskTarget delegatedNode = (TaskTarget) targetLifecycle;
        if (!delegatedNode.owner.isPlaced) {
            attach(delegatedNode);
        }
    }

    @Override
    public final void onRtlChanged() {
        boolean updatedLtr = isLtrOrVertical();
        // Only an actual change in direction is passed on, by rerunning updateParams with the
        // current values.
        if (this.ltrOrVertical != updatedLtr) {
            this.ltrOrVertical = updatedLtr;
            ScrollState state = this.scrollState;
            Orientation orientation = this.orientation;
            boolean isAttached = this.isAttached;
            DelegateTarget delegate = isAttached ? this.delegateNodeCache : this.fallbackDelegate;
            boolean reverse = this.reverseScrolling;
            updateParams(delegate, this.anchor, this.bounds, orientation, state, isAttached, reverse);
        }
    }

    @Override
    public final boolean isPlaceholder() {
        return false;
    }

    @Override
    public final void onAttach() {
        this.ltrOrVertical = isLtrOrVertical();
        attachDelegate();
        // The ScrollDelegateNode outlives detach, so a later attach only reattaches the child.
        if (this.delegate == null) {
            ScrollState state = this.scrollState;
            DelegateTarget delegate = this.isAttached ? this.delegateNodeCache : this.fallbackDelegate;
            Anchor anchor = this.anchor;
            Orientation orientation = this.orientation;
            boolean reverse = this.reverseScrolling;
            boolean ltr = this.ltrOrVertical;
            Observer observer = this.bounds;
            ScrollDelegateNode delegateNode = new ScrollDelegateNode(delegate, anchor, observer, orientation, state, reverse, ltr);
            attach(delegateNode);
            this.delegate = delegateNode;
        }
    }

    @Override
    public final void onDetach() {
        // delegatedNode is not cleared, so the next attachDelegate can reattach the same child.
        Lifecycle targetLifecycle = this.delegatedNode;
        if (targetLifecycle != null) {
            detach(targetLifecycle);
        }
    }
}
