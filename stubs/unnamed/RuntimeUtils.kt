/** Stand-in for Kotlin runtime and coroutine helpers (Result checks, TextRange, Channel, effects) under a renamed class; hands on to kotlin-stdlib and kotlinx-coroutines. */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST")
object RuntimeUtils {

    /** A failed result as a state machine sees it. */
    class Failure(@JvmField val exception: Throwable)

    @JvmStatic
    fun raw(result: Result<Any?>): Any? = result.fold({ it }, { Failure(it) })

    @JvmStatic
    fun throwOnFailure(result: Any?) {
        if (result is Failure) throw result.exception
    }

    /** A text range packed as start in the high and end in the low 32 bits. */
    @JvmStatic
    fun textRange(start: Int, end: Int): Long = (start.toLong() shl 32) or (end.toLong() and 0xffffffffL)

    /** Channel(capacity) with a default mask: bit 1 the overflow policy, bit 2 the undelivered handler. */
    @JvmStatic
    fun createChannel(capacity: Int, mask: Int, onUndelivered: Any?): Any =
        Channel<Any?>(capacity, onUndeliveredElement = if (mask and 4 != 0) null else onUndelivered as ((Any?) -> Unit)?)

    /** Runs the effect once the composition is applied: a recording composer applies at once. */
    @JvmStatic
    fun sideEffect(effect: Any, composer: Any?) {
        (effect as () -> Any?).invoke()
    }

    /** Launches the effect in the composer's scope, or on the default dispatcher. */
    @JvmStatic
    fun launchedEffect(block: Any, composer: Any?, key: Any?) {
        val scope = composer as? CoroutineScope ?: CoroutineScope(Dispatchers.Default)
        scope.launch(block = block as suspend CoroutineScope.() -> Unit)
    }
}
