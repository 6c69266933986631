/*
 * Calls VpnCheckTask with kind 0, as the screen's check button does, for different VPN states and
 * the service's shared check flags. It asserts either a status text or a CHECK_CONNECTION intent
 * started to the service. Those flags live on StartTmVpnService and persist between tests, so
 * reset puts them back after each one.
 */
package unnamed

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.zalmetra.starttm.vpn.StartTmVpnService

/** A8: the connection check from the screen (VpnCheckTask kind 0). */
@RunWith(RobolectricTestRunner::class)
class FlowCheckTest {
    private val context = RuntimeEnvironment.getApplication()
    private val status: MutableState<Any?> = mutableStateOf("")
    private val job: MutableState<Any?> = mutableStateOf(null)

    /**
     * Kind 0 is the screen's check. Only GlobalScope is passed as the scope.
     */
    private fun check(state: VpnState) = VpnCheckTask(state, context, GlobalScope, status, job, 0.toByte()).run()

    /**
     * Each call removes one queued intent, so null means that no further service was started.
     */
    private fun nextService(): Intent? = shadowOf(context).nextStartedService

    @After
    fun reset() {
        StartTmVpnService.CHECK_AVAILABLE.value = false
        StartTmVpnService.CHECK_STATE.value = PingState.IDLE
    }

    @Test
    fun checkAsksTheServiceOrSaysWhy() {
        // When the VPN is not yet connected, the task shows the "press START first" text and
        // starts nothing.
        check(VpnState.CONNECTING)
        assertEquals("Сначала нажмите СТАРТ", status.value)
        assertNull(nextService())

        StartTmVpnService.CHECK_AVAILABLE.value = true
        check(VpnState.CONNECTED)
        assertEquals("ru.zalmetra.starttm.vpn.CHECK_CONNECTION", nextService()!!.action)

        StartTmVpnService.CHECK_AVAILABLE.value = false
        // 1,900 ms remaining shows 2 seconds, so the wait is rounded up.
        StartTmVpnService.CHECK_AVAILABLE_AT.value = System.currentTimeMillis() + 1_900L
        check(VpnState.CONNECTED)
        assertEquals("Проверка будет доступна через 2 сек.", status.value)
        // With the moment already past, the text still says 1 second, so the shown wait never
        // drops below 1.
        StartTmVpnService.CHECK_AVAILABLE_AT.value = System.currentTimeMillis() - 5_000L
        check(VpnState.CONNECTED)
        assertEquals("Проверка будет доступна через 1 сек.", status.value)

        status.value = ""
        // While a check is running, the task neither changes the status nor starts the service.
        StartTmVpnService.CHECK_STATE.value = PingState.CHECKING
        check(VpnState.CONNECTED)
        assertEquals("", status.value)
        assertNull(nextService())
    }
}
