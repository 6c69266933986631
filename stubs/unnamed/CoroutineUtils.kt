/** Stand-in for kotlinx-coroutines' withTimeoutOrNull and Compose's frame-clock lookup under a renamed class; hands on to kotlinx-coroutines and compose-runtime. */
package unnamed

import androidx.compose.runtime.MonotonicFrameClock
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

@Suppress("UNCHECKED_CAST")
object CoroutineUtils {

    /** The context's frame clock; a context without one cannot wait for frames. */
    @JvmStatic
    fun frameClock(context: CoroutineContext): MonotonicFrameClock =
        context[MonotonicFrameClock] ?: throw IllegalStateException(
            "A MonotonicFrameClock is not available in this CoroutineContext. Callers should supply an appropriate MonotonicFrameClock using withContext.")

    @JvmStatic
    fun withTimeoutOrNull(timeMillis: Long, block: Any, completion: Continuation<Any?>): Any? =
        suspend { kotlinx.coroutines.withTimeoutOrNull(timeMillis, block as suspend CoroutineScope.() -> Any?) }
            .startCoroutineUninterceptedOrReturn(completion)
}

/** withFrameNanos(onFrame) called with an explicit continuation. */
@Suppress("UNCHECKED_CAST")
fun MonotonicFrameClock.withFrame(onFrame: Any, completion: Continuation<Any?>): Any? =
    suspend { withFrameNanos(onFrame as (Long) -> Any?) }.startCoroutineUninterceptedOrReturn(completion)

/** A frame callback that only waits for the frame; kind tells its call site. */
class FrameLambda(@JvmField val kind: Int) : (Long) -> Any? {
    override fun invoke(frameTimeNanos: Long): Any? = Unit
}

/** A frame callback handing the frame time on to another. */
class FrameLambdaWrapper(@JvmField val inner: (Long) -> Any?, @JvmField val kind: Int) : (Long) -> Any? {
    override fun invoke(frameTimeNanos: Long): Any? = inner(frameTimeNanos)
}
