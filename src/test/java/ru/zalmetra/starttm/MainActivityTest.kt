package ru.zalmetra.starttm

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.zalmetra.starttm.vpn.StartTmVpnService
import unnamed.Activation
import unnamed.ActivationStore
import unnamed.NetworkStateCallback
import unnamed.VpnState
import unnamed.VpnStateReader

/** A1: the start, its screen choice, the VPN auto-start, the network watcher and the screen's handlers. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = ActivationStore(context)
    private val configs = """[{"remarks":"Москва","outbounds":[]},{"remarks":" "},{"remarks":"Санкт-Петербург","outbounds":[]}]"""

    @After
    fun disconnect() {
        VpnStateReader.setState(VpnState.DISCONNECTED)
        StartTmVpnService.CHECK_AVAILABLE.value = false
    }

    private fun root(activity: MainActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

    private fun lines(activity: MainActivity): List<String> {
        val root = root(activity)
        return (0 until root.childCount).mapNotNull { (root.getChildAt(it) as? TextView)?.let { view -> if (view is Button) "[${view.text}]" else "${view.text}" } }
    }

    private fun click(activity: MainActivity, label: String) {
        val root = root(activity)
        (0 until root.childCount).map { root.getChildAt(it) }.first { it is Button && it.text == label }.performClick()
    }

    /** Runs the main looper until the screen's title names a screen; a START sent to the service is answered by a connected VPN. */
    private fun start(): Pair<MainActivity, List<String>> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + 20_000L
        while (lines(activity).first() == "StartTM") {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(context).nextStartedService?.action?.let {
                started += it.substringAfterLast('.')
                if (it.endsWith("START")) VpnStateReader.setState(VpnState.CONNECTED)
            }
            Thread.sleep(20L)
        }
        return activity to started
    }

    @Test
    fun anActivationWithConfigurationsStartsTheVpnAndListsThem() {
        store.saveActivation(Activation("sales", "sales", "o", "c", "p", "1", "https://h/s", listOf("a"), configs, "Москва", null, null, "6h", null, null, System.currentTimeMillis()))
        val (activity, started) = start()
        assertEquals(listOf("START"), started)
        assertEquals(
            listOf("StartTM · Main", "Режим разработчика", "[Проверить соединение]", "[Сохранить логи]", "JSON конфигураций", "[Москва]", "[Санкт-Петербург]", "[Обновить подписку]"),
            lines(activity),
        )
        assertEquals(1, shadowOf(context.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size)

        click(activity, "Санкт-Петербург")
        assertEquals("Санкт-Петербург", store.loadActivation()!!.selectedRemarks)
        assertEquals("ru.zalmetra.starttm.vpn.RESTART", shadowOf(context).nextStartedService.action)
        StartTmVpnService.CHECK_AVAILABLE.value = true
        click(activity, "Проверить соединение")
        assertEquals("ru.zalmetra.starttm.vpn.CHECK_CONNECTION", shadowOf(context).nextStartedService.action)
        VpnStateReader.setState(VpnState.DISCONNECTED)
        click(activity, "Проверить соединение")
        assertTrue(lines(activity).contains("Сначала нажмите СТАРТ"))

        click(activity, "Обновить подписку")
        val deadline = System.currentTimeMillis() + 10_000L
        while (!lines(activity).contains("Не удалось обновить подписку. Старые настройки сохранены.")) {
            assertTrue(System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20L)
        }
    }

    @Test
    fun withoutAnActivationTheDepartmentsScreenSaysThereAreNoConfigurations() {
        val (activity, started) = start()
        assertEquals(emptyList<String>(), started)
        assertEquals(listOf("StartTM · Departments", "Конфигурации отсутствуют."), lines(activity).filter { !it.startsWith("[") }.let { listOf(it[0], it[3]) })
        store.saveActivation(Activation("sales", "sales", "o", "c", "p", "1", "https://h/s", listOf("a"), "[]", "", null, null, "6h", null, null, 1L))
        store.clearActivation()
        assertEquals("StartTM · Reauthorization", lines(start().first).first())
    }

    @Test
    fun theNetworkWatcherRecordsANewNetworkAndOnlyNonVpnInternet() {
        val available = mutableStateOf<Any?>(false)
        val internet = mutableStateOf<Any?>(false)
        val error = mutableStateOf<Any?>("offline")
        val usableAt = mutableStateOf<Any?>(0L)
        val watcher = NetworkStateCallback(CoroutineScope(Dispatchers.Unconfined), available, internet, error, usableAt, context)
        val network = ShadowNetwork.newInstance(100)
        watcher.onAvailable(network)
        assertEquals(listOf<Any?>(true, null), listOf(available.value, error.value))
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        watcher.onCapabilitiesChanged(network, capabilities)
        assertEquals(listOf<Any?>(false, 0L), listOf(internet.value, usableAt.value))
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        watcher.onCapabilitiesChanged(network, capabilities)
        assertEquals(true, internet.value)
        assertTrue(usableAt.value as Long > 0L)
    }
}
