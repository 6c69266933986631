/** TEMPORARY PLACEHOLDER (compile-only) for a type another helper owns; deleted when their branch is merged. */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
object CoroutineHelpers {
    @JvmStatic
    fun withContext(context: CoroutineContext, block: Any, continuation: CoroutineContinuation): Any? =
        (suspend { withContext(context, block as suspend CoroutineScope.() -> Any?) }).startCoroutineUninterceptedOrReturn(continuation)
}
