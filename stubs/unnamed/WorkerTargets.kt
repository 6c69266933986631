/** Stand-ins for the library internals WorkerSuspendTask's kinds work on (state collectors, mode switch, update consumer, loads, spring animation, frame loop, scoped blocks, text-field cut with the clipboard); run on kotlinx-coroutines. */
package unnamed

import android.content.ClipData
import android.content.ClipboardManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/** A suspend call in its JVM form: the continuation passed in, COROUTINE_SUSPENDED or the result returned. */
open class SuspendCall(private val block: suspend () -> Any?) {
    fun call(completion: Continuation<*>): Any? = call(block, completion)
}

class PendingLoad(block: suspend () -> Any?) : SuspendCall(block) {
    fun load(completion: Continuation<*>): Any? = call(completion)
}

class PendingWork(block: suspend () -> Any?) : SuspendCall(block) {
    fun perform(completion: Continuation<*>): Any? = call(completion)
}

class SyncTask(block: suspend () -> Any?) : SuspendCall(block) {
    fun execute(completion: Continuation<*>): Any? = call(completion)
}

class DeferredValue(@JvmField val deferred: Deferred<Any?>) {
    fun awaitValue(completion: Continuation<*>): Any? = call({ deferred.await() }, completion)
}

class ValueRef {
    @JvmField var value: Any? = null
}

/** Holds an observed state. */
class StateSource(@JvmField val state: StateFlow<Any?>)

/** Sees each change of the observed state: the previous value and the new one. */
open class FlowObserver(@JvmField val source: StateSource) {
    @JvmField val changes = mutableListOf<Pair<Any?, Any?>>()
    open fun onChange(previous: Any?, current: Any?) { changes.add(previous to current) }
}

/** Sees each value of the watched state. */
open class StateWatcher(@JvmField val source: StateSource) {
    @JvmField val seen = mutableListOf<Any?>()
    open fun onValue(value: Any?) { seen.add(value) }
}

/** Keeps the previous (first) and current (second) values and counts the updates. */
class RefCollector(
    @JvmField val first: ValueRef, @JvmField val second: ValueRef, @JvmField val updates: ValueRef,
    @JvmField val observer: FlowObserver, @JvmField val kind: Int
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        first.value = second.value
        second.value = value
        updates.value = ((updates.value as Int?) ?: 0) + 1
        observer.onChange(first.value, value)
    }
}

/** Hands on each new value; the ref keeps the last one. */
class RefListener(@JvmField val ref: ValueRef, @JvmField val watcher: StateWatcher, @JvmField val kind: Int) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        ref.value = value
        watcher.onValue(value)
    }
}

object SharedState {
    /** state.collect(collector): a state never completes, so this ends only by cancellation. */
    @JvmStatic
    fun collect(state: StateFlow<Any?>, collector: FlowCollector<Any?>, completion: Continuation<*>): Any? =
        call({ state.collect(collector) }, completion)
}

enum class RunMode {
    Idle, Running;

    companion object {
        @JvmField val preset = Running
    }
}

/** Switches its mode after letting other coroutines run. */
class ModeSwitcher {
    @JvmField var mode: RunMode = RunMode.Idle
    fun switchTo(mode: RunMode, completion: Continuation<*>): Any? = call({ yield(); this.mode = mode }, completion)
}

/** Updates to apply, in order, until the channel closes. */
class UpdateSource(@JvmField val updates: ReceiveChannel<Any?>) {
    @JvmField val applied = mutableListOf<Any?>()
}

object SuspendUtils {
    /** Applies every update the source receives; the cause, when given, ends the channel first. */
    @JvmStatic
    fun consume(source: UpdateSource, cause: Throwable?, completion: Continuation<*>): Any? =
        call({ for (update in source.updates) source.applied.add(update) }, completion)
}

/** An animated float value. */
class AnimatedValue(@JvmField var value: Float)

class AnimatedNode(@JvmField val animatable: Any?)

/** Told of each animated value. */
class AnimationCallback(@JvmField val kind: Int) : (Float) -> Unit {
    @JvmField val values = mutableListOf<Float>()
    override fun invoke(value: Float) { values.add(value) }
}

object Extensions {
    @JvmStatic
    fun isActive(context: CoroutineContext): Boolean = context[Job]?.isActive ?: true

