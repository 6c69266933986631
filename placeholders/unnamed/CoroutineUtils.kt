/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
package unnamed

import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

@Suppress("UNCHECKED_CAST")
object CoroutineUtils {
    @JvmStatic
    fun withTimeoutOrNull(timeMs: Long, block: Any, continuation: CoroutineContinuation): Any? =
        (suspend { withTimeoutOrNull(timeMs, block as suspend CoroutineScope.() -> Any?) }).startCoroutineUninterceptedOrReturn(continuation)
}
