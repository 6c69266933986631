/*
 * Counts down to a deadline held in Compose state, updating the whole seconds left once per
 * second, and when the deadline has passed it clears a named preferences file and zeroes the
 * deadline, remaining seconds and attempt state. invoke builds a fresh instance through create and
 * runs invokeSuspend directly. Each delay resumes the same instance back into invokeSuspend, which
 * re-enters the loop and checks the deadline again. Both variant branches run the same body.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

// delay(Long) seen through its JVM form, so the continuation can be passed explicitly
private val delayFunction: suspend (Long) -> Unit = ::delay
/**
 * The cast lets delay be called with this coroutine as its continuation, so a COROUTINE_SUSPENDED
 * result means the delay resumes this object's invokeSuspend later.
 */
private val delayWithContinuation = delayFunction as (Long, Continuation<*>) -> Any?

internal class CooldownResetCoroutine(
    private val appContext: android.content.Context,
    private val deadline: MutableState<Long>,
    private val remainingSeconds: MutableState<Long>,
    private val attemptState: MutableState<String?>,
    completion: Continuation<Any?>,
    private val variant: Byte,
): SuspendLambda(2, completion), Function2<kotlinx.coroutines.CoroutineScope, Continuation<Unit?>, Any?> {
    // set once the coroutine has suspended on the delay
    private var started: Boolean = false

    // The caller's scope and continuation go through create, so each call runs a new instance
    // rather than this one.
    override operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, continuation: Continuation<Unit?>): Any? = when(this.variant.toInt()) {
        0 -> (create(scope, continuation) as CooldownResetCoroutine).invokeSuspend(Result.success(Unit))
        else -> (create(scope, continuation) as CooldownResetCoroutine).invokeSuspend(Result.success(Unit))
    }
    // Variant 0 is kept as 0 and any other value becomes 1; the captured states are shared with
    // the new instance, not copied.
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = when(this.variant.toInt()) {
        0 -> CooldownResetCoroutine(appContext, deadline, remainingSeconds, attemptState, completion as Continuation<Any?>, 0)
        else -> CooldownResetCoroutine(appContext, deadline, remainingSeconds, attemptState, completion as Continuation<Any?>, 1)
    } as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? {
        return when(this.variant.toInt()) {
            0 -> {
                val zero: kotlin.Long = 0L
                // On resume after a delay this rethrows a failure such as cancellation, which ends
                // the loop before any state is touched.
                result.getOrThrow()
                while (true) {
                    // A deadline at or before now ends the countdown, but the reset runs only for
                    // a positive deadline, so a zero deadline returns without clearing preferences
                    // or writing state; apply writes the cleared preferences asynchronously.
                    if (deadline.value <= System.currentTimeMillis()) { if (deadline.value > 0) { appContext.getSharedPreferences("starttm_code_attempts", android.content.Context.MODE_PRIVATE).edit().clear().apply(); deadline.value = zero; remainingSeconds.value = zero; attemptState.value = null }; return Unit }
                    // Adding 999 rounds up to whole seconds: 1500 ms left gives 2, 1000 gives 1,
                    // and 1 ms gives 1, so zero is shown only once the reset happens.
                    remainingSeconds.value = (deadline.value - System.currentTimeMillis() + 999) / 1000
                    started = true
                    // When the delay completes at once the loop continues without returning;
                    // otherwise the next tick arrives through invokeSuspend.
                    if (delayWithContinuation(1000L, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            }
            else -> {
                val zero: kotlin.Long = 0L
                result.getOrThrow()
                while (true) {
                    if (deadline.value <= System.currentTimeMillis()) { if (deadline.value > 0) { appContext.getSharedPreferences("starttm_code_attempts", android.content.Context.MODE_PRIVATE).edit().clear().apply(); deadline.value = zero; remainingSeconds.value = zero; attemptState.value = null }; return Unit }
                    remainingSeconds.value = (deadline.value - System.currentTimeMillis() + 999) / 1000
                    started = true
                    if (delayWithContinuation(1000L, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            }
        }
    }
}
