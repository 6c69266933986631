/** Stand-in for Compose's op-error trace context and kotlin's iterator { } builder under renamed names; hands on to kotlin-stdlib. */
package unnamed

/** The lines describing where an applied op failed. */
class OpContext(@JvmField val lines: List<String>)

/** Yields the failed op's trace lines. */
class TraceLinesLambda(@JvmField val exception: OpExecutionException, completion: Any?) {
    suspend fun SequenceScope<Any?>.yieldLines() {
        for (line in exception.context.lines) yield(line)
    }
}

class SequenceIterator(private val inner: Iterator<Any?>) : Iterator<Any?> by inner

object SequenceBuilder {
    @JvmStatic
    fun iteratorOf(block: TraceLinesLambda): SequenceIterator = SequenceIterator(iterator { with(block) { yieldLines() } })
}
