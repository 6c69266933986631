/** Stand-ins for the coroutine-side library internals (pointer-input and worker targets, event sinks, flow operators, result reports, animation, text cut) that the suspend bodies in SuspendLambdaTask, InvokeTargetCoroutine, PendingReportCoroutine, RetryFlow, DelayedAssigner and WorkerSuspendTask call; run on kotlinx-coroutines. */
package unnamed

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** Runs a suspend block with an explicit continuation. */
@Suppress("UNCHECKED_CAST")
internal fun call(block: suspend () -> Any?, completion: Continuation<*>): Any? =
    block.startCoroutineUninterceptedOrReturn(completion as Continuation<Any?>)

// SuspendLambdaTask

/** A signal to wait for: await suspends until the next signal. */
class SignalFlow {
    private val signals = Channel<Unit>(Channel.CONFLATED)
    fun signal() { signals.trySend(Unit) }
    fun await(completion: Continuation<*>): Any? = call({ signals.receive() }, completion)
}

fun interface DisposableNode {
    fun dispose()
}

class WorkerTarget : TaskTarget() {
    @JvmField var flow: SignalFlow? = null
    @JvmField var disposable: Any? = null
}

class PointerTarget(@JvmField val handler: PointerInputEventHandler) : TaskTarget()

// InvokeTargetCoroutine

/** An event sink: emit suspends until the event is received. */
class EventSink(@JvmField val events: Channel<Any?> = Channel()) {
    fun emit(event: Any?, completion: Continuation<*>): Any? = call({ events.send(event) }, completion)
}

class InvokeOwner(@JvmField var eventSink: EventSink?)

data class EventWrapper(val source: Flow<Any?>)

data class SourceEventWrapper(val source: Flow<Any?>)

// PendingReportCoroutine

data class ReportResult(val code: Int, val payload: Any?)

open class UnsupportedSource

sealed class ReportState {
    object None : ReportState()
    data class Pending(val result: ReportResult) : ReportState()
}

data class Report(val payload: Any?, val codes: IntRange)

/** Sends reports without suspending: the channel buffers them. */
class ReportChannel(@JvmField val reports: Channel<Any?> = Channel(Channel.UNLIMITED)) {
    fun send(report: Any?) { reports.trySend(report) }
}

fun interface ReportPublisher {
    fun publish(error: Any?)
}

/** Holds the pending result report of a call. */
class ReportController(@JvmField val source: Any?, @JvmField val handler: Any?, state: ReportState) {
    @JvmField val channel = ReportChannel()
    var state: ReportState = state
        private set

    fun current(): ReportResult = (state as ReportState.Pending).result
    fun update(state: ReportState) { this.state = state }

    companion object {
        @JvmStatic fun build(payload: Any?, codes: IntRange): Report = Report(payload, codes)
    }
}

data class ErrorInfo(val code: Int, val payload: Any?)

class ReportException(@JvmField val info: ErrorInfo) : Exception("Result code " + info.code + ": " + info.payload)

object ResultCodes {
    const val OK = 0
    @JvmStatic fun isSuccess(code: Int): Boolean = code == OK
    @JvmStatic fun codeOf(code: Int): Int = code
    @JvmStatic fun rangeOf(first: Int, last: Int): IntRange = first..last
}

object ErrorMapper {
    @JvmStatic fun toErrorInfo(result: ReportResult): ErrorInfo = ErrorInfo(result.code, result.payload)
}

object ErrorConverter {
    @JvmStatic fun convert(info: ErrorInfo): Throwable = ReportException(info)
}

// RetryFlow

interface TransformParent

fun interface RetryPredicate : TransformParent {
    suspend fun shouldRetry(collector: FlowCollector<Any?>, cause: Throwable, attempt: Long): Boolean
}

fun interface StepFunction : TransformParent {
    suspend fun step(accumulator: Any?, value: Any?): Any?
}

/** A mapping operation: a suspend (value) -> result. */
interface MapOperation : BinaryFunction, TransformParent

interface CatchingSource : Flow<Any?>

interface UpstreamSource : Flow<Any?>

object SourceErrors {
    /** Collects the source into the collector; returns what the source threw, rethrowing the collector's own failures. */
    @JvmStatic
    suspend fun catchFailure(source: CatchingSource, collector: FlowCollector<Any?>): Throwable? {
        var downstream: Throwable? = null
        try {
            source.collect { value ->
                try {
                    collector.emit(value)
                } catch (e: Throwable) {
                    downstream = e
                    throw e
                }
            }
        } catch (e: Throwable) {
            if (e === downstream) throw e
            return e
        }
        return null
    }
}

/** Emits the running reduction: the first value as it is, then step(accumulator, value). */
class StepCollector(@JvmField val holder: Any?, private val downstream: FlowCollector<Any?>, private val operation: StepFunction) : FlowCollector<Any?> {
    private var accumulator: Any? = EMPTY
    override suspend fun emit(value: Any?) {
        accumulator = if (accumulator === EMPTY) value else operation.step(accumulator, value)
        downstream.emit(accumulator)
    }

    private companion object {
        val EMPTY = Any()
    }
}

/** Emits each value mapped by the suspend function. */
@Suppress("UNCHECKED_CAST")
class FunctionCollector(private val downstream: FlowCollector<Any?>, private val operation: BinaryFunction) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((operation as suspend (Any?) -> Any?).invoke(value))
    }
}

// DelayedAssigner

object Timing {
    @JvmField var delayMillis: Long = 300L
}

class Event(@JvmField val name: String)

class EventSlots {
    @JvmField var primaryEvent: Event? = null
    @JvmField var secondaryEvent: Event? = null
}
