package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlinx.coroutines.flow.FlowCollector;

public final class ContinuationWrapper extends ContinuationImpl {
    public final Coordinator owner;
    public Object result;
    public int state;
    public FlowCollector<Object> collector;

    public ContinuationWrapper(final Coordinator owner, final Continuation<Object> continuation) {
        super(continuation);
        this.owner = owner;
    }

    /**
     * Records the value the continuation resumes with, then re-enters the owner's execute with
     * this wrapper as its continuation.
     */
    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // sign bit flags the state machine as being resumed
        this.state |= Integer.MIN_VALUE;
        return this.owner.execute(null, this);
    }
}
