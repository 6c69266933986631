/** Stand-in for androidx.work's CoroutineWorker, WorkerParameters and ListenableWorker.Result. */
package androidx.work

import android.content.Context
import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The run's parameters; here only its id. */
class WorkerParameters(@JvmField val id: UUID)

/** A worker whose suspend doWork the scheduler runs on its own thread. */
abstract class CoroutineWorker(val applicationContext: Context, private val params: WorkerParameters) {
    val id: UUID get() = params.id

    abstract suspend fun doWork(): Result

    /** doWork in its JVM form: the continuation passed in, COROUTINE_SUSPENDED or the result returned. */
    @JvmName("doWorkWith")
    fun doWork(continuation: Continuation<Any?>): Any? = suspend { doWork() }.startCoroutineUninterceptedOrReturn(continuation)

    class Result private constructor(private val name: String) {
        override fun toString() = name

        companion object {
            @JvmStatic
            fun success() = Result("success")
        }
    }
}
