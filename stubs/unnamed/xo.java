package unnamed;

import kotlin.coroutines.CoroutineContext;

/** Stand-in for Kotlin's ContinuationImpl under a short name: r runs the state machine, and its outcome resumes the completion. */
public abstract class xo implements wo {
    public final wo completion;

    public xo(wo completion) {
        this.completion = completion;
    }

    public abstract Object r(Object result);

    /** The value a raw resume result carries; a failure is thrown. */
    public static Object valueOf(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
        return result;
    }

    @Override
    public CoroutineContext getContext() {
        return completion.getContext();
    }

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = r(result);
            if (outcome == SuspendMarker.COROUTINE_SUSPENDED) {
                return;
            }
        } catch (Throwable failure) {
            outcome = kotlin.ResultKt.createFailure(failure);
        }
        completion.resumeWith(outcome);
    }
}