    /** Moves the value to target by the spring's damping each frame (a frame is a yield) until within its threshold. */
    @JvmStatic
    fun animateTo(value: AnimatedValue, target: Float, spec: SpringSpec, callback: AnimationCallback, completion: Continuation<*>): Any? =
        call({
            val step = (spec.stiffness / 1000f).coerceIn(0.01f, 1f) / spec.dampingRatio.coerceAtLeast(1f)
            while (Math.abs(value.value - target) > spec.visibilityThreshold) {
                yield()
                value.value += (target - value.value) * step
                callback(value.value)
            }
            value.value = target
            callback(target)
        }, completion)
}

class SignalChannel(@JvmField val channel: Channel<Any?> = Channel(Channel.UNLIMITED))

class ChannelOwner(@JvmField val channel: Any?)

/** A job whose body runs as a child of the scope. */
class ScopedJob(@JvmField val body: suspend () -> Unit)

/** Receives the first signal in the scope. */
class ScopeBlock(@JvmField val channel: SignalChannel, completion: Any?, @JvmField val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = channel.channel.receive()
}

/** Launches the job's body in the scope, which waits for it. */
class ScopedJobBlock(@JvmField val job: ScopedJob, completion: Any?, @JvmField val kind: Int) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = scope.launch { job.body() }
}

object ScopeHelpers {
    @JvmStatic
    fun coroutineScope(block: suspend (CoroutineScope) -> Any?, completion: Continuation<*>): Any? =
        call({ kotlinx.coroutines.coroutineScope { block(this) } }, completion)
}

// the cut in kind 10

/** A text field's text and selection (packed start and end). */
class TextFieldValue(@JvmField val annotated: StyledText, @JvmField val selection: Long)

object TextRanges {
    @JvmStatic fun start(range: Long): Int = (range shr 32).toInt()
    @JvmStatic fun end(range: Long): Int = range.toInt()
    @JvmStatic fun isCollapsed(range: Long): Boolean = start(range) == end(range)
    @JvmStatic fun min(range: Long): Int = Math.min(start(range), end(range))
    @JvmStatic fun max(range: Long): Int = Math.max(start(range), end(range))
}

object TextValues {
    @JvmStatic
    fun selectedText(value: TextFieldValue): StyledText =
        StyledText(value.annotated.text.substring(TextRanges.min(value.selection), TextRanges.max(value.selection)))

    @JvmStatic
    fun textBeforeSelection(value: TextFieldValue, maxChars: Int): StyledText {
        val end = TextRanges.min(value.selection)
        return StyledText(value.annotated.text.substring(Math.max(0, end - maxChars), end))
    }

    @JvmStatic
    fun textAfterSelection(value: TextFieldValue, maxChars: Int): StyledText {
        val start = TextRanges.max(value.selection)
        val text = value.annotated.text
        return StyledText(text.substring(start, Math.min(text.length, start + maxChars)))
    }
}

class StyledTextBuilder(start: StyledText) {
    private val text = StringBuilder(start.text)
    fun append(more: StyledText) { text.append(more.text) }
    fun build(): StyledText = StyledText(text.toString())
}

class PasswordTransformation

enum class HandleState { None, Selection, Cursor }

class UndoState {
    @JvmField var forceSnapshot = false
}

class ClipEntry(@JvmField val clipData: ClipData)

object ClipHelpers {
    @JvmStatic
    fun toClipEntry(text: StyledText): ClipEntry = ClipEntry(ClipData.newPlainText("plain text", text.text))
}

/** The platform clipboard. */
class AndroidClipboard(@JvmField val manager: ClipboardManager) {
    fun setClip(entry: ClipEntry) { manager.setPrimaryClip(entry.clipData) }
}

/** A text field's selection manager: its value, editability, transformation, handles, undo and clipboard. */
class SelectionManager(
    private var current: TextFieldValue, private val editable: Boolean, @JvmField val transformation: Any?,
    @JvmField val clipboard: Any?, @JvmField val onValueChange: (TextFieldValue) -> Unit
) {
    @JvmField val undoState = UndoState()
    @JvmField var handleState = HandleState.Selection

    fun value(): TextFieldValue = current
    fun isEditable(): Boolean = editable
    fun setHandleState(state: HandleState) { handleState = state }

    companion object {
        @JvmStatic fun createValue(text: StyledText, selection: Long): TextFieldValue = TextFieldValue(text, selection)
    }
}
