/*
 * Runs one of two suspend bodies, chosen by kind. Kind 0 drives an endless WorkerTarget loop. The
 * loop awaits the target's flow and, while a disposable is set, waits one frame and then disposes
 * it. Any other kind calls a PointerTarget's handler once. create picks the target cast from kind,
 * and label records the resume point: 0 before the first entry, 1 after a flow await, 2 after a
 * frame wait or the handler call.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
class SuspendLambdaTask(
    @JvmField val target: TaskTarget,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte
) : CoroutineLambda(2, completion), Function2<Any?, Any?, Any?> {

    @JvmField
    var label: Byte = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<Any?>?
        return if (this.kind.toInt() == 0) {
            // the worker loop never completes normally
            (this.create(completion, scope) as SuspendLambdaTask).invokeSuspend(Unit)
            COROUTINE_SUSPENDED
        } else {
            (this.create(completion, scope) as SuspendLambdaTask).invokeSuspend(Unit)
        }
    }

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return if (kind.toInt() == 0) {
            SuspendLambdaTask(this.target as WorkerTarget, completion, this.kind)
        } else {
            SuspendLambdaTask(this.target as PointerTarget, completion, this.kind)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        if (this.kind.toInt() == 0) {
            val workerTarget = this.target as WorkerTarget
            // The label is read once, so a resume at 1 only rethrows a failure and goes straight
            // to the loop. A resume at 2 also disposes the current disposable and awaits the flow
            // once more. Any other nonzero label is rejected.
            val state = this.label
            awaitSignal@ do {
                if (state.toInt() != 0) {
                    if (state.toInt() == 1) {
                        RuntimeUtils.throwOnFailure(result)
                        break@awaitSignal
                    }
                    if (state.toInt() != 2) {
                        throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                    }
                    RuntimeUtils.throwOnFailure(result)
                    val disposable = workerTarget.disposable
                    if (disposable != null) {
                        (disposable as DisposableNode).dispose()
                    }
                } else {
                    RuntimeUtils.throwOnFailure(result)
                }
                val flow = workerTarget.flow
                if (flow != null) {
                    label = 1
                    // label is set to 1 before awaiting, so that a later resume re-enters at the
                    // state 1 path.
                    if (flow.await(this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            } while (false)
            // runs until cancelled: a frame while a disposable is set, then the next signal
            while (true) {
                if (workerTarget.disposable != null) {
                    // Set label to 2 before waiting on the frame clock from this coroutine's
                    // context. If withFrame completes without suspending, the disposable is
                    // disposed in this same turn, and the flow is awaited next.
                    val frameLambda = FrameLambda(22)
                    label = 2
                    val context = this.coroutineContext
                    if (CoroutineUtils.frameClock(context).withFrame(FrameLambdaWrapper(frameLambda, 1), this) === COROUTINE_SUSPENDED) break
                    val disposable = workerTarget.disposable
                    if (disposable != null) {
                        (disposable as DisposableNode).dispose()
                    }
                }
                val flow = workerTarget.flow
                if (flow != null) {
                    label = 1
                    if (flow.await(this) === COROUTINE_SUSPENDED) break
                }
            }
            // The infinite loop is left only by a break after a suspension, so kind 0 always
            // reports COROUTINE_SUSPENDED here.
            return COROUTINE_SUSPENDED
        } else {
            val pointerTarget = this.target as PointerTarget
            val state = this.label
            if (state.toInt() != 0) {
                // Labels 1 and 2 are both accepted on resume. Either way the failure is rethrown
                // and the body ends with Unit.
                if (state.toInt() != 1 && state.toInt() != 2) {
                    throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                RuntimeUtils.throwOnFailure(result)
            } else {
                RuntimeUtils.throwOnFailure(result)
                // Stored before the handler call, so that whether the handler suspends or returns
                // at once, the next entry finishes with Unit.
                label = 2
                if (pointerTarget.handler.invoke(pointerTarget, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
            }
            return Unit
        }
    }
}
