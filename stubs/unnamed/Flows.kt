/** Stand-in for kotlinx-coroutines' Flow and FlowCollector under renamed names. */
package unnamed

fun interface CallerFrame {
    suspend fun emit(value: Any?)
}

interface Source {
    suspend fun collect(collector: CallerFrame)
}
