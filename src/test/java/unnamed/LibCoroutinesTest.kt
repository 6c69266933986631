/*
 * Drives coroutine classes directly under Robolectric, with small hand-built targets, sinks and
 * flows. Most are built from a target, an optional continuation and a kind number, then cast to a
 * suspend block and launched, or invoked with a continuation. Progress is driven by settle()'s
 * yields, a BroadcastFrameClock and channels, and each test checks what was emitted, disposed,
 * published or returned.
 */
package unnamed

import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Under Robolectric: kotlinx-coroutines probes android.os.Build, which must not load outside the sandbox. */
@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class LibCoroutinesTest {

    /**
     * Casts the coroutine object to a suspend receiver lambda so that launch accepts it.
     */
    private fun CoroutineScope.start(block: Any) = launch(block = block as suspend CoroutineScope.() -> Unit)

    /**
     * Five yields give coroutines launched on runBlocking's single thread turns to reach their
     * next suspension.
     */
    private suspend fun settle() = repeat(5) { yield() }

    @Test
    fun suspendLambdaTaskWorkerLoopDisposesAfterAFrameOnEachSignal() = runBlocking {
        // Passed into the launch context, so frame awaits inside the task resume only on
        // sendFrame.
        val clock = BroadcastFrameClock()
        val target = WorkerTarget()
        val signals = SignalFlow()
        var disposed = 0
        target.flow = signals
        target.disposable = DisposableNode { disposed++ }
        val job = launch(clock) { (SuspendLambdaTask(target, null, 0) as suspend CoroutineScope.() -> Unit)(this) }
        settle()
        // A frame before any signal disposes nothing. Only signal, then frame, disposes once, and
        // the loop stays active until it is cancelled.
        clock.sendFrame(1L)
        settle()
        assertEquals("no frame is awaited before the first signal", 0, disposed)
        signals.signal()
        settle()
        clock.sendFrame(2L)
        settle()
        assertEquals(1, disposed)
        assertTrue("the loop runs until cancelled", job.isActive)
        job.cancel()
    }

    @Test
    fun suspendLambdaTaskRunsThePointerHandlerAndResumesToUnit() = runBlocking {
        val gate = Channel<Unit>()
        var scopeSeen: Any? = null
        // The handler records the scope it gets and suspends on gate. The job cannot complete
        // until send, which shows that kind 1 waits for the handler.
        val target = PointerTarget(PointerInputEventHandler { scope, completion ->
            scopeSeen = scope
            (suspend { gate.receive() }).startCoroutineUninterceptedOrReturn(completion)
        })
        val job = start(SuspendLambdaTask(target, null, 1))
        settle()
        assertSame(target, scopeSeen)
        assertFalse(job.isCompleted)
        gate.send(Unit)
        job.join()
        // Kind 0 applied to a pointer target fails on invoke with ClassCastException.
        val mismatched = SuspendLambdaTask(target, null, 0)
        try {
            mismatched.invoke(this, null)
            fail()
        } catch (expected: ClassCastException) {
        }
    }

    @Test
    fun invokeTargetCoroutineEmitsWrappedOrPlainSourceOnce() = runBlocking {
        val source = object : Flow<Any?> {
            override suspend fun collect(collector: FlowCollector<Any?>) {}
        }
        val sink = EventSink()
        val owner = InvokeOwner(sink)
        // Kinds 0 to 4 each send one event. Kinds 0 and 1 send EventWrapper, kind 2 sends the
        // plain source, and kinds 3 and 4 send SourceEventWrapper, received here in launch order.
        val jobs = (0..4).map { start(InvokeTargetCoroutine(owner, source, kotlin.coroutines.Continuation(coroutineContext) {}, it.toByte())) }
        val received = List(5) { sink.events.receive() }
        assertEquals(listOf(EventWrapper(source), EventWrapper(source), source, SourceEventWrapper(source), SourceEventWrapper(source)), received)
        jobs.forEach { it.join() }
        assertTrue(sink.events.isEmpty)
        // With a null sink, invoke returns Unit at once.
        val done = InvokeTargetCoroutine(InvokeOwner(null), source, kotlin.coroutines.Continuation(coroutineContext) {}, 0)
        assertEquals(Unit, done.invoke(this, kotlin.coroutines.Continuation(coroutineContext) {}))
    }

    @Test
    fun pendingReportCoroutineReportsFailuresAndPublishesOnce() = runBlocking {
        val published = mutableListOf<Any?>()
        // Pending with code 7 and "busy" sends one report covering 7..7, resets the state to None
        // and publishes one ReportException carrying the same code and text.
        val failing = ReportController("billing", ReportPublisher { published.add(it) }, ReportState.Pending(ReportResult(7, "busy")))
        val done = kotlin.coroutines.Continuation<Any?>(coroutineContext) {}
        assertEquals(Unit, PendingReportCoroutine(failing, true, done).invoke(this, done as kotlin.coroutines.Continuation<Unit?>))
        assertEquals(Report("busy", 7..7), failing.channel.reports.tryReceive().getOrNull())
        assertSame(ReportState.None, failing.state)
        assertEquals(ErrorInfo(7, "busy"), (published.single() as ReportException).info)

        // An unsupported source and an OK result each publish nothing more, so the count stays 1,
        // and the unsupported one sends no report.
        val unsupported = ReportController(UnsupportedSource(), ReportPublisher { published.add(it) }, ReportState.Pending(ReportResult(7, "x")))
        PendingReportCoroutine(unsupported, true, done).invoke(this, done as kotlin.coroutines.Continuation<Unit?>)
        val success = ReportController("billing", ReportPublisher { published.add(it) }, ReportState.Pending(ReportResult(ResultCodes.OK, "x")))
        PendingReportCoroutine(success, true, done).invoke(this, done as kotlin.coroutines.Continuation<Unit?>)
        assertEquals(1, published.size)
        assertTrue(unsupported.channel.reports.isEmpty)
    }

    /**
     * Emits the values in order and throws "boom" on reaching index failAfter, before emitting it.
     * With -1 it never throws.
     */
    private fun upstream(vararg values: Any?, failAfter: Int = -1): Flow<Any?> = object : CatchingSource, UpstreamSource {
        override suspend fun collect(collector: FlowCollector<Any?>) {
            values.forEachIndexed { i, v ->
                if (i == failAfter) throw IllegalStateException("boom")
                collector.emit(v)
            }
        }
    }

    private suspend fun Flow<Any?>.values(): List<Any?> = mutableListOf<Any?>().also { out -> collect { out.add(it) } }

    @Test
    fun retryFlowRetriesWhileAllowedReducesAndMaps() = runBlocking {
        var attempts = mutableListOf<Long>()
        // Kind 0 retries. The predicate sees attempts 0, 1 and 2, and returning false at 2 lets
        // "boom" propagate after two retries.
        val retried = RetryFlow(upstream(1, 2, failAfter = 1), RetryPredicate { _, _, attempt -> attempts.add(attempt); attempt < 2 }, 0)
        try {
            retried.values()
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("boom", e.message)
        }
        assertEquals(listOf(0L, 1L, 2L), attempts)
        // Kind 1 keeps a running total from the first value: 1, 1+2=3, 3+3=6.
        assertEquals(listOf(1, 3, 6), RetryFlow(upstream(1, 2, 3), StepFunction { acc, v -> acc as Int + v as Int }, 1).values())
        val double = object : MapOperation {
            override fun invoke(p1: Any?, p2: Any?): Any? = (p1 as Int) * 2
        }
        // Kind 2 maps each value: 1 becomes 2 and 2 becomes 4.
        assertEquals(listOf(2, 4), RetryFlow(upstream(1, 2), double, 2).values())
    }

    @Test
    fun delayedAssignerNotifiesThenFillsItsSlot() = runBlocking {
        Timing.delayMillis = 10
        val observer = Observer(null, null, 0)
        val slots = EventSlots()
        val event = Event("tap")
        // With false, the observer gets the event first, and it then lands in secondaryEvent while
        // primaryEvent stays null.
        DelayedAssigner(observer, event, false, slots).run()
        assertEquals(listOf(event), observer.events)
        assertNull(slots.primaryEvent)
        assertSame(event, slots.secondaryEvent)
    }

    @Test
    fun continuationWrapperResumesTheCoordinatorWithTheReceivedValue() = runBlocking {
        val coordinator = Coordinator()
        val collector = FlowCollector<Any?> { }
        // Runs on Dispatchers.Default so that the coordinator is resumed from outside this
        // runBlocking thread.
        val result = async(Dispatchers.Default) {
            suspendExecute(coordinator, collector)
        }
        yield()
        coordinator.values.send("value")
        assertEquals("value", result.await())
    }

    private suspend fun suspendExecute(coordinator: Coordinator, collector: FlowCollector<Any?>): Any? =
        kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn { coordinator.execute(collector, it) }

    @Test
    fun resolvedNodeIsDoneWhenANodeAlongTheChainIsDone() {
        val doneNode = object : QueueNode(false) {
            override fun isDone() = true
            override fun isShared() = false
        }
        val pendingNode = object : QueueNode(false) {
            override fun isDone() = false
            override fun isShared() = false
        }
        pendingNode.next = LinkedSlot(doneNode)
        // A pending node whose next slot leads to a done node makes ResolvedNode done. Cutting
        // that link makes it not done, and a null slot gives isDone false.
        assertTrue(ResolvedNode(Waiter(Thread.currentThread(), LinkedSlot(pendingNode))).done)
        pendingNode.next = null
        assertFalse(ResolvedNode(Waiter(Thread.currentThread(), LinkedSlot(pendingNode))).done)
        assertFalse(ResolvedNode(Waiter(Thread.currentThread(), null)).isDone)
    }
}
