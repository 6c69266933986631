package unnamed

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import ru.zalmetra.starttm.data.subscription.SubscriptionUpdateWorker
import java.util.concurrent.TimeUnit

/** Schedules the subscription auto-update worker as one unique work. */
object SchedulerUtils {
    const val WORK_NAME = "starttm_subscription_auto_update"

    private val INTERVAL = Regex("^([1-9]\\d*)([mh])$")

    /** "30m" or "6h" in milliseconds; anything else counts as 6 hours. */
    @JvmStatic
    fun parseInterval(raw: String?): Long {
        val match = INTERVAL.find(raw?.trim()?.lowercase() ?: "") ?: return TimeUnit.HOURS.toMillis(6)
        val amount = match.groupValues[1].toLong()
        return if (match.groupValues[2] == "m") TimeUnit.MINUTES.toMillis(amount) else TimeUnit.HOURS.toMillis(amount)
    }

    /** Next run after the activation's interval from its last update (at once when that has passed). */
    @JvmStatic
    fun scheduleNext(context: Context, activation: Activation) {
        val due = activation.lastSubscriptionUpdate + parseInterval(activation.profileUpdateInterval)
        enqueue(context, maxOf(0L, due - System.currentTimeMillis()))
    }

    @JvmStatic
    fun scheduleRetry(context: Context, delayMs: Long) = enqueue(context, delayMs)

    /** Reschedules for a newly saved activation. */
    @JvmStatic
    fun update(context: Context, activation: Activation) = scheduleNext(context, activation)

    private fun enqueue(context: Context, delayMs: Long) {
        val request = OneTimeWorkRequest.Builder(SubscriptionUpdateWorker::class.java)
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS).build()
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request)
    }
}
