/** Stand-in for a suspend function's owner in its JVM form (execute with an explicit continuation), the state machine ContinuationWrapper resumes; runs on kotlinx-coroutines. */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.Channel

/** Hands a plain continuation on as a wo. */
class ContinuationAdapter(private val delegate: Continuation<Any?>) : wo {
    override val context: CoroutineContext get() = delegate.context
    override fun resumeWith(result: Result<Any?>) = delegate.resumeWith(result)
}

/** execute receives the next value for the frame: state 0 starts the receive, state 1 returns what it resumed with. */
class Coordinator(@JvmField val values: Channel<Any?> = Channel(Channel.UNLIMITED)) {

    @Suppress("UNCHECKED_CAST")
    fun execute(frame: CallerFrame?, completion: Continuation<*>): Any? {
        val wrapper = if (completion is ContinuationWrapper && completion.state and Int.MIN_VALUE != 0) {
            completion.state -= Int.MIN_VALUE
            completion
        } else {
            ContinuationWrapper(this, completion as? wo ?: ContinuationAdapter(completion as Continuation<Any?>))
        }
        return when (wrapper.state) {
            0 -> {
                wrapper.callerFrame = frame
                wrapper.state = 1
                call({ values.receive() }, wrapper)
            }
            1 -> xo.valueOf(wrapper.result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
