/** Stand-in for kotlinx-coroutines' withContext and Compose's spring() under a renamed class; hands on to kotlinx-coroutines. */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
object CoroutineHelpers {

    /** withContext(context) { block() } called with an explicit continuation. */
    @JvmStatic
    fun withContext(context: CoroutineContext, block: Any, completion: Continuation<Any?>): Any? =
        suspend { kotlinx.coroutines.withContext(context, block as suspend CoroutineScope.() -> Any?) }
            .startCoroutineUninterceptedOrReturn(completion)

    /** spring(dampingRatio, stiffness, visibilityThreshold) with a default mask: bit 0 takes dampingRatio 1. */
    @JvmStatic
    fun spring(dampingRatio: Float, stiffness: Float, visibilityThreshold: Float, mask: Int): SpringSpec =
        SpringSpec(if (mask and 1 != 0) 1f else dampingRatio, stiffness, visibilityThreshold)
}

/** A spring animation's parameters. */
data class SpringSpec(val dampingRatio: Float, val stiffness: Float, val visibilityThreshold: Float)
