/** Stand-in for androidx.work's ConstraintTrackingWorker: runs the worker it wraps. */
package androidx.work.impl.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlin.coroutines.Continuation

class ConstraintTrackingWorker(context: Context, params: WorkerParameters, private val delegate: CoroutineWorker) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = delegate.doWork()

    /** Runs the wrapped worker with the continuation passed in. */
    fun runDelegate(continuation: Continuation<Any?>): Any? = delegate.doWork(continuation)
}
