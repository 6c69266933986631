/*
 * A single suspend-lambda class with fourteen bodies, chosen by kind. Kinds 0 to 12 each have
 * their own branch, and any other kind runs the SyncTask body. create rebuilds a task for a new
 * completion, casting target to the type that kind expects. Most bodies share one shape. On first
 * entry they rethrow any failure, set started, and make one suspending call on target with this as
 * the continuation, passing COROUTINE_SUSPENDED through. On resume they rethrow any failure and
 * return Unit, or the resumed value for kinds 0, 7 and 8. Kind 6 loops over frames instead, and
 * kind 10 does not suspend.
 */
package unnamed

import androidx.work.impl.workers.ConstraintTrackingWorker
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
class WorkerSuspendTask : CoroutineLambda, Function2<Any?, Any?, Any?> {

    /**
     * Tells a resume apart from the first entry. It is set before each suspending call. Kind 10
     * sets it only when text goes to the clipboard, and kind 6 sets it again on every loop turn.
     */
    @JvmField
    var started: Boolean = false

    /**
     * Selects the body in both create and invokeSuspend, so the two when-blocks must stay in step.
     */
    @JvmField
    val kind: Byte

    /**
     * Mutable because kind 6 is built without a target and gets the scope assigned after
     * construction. Kind 6 also writes the scope back on each loop turn.
     */
    @JvmField
    var target: Any?

    constructor(target: Any?, completion: Continuation<Any?>?, kind: Byte) : super(2, completion) {
        this.kind = kind
        this.target = target
    }

