/*
 * A Flow whose collect behaviour is chosen by the mode byte. Mode 0 re-collects the source while a
 * retry predicate agrees, mode 1 collects upstream through a StepCollector that shares a Ref
 * holder, and any other value wraps the collector with a binary function. Source and operation are
 * cast to the type each mode needs.
 */
package unnamed

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RetryFlow(
    private val source: Flow<Any?>,
    private val operation: TransformParent,
    private val mode: Byte
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (mode.toInt()) {
            0 -> {
                // Re-collect the source while the predicate allows another attempt
                var attempt = 0L
                var cause: Throwable? = SourceErrors.catchFailure(source as CatchingSource, collector)
                while (cause != null) {
                    // attempt is 0 for the first failure and rises by one per retry; a null cause
                    // from catchFailure ends the loop normally.
                    if ((operation as RetryPredicate).shouldRetry(collector, cause, attempt)) {
                        attempt++
                        cause = SourceErrors.catchFailure(source as CatchingSource, collector)
                    } else {
                        throw cause
                    }
                }
            }

            1 -> {
                val holder = Ref.ObjectRef<Any?>()
                val stepCollector = StepCollector(holder, collector, operation as StepFunction)
                (source as UpstreamSource).collect(stepCollector)
            }

            else -> {
                source.collect(FunctionCollector(collector, operation as BinaryFunction))
            }
        }
    }
}
