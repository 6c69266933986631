package unnamed

import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A6: the auto-update worker as the WorkManager stand-in runs it from SchedulerUtils. */
@RunWith(RobolectricTestRunner::class)
class FlowWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ActivationStore(context)

    private fun nextRun() = WorkManager.getInstance(context).nextRunAt(SchedulerUtils.WORK_NAME)

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(50L)
        }
    }

    @Test
    fun intervalsAreMinutesOrHoursElseSixHours() {
        assertEquals(1_800_000L, SchedulerUtils.parseInterval("30m"))
        assertEquals(43_200_000L, SchedulerUtils.parseInterval(" 12H "))
        for (raw in listOf(null, "", "0h", "6d", "1.5h", "h")) assertEquals(21_600_000L, SchedulerUtils.parseInterval(raw))
    }

    @Test
    fun aRunBeforeTheIntervalOnlyReschedules() {
        val last = System.currentTimeMillis() - 60_000L
        val activation = Activation("sales", "sales", "o", "c", "p", "1", "https://h/s", listOf("a"), "[]", "", null, null, "1h", null, null, last)
        store.saveActivation(activation)
        SchedulerUtils.scheduleRetry(context, 0L)
        waitFor("the reschedule") { Math.abs(nextRun()!! - last - 3_600_000L) < 1_000L }
        assertEquals(activation, store.loadActivation())
    }
}
