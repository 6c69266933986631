/** Stand-in for Compose UI's PointerInputEventHandler, called in the form SuspendLambdaTask uses: the scope and the continuation. */
package androidx.compose.ui.input.pointer

import kotlin.coroutines.Continuation

fun interface PointerInputEventHandler {
    fun invoke(scope: Any?, completion: Continuation<Any?>): Any?
}
