package unnamed

import androidx.work.CoroutineWorker

/**
 * Wraps a call on the worker. Kind 0 and every other kind differ in both invoke and invokeSuspend.
 */
class CoroutineWorkerTask(
    @JvmField val worker: CoroutineWorker,
    completion: CoroutineContinuation?,
    @JvmField val kind: Byte
) : CoroutineLambda(2, completion), BinaryFunction {

    @JvmField
    var started: Boolean = false

    /**
     * For kind 0 the body's result is dropped and Unit is returned.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = UnitValue.INSTANCE
        val scope = p1 as AsyncScope?
        val completion = p2 as CoroutineContinuation?
        return if (this.kind.toInt() == 0) {
            (this.create(completion, scope) as CoroutineWorkerTask).invokeSuspend(unit)
            unit
        } else {
            (this.create(completion, scope) as CoroutineWorkerTask).invokeSuspend(unit)
        }
    }

    override fun create(completion: CoroutineContinuation?, value: Any?): CoroutineContinuation {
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
                // The value from worker.d is returned as is, including COROUTINE_SUSPENDED. On
                // resume, the result passes through unchanged.
                this.worker.d(this)
            }
        } else {
            if (this.started) {
                RuntimeUtils.throwOnFailure(result)
                result
            } else {
                RuntimeUtils.throwOnFailure(result)
                this.started = true
                Errors.illegalState("Not implemented")
                null
            }
        }
    }
}
