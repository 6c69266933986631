package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

/** The SubscriptionUpdater's callback with the activation it saved. */
fun interface ActivationCallback {
    fun onActivationSaved(activation: Activation)
}

/** The SubscriptionUpdater's callback when the saved code is no longer valid. */
fun interface ReauthCallback {
    fun onReauthRequired()
}

/** Carries across the startup's suspensions whether it started the VPN service. */
class StatusHolder {
    @JvmField
    var started = false
}

/** Waits until the VPN reports CONNECTED (the startup bounds it with a timeout). */
class VpnLambda(arity: Int, completion: Continuation<*>?, kind: Byte) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (VpnStateReader.currentState() != VpnState.CONNECTED) delay(100L)
    }
}

/** The startup's IO block: makes sure the device id exists and logs how the start ended. */
class StartupIoBlock(
    private val context: Context,
    private val store: ActivationStore,
    private val holder: StatusHolder?,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        deviceId(context)
        DebugLogger.info(
            LogCategory.UPDATE, "StartTM-Startup",
            "Startup finished: activated=${store.prefs.getBoolean("activated", false)}, vpnStarted=${holder?.started == true}",
        )
    }
}

/** The screen's colours (ARGB) and the startup's helpers. */
object NetworkErrors {
    @JvmField val buttonText = 0xFFFFFFFFL
    @JvmField val sectionTitle = 0xFFB0BEC5L
    @JvmField val secondaryText = 0xFF9AA0A6L
    @JvmField val rowBorder = 0xFF3A4750L

    /** Waits 3 s, then tells whether the VPN is already connected; in its JVM form with the continuation passed in. */
    @JvmStatic
    fun delayThreeSeconds(continuation: Continuation<Any?>): Any? = suspend {
        delay(3_000L)
        VpnStateReader.currentState() == VpnState.CONNECTED
    }.startCoroutineUninterceptedOrReturn(continuation)

    /** With a loaded activation, the background auto-update is scheduled from its last update. */
    @JvmStatic
    fun onProfileLoaded(context: Context) {
        ActivationStore(context).loadActivation()?.let { SchedulerUtils.scheduleNext(context, it) }
    }
}

/** The network watcher's reaction: 1 a network appeared, 2 a usable non-VPN internet network. */
class NetworkEventTask(
    private val availableState: MutableState<Any?>,
    scope: CoroutineScope,
    private val capabilityState: MutableState<Any?>,
    private val errorState: MutableState<Any?>,
    private val lastUsableAtState: MutableState<Any?>,
    private val context: Context,
    completion: Continuation<*>?,
    private val kind: Byte,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (kind.toInt() == 1) {
            availableState.value = true
            errorState.value = null
        } else {
            capabilityState.value = true
            lastUsableAtState.value = System.currentTimeMillis()
        }
        DebugLogger.verbose(LogCategory.UPDATE, "StartTM-Network", "Network event $kind")
    }
}
