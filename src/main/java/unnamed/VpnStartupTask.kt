/*
 * Brings up the VPN screen at startup. If the app is activated and its stored subscription JSON
 * names at least one server, it waits through NetworkErrors.delayThreeSeconds. When the Boolean
 * that wait returns is false, it starts the VPN service and waits up to 15000 ms. Next it runs
 * StartupIoBlock on the IO dispatcher with a StatusHolder. Last, it sets the profile and screen
 * states from the preferences. The fields state, hasServers and label carry the holder, the server
 * flag and the resume point across each suspension.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.MutableState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import ru.zalmetra.starttm.vpn.StartTmVpnService

class VpnStartupTask(
    @JvmField val store: ActivationStore,
    @JvmField val appContext: Context,
    @JvmField val profileState: MutableState<Activation?>,
    @JvmField val screenState: MutableState<VpnScreens?>,
    completion: Continuation<Any?>?
) : CoroutineLambda(2, completion), BinaryFunction {

    /**
     * Keeps the StatusHolder alive across the delay and the timeout wait. It is set back to null
     * before the IO step, which gets the holder directly.
     */
    @JvmField
    var state: StatusHolder? = null

    /**
     * Either 0 or 1, as computed from the activation's JSON. It is saved only so that it survives
     * a suspension.
     */
    @JvmField
    var hasServers: Int = 0

    /**
     * The resume point: 0 on the first entry, 1 after the three-second delay, 2 after the timeout
     * wait, and 3 after the IO block.
     */
    @JvmField
    var label: Byte = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val scope = p1 as CoroutineScope?
        return (this.create(p2 as Continuation<Any?>?, scope) as VpnStartupTask).invokeSuspend(Unit)
    }

    override fun create(completion: Continuation<Any?>?, value: Any?): Continuation<Any?> {
        return VpnStartupTask(this.store, this.appContext, this.profileState, this.screenState, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = this.label
        val context = this.appContext
        finishStartup@ do {
            var holder: StatusHolder?
            serviceStart@ do {
                val vpnRunning: Any?
                val activationConfigured: Int
                if (label.toInt() != 0) {
                    if (label.toInt() != 1) {
                        if (label.toInt() != 2) {
                            if (label.toInt() == 3) {
                                RuntimeUtils.throwOnFailure(result)
                                break@finishStartup
                            }
                            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                        }
                        // On a resume after the timeout wait, the wait's result is not inspected.
                        // The holder is marked started, and control goes on to the IO step.
                        holder = this.state
                        RuntimeUtils.throwOnFailure(result)
                        holder!!.started = true
                        break@serviceStart
                    }
                    // On a resume after the delay, the saved values are restored and the resumed
                    // value is used as the running flag.
                    activationConfigured = this.hasServers
                    holder = this.state
                    RuntimeUtils.throwOnFailure(result)
                    vpnRunning = result
                } else {
                    RuntimeUtils.throwOnFailure(result)
                    // A fresh holder is created. If the app is not activated, or no server is
                    // found, control skips straight to the IO step with this holder left unmarked.
                    holder = StatusHolder()
                    if (!store.prefs.getBoolean("activated", false)) {
                        break@serviceStart
                    }
                    val activation = store.loadActivation()
                    if (activation != null) {
                        var hasEntries = false
                        try {
                            // For example, [{"remarks":"A"},{"remarks":" "}] gives one entry,
                            // because blank remarks are skipped, so hasEntries becomes true. Text
                            // that is not a JSON array, or an element that is not an object,
                            // throws; the catch swallows it and hasEntries stays false.
                            val root = JSONArray(activation.subscriptionRawJson)
                            val embeddedServers = ArrayList<ConfigEntry>()
                            val length = root.length()
                            for (index in 0 until length) {
                                val obj = root.getJSONObject(index)
                                val name = obj.optString("remarks", "")
                                if (name.isNotBlank()) {
                                    embeddedServers.add(ConfigEntry(name, obj.toString()))
                                }
                            }
                            hasEntries = !embeddedServers.isEmpty()
                        } catch (e: Exception) {
                        }
                        activationConfigured = if (hasEntries) 1 else 0
                    } else {
                        activationConfigured = 0
                    }
                    if (activationConfigured == 0) {
                        break@serviceStart
                    }
                    // Everything that must outlive the suspension is saved before the delay is
                    // called.
                    this.state = holder
                    this.hasServers = activationConfigured
                    this.label = 1
                    vpnRunning = NetworkErrors.delayThreeSeconds(this)
                    if (vpnRunning === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
                if (!(vpnRunning as Boolean)) {
                    // start the VPN service, then wait for it with a 15 second timeout
                    val startIntent = Intent(context, StartTmVpnService::class.java)
                    startIntent.action = "ru.zalmetra.starttm.vpn.START"
                    // On API 26 and later the start goes through
                    // NotificationChannelHelper.startForeground; older releases call startService
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannelHelper.startForeground(context, startIntent)
                    } else {
                        context.startService(startIntent)
                    }
                    this.state = holder
                    this.hasServers = activationConfigured
                    this.label = 2
                    // Label 2 is saved first. If the timed wait completes without suspending, the
                    // holder is marked started right away, just as on the resume path.
                    if (CoroutineUtils.withTimeoutOrNull(15000L, VpnLambda(2, null, 1), this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                    holder!!.started = true
                }
            } while (false)
            // Reached from all three paths: not activated or no servers, VPN already running, or
            // service started. state is cleared before the IO call.
            val block = StartupIoBlock(context, store, holder, null)
            this.state = null
            this.label = 3
            if (CoroutineHelpers.withContext(Dispatchers.IO, block, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        } while (false)
        // A reauthorization flag takes priority: it clears the profile and shows Reauthorization,
        // even if the app is activated.
        val reauthRequired = store.prefs.getBoolean("reauth_required", false)
        if (reauthRequired) {
            profileState.value = null
            screenState.value = VpnScreens.Reauthorization
        } else {
            val activated = store.prefs.getBoolean("activated", false)
            val departments = VpnScreens.Departments
            if (activated) {
                // If the app is activated but loadActivation returns null, Departments is shown.
                // Only a loaded profile leads to Main and the onProfileLoaded call.
                val activation = store.loadActivation()
                profileState.value = activation
                screenState.value = if (profileState.value != null) VpnScreens.Main else departments
                if (profileState.value != null) {
                    NetworkErrors.onProfileLoaded(context)
                }
            } else {
                screenState.value = departments
            }
        }
        return Unit
    }
}
