/*
 * Resolves values by key through a cache lookup while the node is attached, and keeps the last
 * resolved value as the fallback. Attaching and detaching set the shared controller's state and
 * register or clear this node as its delegate, so the controller holds a reference to the node
 * only between onAttach and onDetach. The binding is built lazily, on the first getBinding call.
 */
package unnamed;

public final class AttachableNode extends NodeBase implements LocalsReader, ValueProviderNode {

    public NodeLink link;

    public final LazyValue binding;

    public StartTmController identificationController;

    public RequestModel request;

    public ResponseFactory responseFactory;

    public CacheFactory cacheFactory;

    /**
     * Starts as ResolvedValue.DEFAULT, is overwritten by every attached resolve and is returned
     * unchanged while detached.
     */
    public ResolvedValue lastValue;

    public AttachableNode(StartTmController identificationController, RequestModel request, ResponseFactory responseFactory, CacheFactory cacheFactory) {
        this.identificationController = identificationController;
        this.request = request;
        this.responseFactory = responseFactory;
        this.cacheFactory = cacheFactory;
        this.binding = Lazies.lazyValue(new BoundAction(this, (byte) 24));
        this.lastValue = ResolvedValue.DEFAULT;
    }

    @Override
    public final long getPackedValue(LookupKey key) {
        // Packs whatever resolve settles on, so a detached node still yields the last value.
        return resolve(key).toPackedLong();
    }

    @Override
    public final ResolvedValue resolve(LookupKey mapId) {
        if (!this.isAttached) {
            return this.lastValue;
        }
        ResolvedValue value = (ResolvedValue) this.cacheFactory.lookup(mapId);
        // A cache miss keeps the previous value instead of returning null.
        if (value == null) {
            value = this.lastValue;
        }
        this.lastValue = value;
        return this.lastValue;
    }

    @Override
    public final BindingInfo getBinding() {
        return (BindingInfo) this.binding.getValue();
    }

    @Override
    public final void onAttach() {
        StartTmController identificationController = this.identificationController;
        identificationController.store = AttachState.Attached;
        identificationController.delegate = this;
    }

    @Override
    public final void onDetach() {
        StartTmController identificationController = this.identificationController;
        identificationController.store = AttachState.Detached;
        identificationController.delegate = null;
    }
}
