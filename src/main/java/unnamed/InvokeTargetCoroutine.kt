/*
 * Hands one event built from a flow to the owner's event sink, choosing the event's shape by
 * variant. Variants 0 and 1 wrap the flow in EventWrapper, variant 2 passes the flow itself, and
 * any other value wraps it in SourceEventWrapper. invoke builds a fresh instance through create
 * and starts it, and a null sink finishes without emitting anything. If emit suspends, the same
 * instance is resumed into invokeSuspend, where started sends it straight to completion, so the
 * event is emitted at most once per instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.flow.Flow

internal class InvokeTargetCoroutine(
    private val owner: InvokeOwner,
    private val source: Flow<Any?>,
    completion: Continuation<Any?>,
    private val variant: Byte,
): SuspendLambda(2, completion), Function2<kotlinx.coroutines.CoroutineScope, Continuation<Unit?>, Any?> {
    // set once the event has been handed to the sink
    private var started: Boolean = false

    override operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, continuation: Continuation<Unit?>): Any? = when(this.variant.toInt()) {
        0 -> (create(scope, continuation) as InvokeTargetCoroutine).invokeSuspend(Result.success(Unit))
        1 -> (create(scope, continuation) as InvokeTargetCoroutine).invokeSuspend(Result.success(Unit))
        2 -> (create(scope, continuation) as InvokeTargetCoroutine).invokeSuspend(Result.success(Unit))
        else -> (create(scope, continuation) as InvokeTargetCoroutine).invokeSuspend(Result.success(Unit))
    }
    /**
     * Variants 0 to 2 are kept and any other value becomes 3, so the else branch in invokeSuspend
     * always sees 3.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when(this.variant.toInt()) {
        0 -> InvokeTargetCoroutine(owner, source, completion as Continuation<Any?>, 0)
        1 -> InvokeTargetCoroutine(owner, source, completion as Continuation<Any?>, 1)
        2 -> InvokeTargetCoroutine(owner, source, completion as Continuation<Any?>, 2)
        else -> InvokeTargetCoroutine(owner, source, completion as Continuation<Any?>, 3)
    } as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (this.variant.toInt()) {
            0 -> {
                // True only on resumption after emit suspended, so this path only rethrows an emit
                // failure and finishes.
                if (started) {
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val event = EventWrapper(source)
                val sink = owner.eventSink
                // started is set before emit, so if the call suspends, the resumption takes the
                // early return above instead of building and emitting a second event.
                if (sink != null) { started = true; if (sink.emit(event, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED }; return Unit
            }
            2 -> {
                if (started) {
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val sink = owner.eventSink
                // The raw flow is emitted rather than a wrapper object.
                if (sink != null) { started = true; if (sink.emit(source, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED }; return Unit
            }
            1 -> {
                if (started) {
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                val event = EventWrapper(source)
                val sink = owner.eventSink
                if (sink != null) { started = true; if (sink.emit(event, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED }; return Unit
            }
            else -> {
                if (started) {
                    result.getOrThrow()
                    return Unit
                }
                result.getOrThrow()
                // The SourceEventWrapper path is reached for variant 3.
                val event = SourceEventWrapper(source)
                val sink = owner.eventSink
                if (sink != null) { started = true; if (sink.emit(event, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED }; return Unit
            }
        }
    }
}