    /**
     * Used only for kind 6: the target stays null until create assigns the scope passed to the
     * lambda.
     */
    constructor(arity: Int, completion: Continuation<Any?>?) : super(arity, completion) {
        this.kind = 6
        this.target = null
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        val completion = p2 as Continuation<Any?>?
        return (this.create(completion, scope) as WorkerSuspendTask).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        // The cast to the expected type happens here. A target of the wrong type therefore fails
        // when the task is created, not when it runs. Any kind above 12 is rebuilt as 13.
        return when (this.kind.toInt()) {
            0 -> WorkerSuspendTask(this.target as ConstraintTrackingWorker, completion, 0)
            1 -> WorkerSuspendTask(this.target as FlowObserver, completion, 1)
            2 -> WorkerSuspendTask(this.target as ModeSwitcher, completion, 2)
            3 -> WorkerSuspendTask(this.target as UpdateSource, completion, 3)
            4 -> WorkerSuspendTask(this.target as PendingLoad, completion, 4)
            5 -> WorkerSuspendTask(this.target as AnimatedNode, completion, 5)
            6 -> {
                // the scope handed to the lambda becomes its target
                val task = WorkerSuspendTask(2, completion)
                task.target = value
                task
            }
            7 -> WorkerSuspendTask(this.target as ChannelOwner, completion, 7)
            8 -> WorkerSuspendTask(this.target as DeferredValue, completion, 8)
            9 -> WorkerSuspendTask(this.target as ScopedJob, completion, 9)
            10 -> WorkerSuspendTask(this.target as SelectionManager, completion, 10)
            11 -> WorkerSuspendTask(this.target as PendingWork, completion, 11)
            12 -> WorkerSuspendTask(this.target as StateWatcher, completion, 12)
            else -> WorkerSuspendTask(this.target as SyncTask, completion, 13)
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        when (this.kind.toInt()) {
            0 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return result
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val trackingWorker = this.target as ConstraintTrackingWorker
                    this.started = true
                    // The value from runDelegate is returned as is, and a later resume returns
                    // whatever result it delivers.
                    val resultValue = trackingWorker.runDelegate(this)
                    return if (resultValue === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else resultValue
                }
            }
            1 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    // The three refs and the observer are handed to a RefCollector, which collects
                    // the observer's source state.
                    val firstRef = ValueRef()
                    val secondRef = ValueRef()
                    val updates = ValueRef()
                    val observer = this.target as FlowObserver
                    val state = observer.source.state
                    val collector = RefCollector(firstRef, secondRef, updates, observer, 2)
                    this.started = true
                    SharedState.collect(state, collector, this)
                    // COROUTINE_SUSPENDED is returned whatever collect returns, so this body
                    // finishes only through a resume, which yields Unit.
                    return COROUTINE_SUSPENDED
                }
            }
            2 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val controller = this.target as ModeSwitcher
                    this.started = true
                    // Switches the controller to RunMode.preset. Its result is dropped in favour
                    // of Unit unless it suspended.
                    val switched = controller.switchTo(RunMode.preset, this)
                    return if (switched === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            3 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val policyUpdater = this.target as UpdateSource
                    this.started = true
                    // Passes null as the second argument. Only a suspension is passed through; any
                    // other result becomes Unit.
                    return if (SuspendUtils.consume(policyUpdater, null, this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            4 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val source = this.target as PendingLoad
                    this.started = true
                    return if (source.load(this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            5 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    // The node's animatable is cast to AnimatedValue and animated with a spring
                    // spec from CoroutineHelpers.spring and an AnimationCallback. The animation's
                    // result is discarded.
                    val animatable = (this.target as AnimatedNode).animatable as AnimatedValue
                    val start = 0.0f
                    val spec = CoroutineHelpers.spring(0.0f, 400.0f, 0.5f, 1)
                    this.started = true
                    return if (Extensions.animateTo(animatable, start, spec, AnimationCallback(20), this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            6 -> {
                // Both paths read the scope from target. The first entry gets it from create, and
                // a resume gets it from the copy saved on the previous turn.
                val scope: CoroutineScope
                if (this.started) {
                    scope = this.target as CoroutineScope
                    RuntimeUtils.throwOnFailure(result)
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    scope = this.target as CoroutineScope
                }
                // waits for a frame on every turn while the scope stays active
                while (Extensions.isActive(scope.coroutineContext)) {
                    val frameLambda = FrameLambda(25)
                    // Saved before each frame wait, because a resume re-enters from the top and
                    // needs the scope and the started flag. A frame that completes without
                    // suspending simply loops again. Unit is returned once the scope's context
                    // stops being active.
                    this.target = scope
                    this.started = true
                    val context = this.coroutineContext
                    if (CoroutineUtils.frameClock(context).withFrame(frameLambda, this) === COROUTINE_SUSPENDED) {
                        return COROUTINE_SUSPENDED
                    }
                }
                return Unit
            }
            7 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return result
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    // The owner's channel is cast to SignalChannel and run inside a coroutineScope
                    // block. Its value is passed through on both the direct and the resumed path.
                    val channel = (this.target as ChannelOwner).channel as SignalChannel
                    this.started = true
                    val resultValue = ScopeHelpers.coroutineScope(ScopeBlock(channel, null, 15), this)
                    return if (resultValue === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else resultValue
                }
            }
            8 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return result
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val deferred = this.target as DeferredValue
                    this.started = true
                    // The awaited value is returned unchanged, whether it arrives at once or later
                    // through a resume.
                    val resultValue = deferred.awaitValue(this)
                    return if (resultValue === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else resultValue
                }
            }
            9 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val job = this.target as ScopedJob
                    this.started = true
                    // The job runs inside a coroutineScope block, and Unit replaces the block's
                    // own result.
                    val resultValue = ScopeHelpers.coroutineScope(ScopedJobBlock(job, null, 0), this)
                    return if (resultValue === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            10 -> {
                val manager = this.target as SelectionManager
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    var selected: StyledText? = null
                    // cut: drop the selected text from the value and put it on the clipboard
                    if (!TextRanges.isCollapsed(manager.value().selection) && manager.isEditable() && manager.transformation !is PasswordTransformation) {
                        selected = TextValues.selectedText(manager.value())
                        val before = TextValues.textBeforeSelection(manager.value(), manager.value().annotated.text.length)
                        val after = TextValues.textAfterSelection(manager.value(), manager.value().annotated.text.length)
                        val builder = StyledTextBuilder(before)
                        builder.append(after)
                        val merged = builder.build()
                        val cursor = TextRanges.min(manager.value().selection)
                        val newValue = SelectionManager.createValue(merged, RuntimeUtils.textRange(cursor, cursor))
                        manager.onValueChange.invoke(newValue)
                        manager.setHandleState(HandleState.None)
                        manager.undoState.forceSnapshot = true
                    }
                    // The clipboard is written only when text was cut and a clipboard is present.
                    // setClip is not awaited, so this branch always returns Unit directly.
                    if (selected != null) {
                        val clipboard = manager.clipboard
                        if (clipboard != null) {
                            val entry = ClipHelpers.toClipEntry(selected)
                            this.started = true
                            (clipboard as AndroidClipboard).setClip(entry)
                        }
                    }
                    return Unit
                }
            }
            11 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    val work = this.target as PendingWork
                    this.started = true
                    // The result of perform is discarded unless it is COROUTINE_SUSPENDED.
                    return if (work.perform(this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
            12 -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    // Works like kind 1 but with a single ref and a RefListener. It always returns
                    // COROUTINE_SUSPENDED, so only a resume completes it, yielding Unit.
                    val ref = ValueRef()
                    val watcher = this.target as StateWatcher
                    val state = watcher.source.state
                    val listener = RefListener(ref, watcher, 5)
                    this.started = true
                    SharedState.collect(state, listener, this)
                    return COROUTINE_SUSPENDED
                }
            }
            else -> {
                if (this.started) {
                    RuntimeUtils.throwOnFailure(result)
                    return Unit
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    // Reached for every kind outside 0 to 12, matching the else branch in create
                    // that maps such kinds to 13.
                    val syncTask = this.target as SyncTask
                    this.started = true
                    return if (syncTask.execute(this) === COROUTINE_SUSPENDED) COROUTINE_SUSPENDED else Unit
                }
            }
        }
    }
}
