/*
 * Robolectric tests of MainActivity's screen. Each test seeds the activation store or the
 * management server's data, builds the activity and reads the direct children of its root
 * LinearLayout as text lines. A polling await drives the main looper and drains the service
 * intents the screen starts. It answers each START by publishing CONNECTED through VpnStateReader,
 * so the screen sees a running VPN without the service itself. Process-wide state the tests change
 * (VPN state, logging switches, the check window) is shared, so the teardown resets it.
 */
package ru.zalmetra.starttm

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.zalmetra.starttm.vpn.StartTmVpnService
import unnamed.Activation
import unnamed.ActivationStore
import unnamed.DebugLogger
import unnamed.FlowServer
import unnamed.LogCategory
import unnamed.ManagementServer
import unnamed.NetworkStateCallback
import unnamed.PingState
import unnamed.StartTmController
import unnamed.VpnState
import unnamed.VpnStateReader
import java.io.File

/** A1 with A2, A7, A8, A10 and A11 as the screen starts them: the views, their handlers and what they show. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ActivationStore(context)
    /**
     * Three configurations, the middle one's remarks a single space; the expected screens list
     * only the other two names.
     */
    private val configs = """[{"remarks":"Москва","outbounds":[]},{"remarks":" "},{"remarks":"Санкт-Петербург","outbounds":[]}]"""
    /**
     * Every activity built by start is kept here so the teardown can destroy it.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    @Before
    fun server() = FlowServer.start(context)

    @After
    fun disconnect() {
        // Resets what outlives a test: its activities, FlowServer, both logging switches and the
        // shared check window, which one test opens by hand.
        started.forEach { it.destroy() }
        FlowServer.stop()
        DebugLogger.setLoggingEnabled(false)
        DebugLogger.loggingAllowed = false
        StartTmVpnService.CHECK_AVAILABLE.value = false
    }

    /**
     * Only the content view's first child is read, and views lists its direct children only, so
     * nested views never show up in lines.
     */
    private fun root(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

    private fun views(activity: MainActivity) = root(activity).let { root -> (0 until root.childCount).map { root.getChildAt(it) } }

    /** What the screen shows: texts, buttons in brackets, fields by their hint in angle brackets. */
    private fun lines(activity: MainActivity): List<String> {
        // Button and EditText come before TextView because both are TextView subclasses; any other
        // view maps to null and is dropped.
        return views(activity).mapNotNull { view ->
            when (view) {
                is Button -> "[${view.text}]"
                is EditText -> "<${view.hint}>"
                is TextView -> "${view.text}"
                else -> null
            }
        }
    }

    /**
     * first throws NoSuchElementException when no button carries that label, which fails the test
     * at once.
     */
    private fun button(activity: MainActivity, label: String) = views(activity).first { it is Button && it.text == label }

    private fun click(activity: MainActivity, label: String) = button(activity, label).performClick()

    private fun type(activity: MainActivity, hint: String, text: String) =
        (views(activity).first { it is EditText && it.hint == hint } as EditText).setText(text)

    /**
     * Drains Robolectric's queue of started-service intents and keeps the text after the last dot
     * of each action. For example, an action ending in ".START" gives "START". Each call empties
     * the queue, so back-to-back calls see only intents sent in between.
     */
    private fun actions() = generateSequence { shadowOf(context).nextStartedService?.action?.substringAfterLast('.') }.toList()

    /** Runs the main looper until the screen shows the line; a START sent to the service is answered by a connected VPN. */
    private fun await(activity: MainActivity, line: String, sent: MutableList<String> = mutableListOf()) = await(activity, sent) { lines(activity).contains(line) }

    private fun await(activity: MainActivity, sent: MutableList<String> = mutableListOf(), done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000L
        while (!done()) {
            // The screen's current lines are the failure message, so a 30-second timeout shows
            // what was on screen instead of the awaited line.
            assertTrue(lines(activity).toString(), System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            actions().forEach {
                sent += it
                // Only START is answered; STOP, RESTART and CHECK_CONNECTION are recorded, and the
                // test sets any other VPN state itself.
                if (it == "START") VpnStateReader.setState(VpnState.CONNECTED)
            }
            Thread.sleep(20L)
        }
    }

    private fun start(screen: String, sent: MutableList<String> = mutableListOf()): MainActivity {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started += controller
        // The title line "StartTM · " plus the screen name marks which screen the startup chose.
        await(controller.get(), "StartTM · $screen", sent)
        return controller.get()
    }

    @Test
    fun anActivationWithConfigurationsStartsTheVpnAndTheScreenStopsStartsAndShowsTheCheck() {
        // The last update is now and the interval "6h", and "Москва" is the selected
        // configuration.
        store.saveActivation(Activation("sales", "sales", "o", "c", "p", "1", "https://h/s", listOf("a"), configs, "Москва", null, null, "6h", null, null, System.currentTimeMillis()))
        val sent = mutableListOf<String>()
        val activity = start("Main", sent)
        await(activity, "[СТОП]")
        // The startup sent exactly one START, and the screen shows the running VPN with its stop
        // button.
        assertEquals(listOf("START"), sent)
        assertEquals(
            listOf("StartTM · Main", "VPN: CONNECTED · Проверка: IDLE, 0 мс", "Москва", "Санкт-Петербург", "[СТОП]", "<Пароль>", "[Режим разработчика]"),
            lines(activity),
        )
        // The screen registers one network callback with the ConnectivityManager.
        assertEquals(1, shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)

        click(activity, "СТОП")
        // Read without idling, so the click handler must send STOP synchronously.
        assertEquals(listOf("STOP"), actions())
        // await answers only START, so the stopped VPN is published by hand.
        VpnStateReader.setState(VpnState.DISCONNECTED)
        await(activity, "[СТАРТ]")
        click(activity, "СТАРТ")
        assertEquals(listOf("START"), actions())
        // The check result is written from another thread and joined; the next await shows that
        // the screen displays 42 ms and SUCCESS published off the main thread.
        Thread { StartTmVpnService.CHECK_RESULT.value = 42L; StartTmVpnService.CHECK_STATE.value = PingState.SUCCESS }.apply { start() }.join()
        await(activity, "VPN: DISCONNECTED · Проверка: SUCCESS, 42 мс")
    }

    @Test
    fun aCodeTypedOnAFreshInstallFindsTheServerByTheReserveAndActivates() {
        // startReserve reports whether it could bind; the reserve lookup needs port 443.
        assertTrue("port 443 is needed for the reserve names", ManagementServer.startReserve())
        // The reserve data maps one mirror name to the loopback address.
        ManagementServer.data().put("reserve", JSONObject().put("mirror-one.example", "127.0.0.1"))
        // With no stored management server, the app has to find one through the reserve.
        store.prefs.edit().remove("current_management_server").commit()
        // Zeroing the last reserve-check time makes it read as never checked.
        StartTmController.lastReserveCheckTime = 0L
        val activity = start("Departments")
        type(activity, "Отдел", "sales")
        type(activity, "Код сотрудника", "000000")
        click(activity, "Активировать")
        await(activity, "Неверный код. Проверьте введённые данные.")
        // A refused code still leaves the server found through the reserve stored, and counts one
        // attempt under starttm_code_attempts.
        assertEquals("https://127.0.0.1", store.managementServer)
        assertEquals(1, context.getSharedPreferences("starttm_code_attempts", 0).getInt("count", 0))

        type(activity, "Код сотрудника", "481516")
        click(activity, "Активировать")
        await(activity, "StartTM · Main")
        // subList(2, 5) skips the title and status lines: both configuration names, then the start
        // button.
        assertEquals(listOf("Москва", "Санкт-Петербург", "[СТАРТ]"), lines(activity).subList(2, 5))
        val saved = store.loadActivation()!!
        // The saved activation carries the department, the ids the server issued for code 481516,
        // its subscription URL under the found server, the first configuration selected and a
        // "12h" interval.
        assertEquals(listOf("sales", "org-sales", "client-481516", "ping-481516", "481516", "https://127.0.0.1/subscription/sales", "Москва", "12h"),
            listOf(saved.departmentName, saved.orgId, saved.clientId, saved.pingToken, saved.workerCode, saved.subscriptionUrl, saved.selectedRemarks, saved.profileUpdateInterval))
        assertEquals(listOf("org.mozilla.firefox", "org.telegram.messenger"), saved.apps)
    }

    @Test
    fun fiveWrongCodesLockTheFormAndShowTheCountdown() {
        val activity = start("Departments")
        type(activity, "Отдел", "sales")
        type(activity, "Код сотрудника", "000000")
        // Each of the first four clicks is awaited until the stored count reaches it + 1, that is
        // 1 to 4, so the next click is sent only after the previous attempt is recorded.
        repeat(4) {
            click(activity, "Активировать")
            await(activity) { context.getSharedPreferences("starttm_code_attempts", 0).getInt("count", 0) == it + 1 }
        }
        // The fifth wrong code locks the form: a 180-second countdown shows and the activate
        // button is disabled.
        click(activity, "Активировать")
        await(activity, "Слишком много попыток. Повторите через 180 с.")
        assertFalse(button(activity, "Активировать").isEnabled)
    }

    @Test
    fun theDeveloperPasswordOpensConfigScreenWhoseButtonsRunTheirHandlers() {
        store.saveActivation(Activation("sales", "sales", "o", "c", "p", "1", "https://h/s", listOf("a"), configs, "Москва", null, null, "6h", null, null, System.currentTimeMillis()))
        // The VPN is connected: management requests take the core's socks inbound.
        FlowServer.startSocks()
        VpnStateReader.setState(VpnState.CONNECTED)
        val activity = start("Main")
        type(activity, "Пароль", "wrong")
        click(activity, "Режим разработчика")
        await(activity, "Неверный пароль.")
        // A wrong password leaves the developer section hidden and counts one attempt in its own
        // preferences file.
        assertFalse(lines(activity).contains("Режим разработчика"))
        assertEquals(1, context.getSharedPreferences("starttm_developer_mode_attempts", 0).getInt("count", 0))

        // The right password is read from the server's own data, so the test does not fix its
        // value.
        type(activity, "Пароль", ManagementServer.data().getString("developerPassword"))
        click(activity, "Режим разработчика")
        await(activity, "[Логи: выкл]")
        // drop(5) skips the title, the status, both configuration names and the stop button; the
        // password field and its button have given way to the developer section.
        assertEquals(
            listOf("Режим разработчика", "[Проверить соединение]", "[Сохранить логи]", "JSON конфигураций", "[Москва]", "[Санкт-Петербург]", "[Обновить подписку]", "[Логи: выкл]"),
            lines(activity).drop(5),
        )
        // A correct password clears the developer-mode attempt counter entirely.
        assertTrue(context.getSharedPreferences("starttm_developer_mode_attempts", 0).all.isEmpty())
        click(activity, "Логи: выкл")
        await(activity, "[Логи: вкл]")
        DebugLogger.info(LogCategory.API, "test", "logged while on")
        click(activity, "Сохранить логи")
        // Saving writes exactly one file under files/logs, and it holds the line logged while
        // logging was on.
        assertTrue(File(context.filesDir, "logs").listFiles()!!.single().readText().contains("logged while on"))

        // Choosing the other configuration saves it as selected and sends one RESTART to the
        // service.
        click(activity, "Санкт-Петербург")
        assertEquals("Санкт-Петербург", store.loadActivation()!!.selectedRemarks)
        assertEquals(listOf("RESTART"), actions())
        // The check window is opened by hand, so the click sends CHECK_CONNECTION.
        StartTmVpnService.CHECK_AVAILABLE.value = true
        click(activity, "Проверить соединение")
        assertEquals(listOf("CHECK_CONNECTION"), actions())
        VpnStateReader.setState(VpnState.DISCONNECTED)
        // With the VPN disconnected, the check shows a hint on screen.
        click(activity, "Проверить соединение")
        await(activity, "Сначала нажмите СТАРТ")
        // Worker code "1" is refused, so the update clears the activation and asks for a new code.
        click(activity, "Обновить подписку")
        await(activity, "StartTM · Reauthorization")
        await(activity, "Конфигурации отсутствуют.")
        // A fresh activity also opens on the reauthorization screen, so the cleared activation was
        // stored, not only shown.
        start("Reauthorization")
    }

    @Test
    fun theNetworkWatcherRecordsANewNetworkAndOnlyNonVpnInternet() {
        val available = mutableStateOf<Any?>(false)
        val internet = mutableStateOf<Any?>(false)
        val error = mutableStateOf<Any?>("offline")
        val usableAt = mutableStateOf<Any?>(0L)
        // Dispatchers.Unconfined runs the launched work inside each callback call, so the states
        // can be checked right after it returns.
        val watcher = NetworkStateCallback(CoroutineScope(Dispatchers.Unconfined), available, internet, error, usableAt, context)
        val network = ShadowNetwork.newInstance(100)
        watcher.onAvailable(network)
        assertEquals(listOf<Any?>(true, null), listOf(available.value, error.value))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Internet without NOT_VPN is a VPN network, which leaves the internet flag and its
        // timestamp unchanged.
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        watcher.onCapabilitiesChanged(network, capabilities)
        assertEquals(listOf<Any?>(false, 0L), listOf(internet.value, usableAt.value))
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        // With NOT_VPN added, the same network counts as usable: the flag turns true and the
        // current time is recorded.
        watcher.onCapabilitiesChanged(network, capabilities)
        assertEquals(true, internet.value)
        assertTrue(usableAt.value as Long > 0L)
    }
}
