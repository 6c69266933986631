package unnamed

import androidx.compose.runtime.mutableStateOf
import androidx.work.WorkManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import kotlin.concurrent.thread

/** A6: the auto-update worker as the WorkManager stand-in runs it from SchedulerUtils. */
@RunWith(RobolectricTestRunner::class)
class FlowWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ActivationStore(context)

    /**
     * Epoch millis of the next scheduled run, or null when no work is queued.
     */
    private fun nextRun() = WorkManager.getInstance(context).nextRunAt(SchedulerUtils.WORK_NAME)

    /**
     * Polls every 50 ms and fails with the given name after 20 seconds.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(50L)
        }
    }

    @After
    fun stop() {
        FlowServer.stop()
        DebugLogger.setLoggingEnabled(false)
        DebugLogger.loggingAllowed = false
    }

    private fun actions() = generateSequence { shadowOf(context).nextStartedService?.action?.substringAfterLast('.') }.toList()

    /** An activation of sales due for its update, the user's VPN connected (its socks inbound relaying), then a run from the scheduler. */
    private fun runDueUpdate(change: () -> Unit): Activation {
        FlowServer.start(context)
        redeemCode("481516", context, VerificationProgress(), "device", mutableStateOf("sales"))
        // 13 hours back; the next-run assertion of 12 hours after an update shows that this
        // interval has passed, so the run is due.
        val before = store.loadActivation()!!.copy(lastSubscriptionUpdate = System.currentTimeMillis() - 13 * 3_600_000L)
        store.saveActivation(before)
        FlowServer.startSocks()
        VpnStateReader.setState(VpnState.CONNECTED)
        change()
        val startedAt = System.currentTimeMillis()
        // A 0 delay queues the worker to run at once.
        SchedulerUtils.scheduleRetry(context, 0L)
        // Done when the work is gone, or when the next run is more than a minute after the start,
        // which means the immediate run has finished and scheduled a later one.
        waitFor("the run") { WorkManager.getInstance(context).nextRunAt(SchedulerUtils.WORK_NAME).let { it == null || it > startedAt + 60_000L } }
        return before
    }

    @Test
    fun aDueRunUpdatesTheSubscriptionRebuildsTheTunForNewAppsAndSchedulesTheNext() {
        val before = runDueUpdate { FlowServer.department("sales").put("apps", JSONArray().put("org.example.mail")) }
        val saved = store.loadActivation()!!
        assertEquals(listOf("org.example.mail"), saved.apps)
        assertEquals(before.selectedRemarks, saved.selectedRemarks)
        assertTrue(saved.lastSubscriptionUpdate > before.lastSubscriptionUpdate)
        assertEquals((saved.lastSubscriptionUpdate + 43_200_000L).toDouble(), nextRun()!!.toDouble(), 1_000.0)
        // A changed apps list while connected gives STOP then START, not the single RESTART of the
        // manual update.
        assertEquals(listOf("STOP", "START"), actions())
    }

    @Test
    fun withoutTheVpnARunStartsATemporaryOneAndStopsItAfterwards() {
        val before = runDueUpdate {
            VpnStateReader.setState(VpnState.DISCONNECTED)
            // A null prepare result lets VpnService.prepare report that permission is already
            // granted, so the worker may start a tunnel.
            ShadowVpnService.setPrepareResult(null)
            thread(isDaemon = true) {
                // peek leaves the intent queued, so actions() still sees START. Once START
                // appears, the thread marks the VPN connected, as a started tunnel would.
                while (shadowOf(context).peekNextStartedService()?.action?.endsWith("START") != true) Thread.sleep(20L)
                VpnStateReader.setState(VpnState.CONNECTED)
            }
        }
        assertTrue(store.loadActivation()!!.lastSubscriptionUpdate > before.lastSubscriptionUpdate)
        val seen = mutableListOf<String>()
        // Intents are gathered across polls, since STOP may come after the update is saved.
        waitFor("the stop") { seen += actions(); "STOP" in seen }
        assertEquals(listOf("START", "STOP"), seen)
    }

    @Test
    fun aRemovedRunningConfigSwitchesToTheFallbackBeforeSaving() {
        // Logging is turned on so that the worker's UPDATE message can be read back.
        DebugLogger.init(context)
        DebugLogger.appContext = context
        DebugLogger.loggingAllowed = true
        DebugLogger.setLoggingEnabled(true)
        runDueUpdate {
            val configs = FlowServer.department("sales").getJSONArray("configs")
            configs.remove(0)
        }
        val saved = store.loadActivation()!!
        // The selection moves to the remaining config, and the saved JSON no longer contains the
        // "Москва" entry.
        assertEquals("Санкт-Петербург", saved.selectedRemarks)
        assertEquals(null, Notifier.findConfig(saved.subscriptionRawJson, "Москва"))
        assertEquals(listOf("RESTART"), actions())
        @Suppress("UNCHECKED_CAST")
        val logged = (DebugLogger.getLogs(LogCategory.UPDATE, LogLevel.INFO) as List<LogRecord>).map { it.message }
        assertTrue(logged.contains("AUTO UPDATE: fallback config is running; saving final subscription"))
    }

    @Test
    fun anExpiredSubscriptionStopsTheVpnBeforeAnAppsChangeIsConsidered() {
        runDueUpdate {
            // Empties apps and sends an expired Subscription-State header in the same response.
            FlowServer.department("sales").put("apps", JSONArray()).getJSONObject("headers").put("Subscription-State", "expired")
        }
        val saved = store.loadActivation()!!
        // The selection is cleared and the configs are saved as empty JSON or "[]". Only STOP
        // follows, with no START from the apps change.
        assertEquals(listOf("", "[]"), listOf(saved.selectedRemarks, saved.subscriptionRawJson.ifEmpty { "[]" }))
        assertEquals(listOf("STOP"), actions())
    }

    @Test
    fun aRevokedCodeClearsTheActivationAndStopsTheVpn() {
        runDueUpdate { FlowServer.department("sales").getJSONObject("codes").remove("481516") }
        // A revoked code clears the activation, leaves nothing scheduled and stops the VPN.
        assertNull(store.loadActivation())
        assertNull(nextRun())
        assertEquals(listOf("STOP"), actions())
    }

    @Test
    fun intervalsAreMinutesOrHoursElseSixHours() {
        // Values are trimmed and the unit letter is case-insensitive: 30m is 30 × 60,000 =
        // 1,800,000 ms. Anything else, including 0 and decimals, falls back to 21,600,000 ms (6
        // hours).
        assertEquals(1_800_000L, SchedulerUtils.parseInterval("30m"))
        assertEquals(43_200_000L, SchedulerUtils.parseInterval(" 12H "))
        for (raw in listOf(null, "", "0h", "6d", "1.5h", "h")) assertEquals(21_600_000L, SchedulerUtils.parseInterval(raw))
    }

    @Test
    fun aRunBeforeTheIntervalOnlyReschedules() {
        val last = System.currentTimeMillis() - 60_000L
        // Updated a minute ago with a "1h" interval, so the run is not due.
        val activation = Activation("sales", "sales", "o", "c", "p", "1", "https://h/s", listOf("a"), "[]", "", null, null, "1h", null, null, last)
        store.saveActivation(activation)
        SchedulerUtils.scheduleRetry(context, 0L)
        // The run only reschedules, to the last update plus 3,600,000 ms within a second, and
        // leaves the store untouched.
        waitFor("the reschedule") { Math.abs(nextRun()!! - last - 3_600_000L) < 1_000L }
        assertEquals(activation, store.loadActivation())
    }
}
