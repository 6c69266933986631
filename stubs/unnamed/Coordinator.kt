/** Stand-in for a suspend function's owner in its JVM form (execute with an explicit continuation), the state machine ContinuationWrapper resumes; runs on kotlinx-coroutines. */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

/** execute receives the next value for the collector: state 0 starts the receive, state 1 returns what it resumed with. */
class Coordinator(@JvmField val values: Channel<Any?> = Channel(Channel.UNLIMITED)) {

    @Suppress("UNCHECKED_CAST")
    fun execute(collector: FlowCollector<Any?>?, completion: Continuation<*>): Any? {
        val wrapper = if (completion is ContinuationWrapper && completion.state and Int.MIN_VALUE != 0) {
            completion.state -= Int.MIN_VALUE
            completion
        } else {
            ContinuationWrapper(this, completion as Continuation<Any?>)
        }
        return when (wrapper.state) {
            0 -> {
                wrapper.collector = collector
                wrapper.state = 1
                call({ values.receive() }, wrapper)
            }
            // the raw resume result: a failure is thrown
            1 -> Result<Any?>(wrapper.result).getOrThrow()
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
