/*
 * When the controller's current result has a non-success code and its source is not an
 * UnsupportedSource, maps that result to error info. If reportError is set, it also sends a report
 * built from the payload and a single-code range on the channel, then resets the state to None.
 * The info is then published, converted, to the handler if one is set. Success codes or an
 * UnsupportedSource finish without doing anything.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

internal class PendingReportCoroutine(
    private val controller: ReportController,
    private val reportError: kotlin.Boolean,
    completion: Continuation<Any?>
): SuspendLambda(2, completion), Function2<kotlinx.coroutines.CoroutineScope, Continuation<Unit?>, Any?> {
    // set once the handler has been called
    private var started: Boolean = false

    override operator fun invoke(scope: kotlinx.coroutines.CoroutineScope, continuation: Continuation<Unit?>): Any? = (create(scope, continuation) as PendingReportCoroutine).invokeSuspend(Result.success(Unit))
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> = PendingReportCoroutine(controller, reportError, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // True only when resumed after a suspension, so only a failure is rethrown and nothing is
        // published twice.
        if (started) {
            result.getOrThrow()
            return Unit
        }
        result.getOrThrow()
        var info: ErrorInfo? = null
        if (!ResultCodes.isSuccess(controller.current().code)) { if (controller.source !is UnsupportedSource) {
            info = unnamed.ErrorMapper.toErrorInfo(controller.current())
            if (reportError) {
                val code = ResultCodes.codeOf(controller.current().code)
                // The range starts and ends at the same code, so it covers exactly one code.
                controller.channel.send(ReportController.build(controller.current().payload, ResultCodes.rangeOf(code, code)))
                controller.update(ReportState.None)
            }
        } }
        // info stays null on the success and UnsupportedSource paths, so nothing is published
        // then; a null handler also skips publishing, even when a report was already sent.
        if (info != null) {
            val handler = controller.handler
            if (handler != null) {
                started = true
                (handler as ReportPublisher).publish(ErrorConverter.convert(info))
            }
        }
        return Unit
    }
}
