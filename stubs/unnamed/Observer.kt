/** Stand-in for Compose's bring-into-view launch lambda and event observer under a renamed class; runs on kotlinx-coroutines. */
package unnamed

import kotlin.coroutines.Continuation

/** Kind 3 asks the focusable node to bring itself into view; onEvent keeps the events it is told of. */
class Observer(@JvmField val target: Any?, completion: Continuation<Any?>?, @JvmField val kind: Byte) :
    CoroutineLambda(2, completion), BinaryFunction {

    @JvmField
    val events = mutableListOf<Any?>()

    fun onEvent(event: Any?) {
        events.add(event)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? =
        (create(p2 as Continuation<Any?>?, p1) as Observer).invokeSuspend(Unit)

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> = Observer(target, completion, kind)

    override fun invokeSuspend(result: Any?): Any? {
        RuntimeUtils.throwOnFailure(result)
        if (kind.toInt() == 3) (target as FocusableNode).bringIntoViewRequests++
        return Unit
    }
}
