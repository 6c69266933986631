/*
 * Coroutine tests for WorkerSuspendTask and CoroutineWorkerTask, whose integer kind decides what
 * the task does with the object it is given. Every test runs inside runBlocking, so launched and
 * async coroutines share one thread and only move forward when the test suspends. settle yields a
 * few times so they can reach their next suspension. Tasks are invoked through run, which treats
 * the two-argument function as a suspend block on the current scope. The collector and frame-loop
 * tests start tasks that never finish on their own and cancel them at the end.
 */
package unnamed

import android.content.ClipboardManager
import android.content.Context
import android.text.TextPaint
import androidx.compose.runtime.BroadcastFrameClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.impl.workers.ConstraintTrackingWorker
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@Suppress("UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class LibWorkTest {

    /**
     * The Robolectric application is the context for workers and the clipboard service.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * A worker whose doWork suspends once and then succeeds; used wherever a real worker is
     * needed.
     */
    private fun worker(): CoroutineWorker = object : CoroutineWorker(context, WorkerParameters(UUID.randomUUID())) {
        override suspend fun doWork(): Result {
            yield()
            return Result.success()
        }
    }

    /**
     * Casts the task to a suspend lambda with a CoroutineScope receiver and calls it on this
     * scope, so the task's result or exception comes back directly.
     */
    private suspend fun CoroutineScope.run(task: Function2<Any?, Any?, Any?>): Any? = (task as suspend CoroutineScope.() -> Any?)(this)

    /**
     * Five yields give coroutines launched on this thread turns to run until they suspend again.
     */
    private suspend fun settle() = repeat(5) { yield() }

    @Test
    fun coroutineWorkerTaskRunsDoWorkAndKindZeroIsNotImplemented() = runBlocking {
        // Kind 1 runs the worker's doWork and returns its Result, whose text is "success".
        assertEquals("success", run(CoroutineWorkerTask(worker(), null, 1)).toString())
        try {
            // Kind 0 throws IllegalStateException as soon as it is invoked.
            CoroutineWorkerTask(worker(), null, 0).invoke(this, null)
            fail()
        } catch (e: IllegalStateException) {
            assertEquals("Not implemented", e.message)
        }
    }

    @Test
    fun workerSuspendTaskPassesValuesThroughForKindsZeroSevenAndEight() = runBlocking {
        val tracking = ConstraintTrackingWorker(context, WorkerParameters(UUID.randomUUID()), worker())
        // Kind 0 returns success for a tracking worker built around the test worker.
        assertEquals("success", run(WorkerSuspendTask(tracking, null, 0)).toString())
        val signals = SignalChannel()
        // Kind 7 suspends until a value is sent on the owner's channel, then returns that value.
        val received = async { run(WorkerSuspendTask(ChannelOwner(signals), null, 7)) }
        signals.channel.send("signal")
        assertEquals("signal", received.await())
        val deferred = CompletableDeferred<Any?>()
        // Kind 8 suspends until the deferred completes, then returns its value, 5.
        val awaited = async { run(WorkerSuspendTask(DeferredValue(deferred), null, 8)) }
        deferred.complete(5)
        assertEquals(5, awaited.await())
    }

    @Test
    fun workerSuspendTaskSingleCallKindsReturnUnitOnceDone() = runBlocking {
        val switcher = ModeSwitcher()
        // Kind 2 sets the switcher's mode to Running and returns Unit.
        assertSame(Unit, run(WorkerSuspendTask(switcher, null, 2)))
        assertEquals(RunMode.Running, switcher.mode)
        val updates = Channel<Any?>(Channel.UNLIMITED)
        val source = UpdateSource(updates)
        updates.send(1)
        updates.send(2)
        updates.close()
        // Kind 3 applies each update in the order sent and ends once the closed channel is
        // drained.
        run(WorkerSuspendTask(source, null, 3))
        assertEquals(listOf<Any?>(1, 2), source.applied)
        val ran = mutableListOf<Int>()
        // Kinds 4, 9 and 11 each run their block to completion. Kind 99 runs the SyncTask's block
        // and returns Unit, so ran lists all four in call order.
        run(WorkerSuspendTask(PendingLoad { yield(); ran.add(4) }, null, 4))
        run(WorkerSuspendTask(ScopedJob { yield(); ran.add(9) }, null, 9))
        run(WorkerSuspendTask(PendingWork { yield(); ran.add(11) }, null, 11))
        assertSame(Unit, run(WorkerSuspendTask(SyncTask { yield(); ran.add(13) }, null, 99)))
        assertEquals(listOf(4, 9, 11, 13), ran)
        val animated = AnimatedValue(100f)
        // Kind 5 moves the animated value from 100 to 0.
        run(WorkerSuspendTask(AnimatedNode(animated), null, 5))
        assertEquals(0f, animated.value, 0f)
    }

    @Test
    fun workerSuspendTaskCollectorsFollowTheStateUntilCancelled() = runBlocking {
        val state = MutableStateFlow<Any?>("a")
        val observer = FlowObserver(StateSource(state))
        val watcher = StateWatcher(StateSource(state))
        // Kind 1 records (previous, new) pairs, starting from null, and kind 12 records each
        // value. Neither returns while the state flow lives, so both are cancelled at the end.
        val observing = launch { run(WorkerSuspendTask(observer, null, 1)) }
        val watching = launch { run(WorkerSuspendTask(watcher, null, 12)) }
        settle()
        state.value = "b"
        settle()
        assertEquals(listOf<Pair<Any?, Any?>>(null to "a", "a" to "b"), observer.changes)
        assertEquals(listOf<Any?>("a", "b"), watcher.seen)
        assertFalse(observing.isCompleted)
        observing.cancel()
        watching.cancel()
    }

    @Test
    fun workerSuspendTaskKindSixWaitsAFrameEachTurnWhileActive() = runBlocking {
        val clock = BroadcastFrameClock()
        // The frame clock is the launch context, so any frame wait inside the task is registered
        // with it.
        val looping = launch(clock) { run(WorkerSuspendTask(2, null)) }
        settle()
        // hasAwaiters shows that the loop is parked on a frame.
        assertTrue(clock.hasAwaiters)
        clock.sendFrame(1L)
        settle()
        assertTrue("the next turn waits again", clock.hasAwaiters)
        looping.cancel()
        looping.join()
        // Once the job is cancelled and joined, the pending frame wait is gone.
        assertFalse(clock.hasAwaiters)
    }

    @Test
    fun cutRemovesTheSelectionAndPutsItOnTheClipboard() = runBlocking {
        // Robolectric's clipboard service; the cut text is read back from its primary clip.
        val clipboard = context.getSystemService(ClipboardManager::class.java)!!
        var changed: TextFieldValue? = null
        val manager = SelectionManager(TextFieldValue(StyledText("hello world"), RuntimeUtils.textRange(6, 11)), true, null,
            AndroidClipboard(clipboard)) { changed = it }
        // Kind 10 cuts the selection: "world" is removed and the cursor collapses to 6. The text
        // goes to the clipboard, the handles hide and the undo state is forced to take a snapshot.
        assertSame(Unit, run(WorkerSuspendTask(manager, null, 10)))
        assertEquals("hello ", changed!!.annotated.text)
        assertEquals(RuntimeUtils.textRange(6, 6), changed!!.selection)
        assertEquals("world", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(HandleState.None, manager.handleState)
        assertTrue(manager.undoState.forceSnapshot)

        changed = null
        val password = SelectionManager(TextFieldValue(StyledText("secret"), RuntimeUtils.textRange(0, 6)), true, PasswordTransformation(),
            AndroidClipboard(clipboard)) { changed = it }
        // With a PasswordTransformation the cut does nothing, and the change callback never runs.
        run(WorkerSuspendTask(password, null, 10))
        assertNull("a password field is not cut", changed)
    }

    @Test
    fun underlineStrikeStyleSetsBothFlagsOnEveryDraw() {
        val paint = TextPaint()
        paint.isStrikeThruText = true
        // The two flags switch underline on and strike-through off, replacing what the paint had
        // before.
        UnderlineStrikeStyle(true, false).updateDrawState(paint)
        assertTrue(paint.isUnderlineText)
        assertFalse(paint.isStrikeThruText)
    }
}
