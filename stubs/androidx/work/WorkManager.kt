/** Stand-in for androidx.work's WorkManager, OneTimeWorkRequest and ExistingWorkPolicy: unique work run on a timer thread. */
package androidx.work

import android.content.Context
import kotlinx.coroutines.runBlocking
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

enum class ExistingWorkPolicy { REPLACE }

class OneTimeWorkRequest private constructor(
    @JvmField val workerClass: Class<out CoroutineWorker>,
    @JvmField val initialDelayMs: Long,
) {
    @JvmField val id: UUID = UUID.randomUUID()

    class Builder(private val workerClass: Class<out CoroutineWorker>) {
        private var delayMs = 0L

        fun setInitialDelay(duration: Long, unit: TimeUnit): Builder = apply { delayMs = unit.toMillis(duration) }

        fun build() = OneTimeWorkRequest(workerClass, delayMs)
    }
}

/** Keeps one pending run per unique name; a run whose delay is due builds the worker and runs doWork. */
class WorkManager private constructor(private val context: Context) {

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: OneTimeWorkRequest) {
        synchronized(pending) {
            pending.remove(name)?.cancel(false)
            runsAt[name] = System.currentTimeMillis() + request.initialDelayMs
            pending[name] = executor.schedule({ run(name, request) }, request.initialDelayMs, TimeUnit.MILLISECONDS)
        }
    }

    /** When the pending run of the unique work is due, or null when none is pending. */
    fun nextRunAt(name: String): Long? = synchronized(pending) { if (pending[name]?.isDone == false) runsAt[name] else null }

    private fun run(name: String, request: OneTimeWorkRequest) {
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(request.id))
        try {
            runBlocking { worker.doWork() }
        } catch (e: Throwable) {
            System.err.println("WorkManager: $name failed: $e")
        }
    }

    companion object {
        private val pending = HashMap<String, ScheduledFuture<*>>()
        private val runsAt = HashMap<String, Long>()
        private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }

        @JvmStatic
        fun getInstance(context: Context) = WorkManager(context.applicationContext)
    }
}
