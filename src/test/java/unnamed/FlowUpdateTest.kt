/*
 * Tests the manual subscription update. Before each test, sales is activated through redeemCode
 * against FlowServer's server. Each test then edits that department's JSON on the server and runs
 * SubscriptionUpdater blocking, with states for the selected remarks, the message and loading,
 * plus a callback that records each Activation it is handed. Assertions read the stored
 * activation, the message and the service intents, in the order they were started.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A5: the manual subscription update. */
@RunWith(RobolectricTestRunner::class)
class FlowUpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ActivationStore(context)
    private val selected = mutableStateOf("")
    private val message = mutableStateOf("")
    private val loading = mutableStateOf(true)
    /**
     * Set by the updater's completion lambda; only the invalid-code test checks it.
     */
    private var completed = false
    private val given = mutableListOf<Activation>()

    @Before
    fun activate() {
        FlowServer.start(context)
        redeemCode("481516", context, VerificationProgress(), "device", mutableStateOf("sales"))
    }

    @After
    fun stop() = FlowServer.stop()

    /** Runs the update; the callback marks the VPN connected after the download, as a running tunnel would be. */
    private fun update(connectedAfterDownload: Boolean) = runBlocking {
        // Setting CONNECTED inside the callback means the VPN counts as running only from that
        // point on. This is the state in which the tests expect RESTART or STOP.
        val callback = ActivationCallback {
            given += it
            if (connectedAfterDownload) VpnStateReader.setState(VpnState.CONNECTED)
        }
        // Set true so that the assertion after run shows the updater cleared it.
        loading.value = true
        SubscriptionUpdater(store.loadActivation()!!, store, context, callback, { completed = true }, selected, message, loading).run()
        assertFalse(loading.value)
    }

    /**
     * Takes every queued intent and keeps the part of its action after the last dot, for example
     * ...vpn.RESTART gives RESTART.
     */
    private fun actions() = generateSequence { shadowOf(context).nextStartedService?.action?.substringAfterLast('.') }.toList()

    @Test
    fun updateSavesKeepsTheChoiceAndRestartsAConnectedVpn() {
        // The chosen remarks survive the update in both the state and the store, the server's new
        // apps list is saved, and one RESTART is sent.
        store.setSelectedRemarks("Санкт-Петербург")
        FlowServer.department("sales").put("apps", JSONArray().put("org.example.mail"))
        update(connectedAfterDownload = true)
        assertEquals("Подписка обновлена.", message.value)
        val saved = store.loadActivation()!!
        assertEquals(saved, given.single())
        assertEquals(listOf("Санкт-Петербург", "Санкт-Петербург"), listOf(selected.value, saved.selectedRemarks))
        assertEquals(listOf("org.example.mail"), saved.apps)
        assertEquals(listOf("RESTART"), actions())
    }

    @Test
    fun anEmptySubscriptionIsSavedAndStopsTheVpn() {
        // Empty configs are still saved, as empty raw JSON with an empty selection, and the
        // running VPN gets STOP.
        FlowServer.department("sales").put("configs", JSONArray())
        update(connectedAfterDownload = true)
        assertEquals("В подписке нет действующих VPN-конфигураций.", message.value)
        assertEquals(listOf("", ""), store.loadActivation()!!.let { listOf(it.subscriptionRawJson, it.selectedRemarks) })
        assertEquals(listOf("STOP"), actions())
    }

    @Test
    fun anInvalidCodeClearsTheActivationAndOtherErrorsKeepIt() {
        // Without its code on the server, the update calls the completion, clears the activation,
        // flags reauth and starts no service.
        FlowServer.department("sales").getJSONObject("codes").remove("481516")
        update(connectedAfterDownload = false)
        assertTrue(completed)
        assertNull(store.loadActivation())
        assertTrue(store.prefs.getBoolean("reauth_required", false))
        assertTrue(actions().isEmpty())

        // Reactivates with a code containing '&' and a space. The server then returns a config
        // with empty remarks, which fails the update with the "old settings kept" text and leaves
        // the stored activation unchanged.
        redeemCode("a&b 42", context, VerificationProgress(), "device", mutableStateOf("sales"))
        val before = store.loadActivation()
        FlowServer.department("sales").put("body", "[{\"remarks\":\"\"}]")
        update(connectedAfterDownload = false)
        assertEquals("Не удалось обновить подписку. Старые настройки сохранены.", message.value)
        assertEquals(before, store.loadActivation())
    }
}
