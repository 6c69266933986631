/*
 * Runs a CoroutineWorker's doWork as a two-argument suspend lambda. invoke casts its arguments to
 * a scope and a continuation, and create builds a fresh task with the same worker and kind.
 * invokeSuspend then runs that task's body. The started flag separates the first entry, which
 * calls into the worker, from a resume, which rethrows any failure and hands back the value it was
 * resumed with.
 */
package unnamed

import androidx.work.CoroutineWorker
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
class CoroutineWorkerTask(
    @JvmField val worker: CoroutineWorker,
    completion: Continuation<Any?>?,
    @JvmField val kind: Byte
) : CoroutineLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Set before the worker call, so the next invokeSuspend, arriving as a resume, returns the
     * delivered result instead of calling doWork a second time.
     */
    @JvmField
    var started: Boolean = false

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<Any?>?
        return if (this.kind.toInt() == 0) {
            (this.create(completion, scope) as CoroutineWorkerTask).invokeSuspend(Unit)
            Unit
        } else {
            (this.create(completion, scope) as CoroutineWorkerTask).invokeSuspend(Unit)
        }
    }

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return CoroutineWorkerTask(this.worker, completion, this.kind)
    }

    override fun invokeSuspend(result: Any?): Any? {
        return if (this.kind.toInt() != 0) {
            if (this.started) {
                RuntimeUtils.throwOnFailure(result)
                result
            } else {
                RuntimeUtils.throwOnFailure(result)
                this.started = true
                // The value from worker.doWork is returned as is, including COROUTINE_SUSPENDED. On
                // resume, the result passes through unchanged.
                this.worker.doWork(this)
            }
        } else {
            if (this.started) {
                RuntimeUtils.throwOnFailure(result)
                result
            } else {
                RuntimeUtils.throwOnFailure(result)
                this.started = true
                throw IllegalStateException("Not implemented")
            }
        }
    }
}
