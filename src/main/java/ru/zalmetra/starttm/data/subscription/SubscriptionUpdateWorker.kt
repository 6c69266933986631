/*
 * Refreshes the saved subscription as a WorkManager coroutine job. It stops early when there is no
 * activation or the update interval has not passed yet. Otherwise it makes sure a tunnel is up,
 * starting a temporary one if needed, then revalidates the stored worker code and fetches the
 * department profile and the subscription. It compares apps, selected remarks and the resolved
 * config to decide whether to stop the VPN, fully restart it, send RESTART, or leave it alone,
 * then schedules the next run. VPN control is sent only as intents to StartTmVpnService and
 * observed by polling VpnStateReader. Every return yields Result.success(), and failures
 * reschedule through SchedulerUtils.scheduleRetry instead of WorkManager's own retry.
 */
package ru.zalmetra.starttm.data.subscription

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import java.util.UUID
import ru.zalmetra.starttm.vpn.StartTmVpnService
import unnamed.ActivationStore
import unnamed.DebugLogger
import unnamed.LogCategory
import unnamed.LogLevel
import unnamed.NotificationChannelHelper
import unnamed.Notifier
import unnamed.SchedulerUtils
import unnamed.StartTmController
import unnamed.VpnState
import unnamed.VpnStateReader
import unnamed.WorkerValidationException

/**
 * Фоновая задача автообновления подписки StartTM.
 *
 * При запуске Worker проверяет сохранённую активацию, считает следующий интервал обновления,
 * при необходимости поднимает временный VPN через StartTmVpnService, получает profile + sub,
 * решает нужен ли rebuild TUN или только Xray и затем выключает временный VPN обратно.
 */
class SubscriptionUpdateWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * Each return inside the try still passes through the finally block, so a temporary VPN
     * started by this run is stopped on every exit path, including the early returns.
     */
    override suspend fun doWork(): Result {
        DebugLogger.init(applicationContext)
        // Set only after START has been sent, and read in finally, so a VPN that was already
        // connected before the run is never stopped on exit by this flag.
        var startedTemporaryVpn = false
        DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: Worker started; id=$id")
        val activationStore = ActivationStore(applicationContext)
        val activation = activationStore.loadActivation()
        // Without an activation nothing is scheduled here, so the update chain ends until
        // something else schedules it.
        if (activation == null) {
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: no activation data; Worker finished")
            return Result.success()
        }

        val intervalRaw = activation.profileUpdateInterval
        val lastUpdate = activation.lastSubscriptionUpdate
        DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: activation loaded; interval=$intervalRaw, last=$lastUpdate")

        // The result is used as milliseconds. Example: lastUpdate = 1_000_000 and intervalMs =
        // 3_600_000 give nextAllowedAt = 4_600_000, so a run at 2_000_000 is rescheduled.
        val intervalMs = SchedulerUtils.parseInterval(intervalRaw)
        val nowMs = System.currentTimeMillis()
        val nextAllowedAt = lastUpdate + intervalMs

        DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: timing; now=$nowMs, next=$nextAllowedAt, delay=${nextAllowedAt - nowMs} ms")
        // A lastUpdate of 0 or less skips the timing check, so an activation that was never
        // updated proceeds at once, whatever the interval.
        if (lastUpdate > 0 && nowMs < nextAllowedAt) {
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: started too early; rescheduling")
            SchedulerUtils.scheduleNext(applicationContext, activation)
            return Result.success()
        }

        var vpnState = VpnStateReader.currentState()
        // Only CONNECTED counts as running; any other state, including one still on its way up,
        // takes the temporary-start path below.
        var vpnWasRunning = vpnState == VpnState.CONNECTED
        DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: VPN initial state=$vpnState; vpnWasRunning=$vpnWasRunning")

        try {
            if (!vpnWasRunning) {
                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: VPN is not connected; checking VpnService permission")
                // VpnService.prepare returns null when this app already holds VPN consent; a
                // non-null intent means user consent is needed, which a background worker cannot
                // show.
                val prepareIntent = VpnService.prepare(applicationContext)
                if (prepareIntent != null) {
                    DebugLogger.log(LogLevel.ERROR, LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: VPN permission is not granted; temporary VPN cannot be started", null)
                    // Retries in 300_000 ms, that is 5 minutes, with no VPN started.
                    SchedulerUtils.scheduleRetry(applicationContext, 300_000L)
                    return Result.success()
                }

                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: VPN permission granted; starting temporary VPN")
                startVpn()
                // Flagged right after the command, before the wait, so the finally block also
                // stops a tunnel that never reached CONNECTED.
                startedTemporaryVpn = true

                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: temporary VPN start command sent; waiting up to 30000 ms")
                // Polls for up to 30 s; see waitForVpnConnected.
                val connected = waitForVpnConnected()
                if (!connected) {
                    DebugLogger.log(LogLevel.ERROR, LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: temporary VPN did not reach CONNECTED within 30000 ms; currentState=${VpnStateReader.currentState()}", null)
                    SchedulerUtils.scheduleRetry(applicationContext, 300_000L)
                    return Result.success()
                }
                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: temporary VPN connected")
            }

            val settings = applicationContext.getSharedPreferences(
                "starttm_settings",
                Context.MODE_PRIVATE
            )
            var deviceId = settings.getString("device_id", null)

            // A missing or blank id is replaced by a random UUID with its four dashes removed (32
            // hex characters) and stored, so later runs reuse the same id.
            if (deviceId.isNullOrBlank()) {
                deviceId = UUID.randomUUID().toString().replace("-", "")
                settings.edit().putString("device_id", deviceId).apply()
            }
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: Device ID loaded")
            val controller = StartTmController(deviceId, activationStore)
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: refreshing reserve management server")
            StartTmController.refreshManagementServer(controller, false, 3)
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: reserve management server refresh finished")
            val workerCode = activation.workerCode
            val departmentName = activation.departmentName
            val oldRawJson = activation.subscriptionRawJson
            val oldSelectedRemarks = activation.selectedRemarks
            // A blank code clears the activation and stops the VPN, whether or not this run
            // started it. No next run is scheduled, so auto-update stays off until a new
            // activation exists.
            if (workerCode.isBlank()) {
                DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: saved worker code is missing; reauthorization required")
                activationStore.clearActivation()
                stopVpn()
                return Result.success()
            }

            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: validating saved worker code")
            // The WorkerValidationException catch must come before the general Exception catch. A
            // rejected code wipes the activation, while a network or other failure keeps it and
            // retries in 5 minutes.
            val worker = try {
                controller.fetchWorkerCredentials(departmentName, activation.workerCode)
            } catch (invalid: WorkerValidationException) {
                DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: saved worker code is invalid; reauthorization required")
                activationStore.clearActivation()
                stopVpn()
                return Result.success()
            } catch (error: Exception) {
                DebugLogger.error(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: worker validation request failed; keeping current activation", error)
                SchedulerUtils.scheduleRetry(applicationContext, 300_000L)
                return Result.success()
            }
            // A code that still validates but now maps to another orgId or clientId is treated
            // like an invalid one.
            if (worker.orgId != activation.orgId || worker.clientId != activation.clientId) {
                DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: worker identity changed; reauthorization required")
                activationStore.clearActivation()
                stopVpn()
                return Result.success()
            }
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: saved worker code validated successfully")

            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: loading department profile")
            // The subscription is fetched from the URL in the freshly loaded profile, not from the
            // URL stored in the activation.
            val profile = controller.fetchDepartmentProfile(departmentName)
            val subscriptionUrl = profile.url
            val apps = profile.apps
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: department profile loaded; apps=${apps.size}")
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: loading subscription")
            val sub = controller.fetchSubscription(subscriptionUrl)
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: subscription received; configs=${sub.configs.size}, expired=${"expired" in sub.state}, hasConfigs=${sub.hasConfigs}, interval=${sub.interval}")
            val updateTimeMs = System.currentTimeMillis()
            val isExpired = sub.state.contains("expired")
            // An expired or empty subscription still gets saved, with the selection cleared to "".
            // That makes newConfig null below and leads to the stop branch if a VPN was running.
            val updatedActivation = if (isExpired || !sub.hasConfigs) {
                activation.copy(
                    subscriptionUrl = subscriptionUrl,
                    apps = apps,
                    subscriptionRawJson = sub.rawConfig,
                    selectedRemarks = "",
                    profileTitle = sub.profileTitle,
                    announce = sub.announce,
                    profileUpdateInterval = sub.interval,
                    urlPing = sub.urlPing,
                    intervalPing = sub.intervalPing,
                    lastSubscriptionUpdate = updateTimeMs,
                )
            } else {
                // Keep the previously selected config if it is still present, otherwise take the first one
                val selectedConfig = sub.configs.firstOrNull { it.remarks == oldSelectedRemarks }
                // Example: old remarks "A" and new configs [B, A] keep "A"; new configs [B, C]
                // select "B".
                activation.copy(
                    subscriptionUrl = subscriptionUrl,
                    apps = apps,
                    subscriptionRawJson = sub.rawConfig,
                    selectedRemarks = selectedConfig?.remarks ?: sub.configs.first().remarks,
                    profileTitle = sub.profileTitle,
                    announce = sub.announce,
                    profileUpdateInterval = sub.interval,
                    urlPing = sub.urlPing,
                    intervalPing = sub.intervalPing,
                    lastSubscriptionUpdate = updateTimeMs,
                )
            }

            val newRawJson = updatedActivation.subscriptionRawJson
            val newSelectedRemarks = updatedActivation.selectedRemarks
            // Compared with equals, so only a real change to the apps list forces the full restart
            // below.
            val appsChanged = activation.apps != updatedActivation.apps
            val selectedRemarksChanged = oldSelectedRemarks != newSelectedRemarks
            // findConfig is consulted only when both remarks and raw JSON are non-blank, otherwise the
            // config is null. Comparing oldConfig with newConfig catches a changed config that
            // kept the same remarks.
            val oldConfig = if (oldSelectedRemarks.isNotBlank() && oldRawJson.isNotBlank()) {
                Notifier.findConfig(oldRawJson, oldSelectedRemarks)
            } else {
                null
            }
            val newConfig = if (newSelectedRemarks.isNotBlank() && newRawJson.isNotBlank()) {
                Notifier.findConfig(newRawJson, newSelectedRemarks)
            } else {
                null
            }
            // Compared with equals on what findConfig returns. Example: remarks "A" in both, but
            // the server or port behind "A" changed, gives true while selectedRemarksChanged is
            // false.
            val currentConfigChanged = oldConfig != newConfig
            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: change analysis; appsChanged=$appsChanged, selectedRemarksChanged=$selectedRemarksChanged, activeConfigChanged=$currentConfigChanged")

            // The running config disappeared but another one exists in the old subscription:
            // switch to it first so the TUN stays up, then save the new subscription
            val canKeepTunByFallback = vpnWasRunning &&
                sub.hasConfigs &&
                !isExpired &&
                !appsChanged &&
                oldSelectedRemarks.isNotBlank() &&
                oldSelectedRemarks != newSelectedRemarks &&
                oldConfig != null &&
                Notifier.findConfig(oldRawJson, newSelectedRemarks) != null

            // Order matters here. Only remarks change first, so the restart picks the fallback
            // from the old raw JSON still in the store. The new subscription is saved only
            // once that runs, and a failed switch restores the old remarks so the store stays
            // consistent with the old subscription.
            if (canKeepTunByFallback) {
                // Example: the old subscription had A and B with A running, and the new one has
                // only B. newSelectedRemarks becomes "B", B exists in the old raw JSON, so the
                // switch to B happens on old data before the new subscription is stored.
                DebugLogger.info(
                    LogCategory.UPDATE,
                    "StartTM-AutoUpdate",
                    "AUTO UPDATE: active config was removed; switching to fallback before saving new subscription",
                )
                // Only the remarks change; the stored raw JSON is still the old subscription,
                // which the restart reads.
                activationStore.setSelectedRemarks(newSelectedRemarks)
                restartVpn()
                // Waits up to 10 s for the restart to settle; see waitForVpnStable.
                val fallbackConnected = waitForVpnStable()
                if (!fallbackConnected) {
                    DebugLogger.log(
                        LogLevel.ERROR,
                        LogCategory.UPDATE,
                        "StartTM-AutoUpdate",
                        "AUTO UPDATE: fallback config switch did not complete; keeping old subscription",
                        null,
                    )
                    // Returning before saveActivation leaves lastSubscriptionUpdate unchanged, so
                    // the retry in 5 minutes fetches everything again.
                    activationStore.setSelectedRemarks(oldSelectedRemarks)
                    SchedulerUtils.scheduleRetry(applicationContext, 300_000L)
                    return Result.success()
                }
                DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: fallback config is running; saving final subscription")
                activationStore.saveActivation(updatedActivation)
                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: final activation saved after fallback switch; lastSubscriptionUpdate=${updatedActivation.lastSubscriptionUpdate}")
            } else {
                activationStore.saveActivation(updatedActivation)
                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: activation saved; lastSubscriptionUpdate=${updatedActivation.lastSubscriptionUpdate}")

                // With a temporary VPN, vpnWasRunning is false and none of these branches run; the
                // tunnel is only stopped by the finally block.
                if (vpnWasRunning && (isExpired || !sub.hasConfigs)) {
                    DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: subscription expired/empty; stopping previously running VPN")
                    stopVpn()
                } else if (vpnWasRunning && appsChanged) {
                    // Apps changed, so STOP and then START are sent instead of RESTART. The 1.5 s
                    // pause separates the two commands; nothing checks the VPN state between them.
                    DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: apps[] changed; full VPN restart required to rebuild TUN allowlist")
                    stopVpn()
                    delay(1_500L)
                    startVpn()
                } else if (vpnWasRunning) {
                    // RESTART covers both a different selection and a changed config under the
                    // same remarks.
                    if (sub.hasConfigs && (selectedRemarksChanged || currentConfigChanged)) {
                        DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: active config changed; restarting Xray while keeping TUN")
                        restartVpn()
                    } else if (sub.hasConfigs) {
                        DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: subscription updated; active config and apps[] unchanged; VPN untouched")
                    }
                }
            }

            DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: scheduling next subscription update")
            // Uses updatedActivation, so the interval and timestamp from the new subscription
            // drive the next run.
            SchedulerUtils.scheduleNext(applicationContext, updatedActivation)
            DebugLogger.info(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: Worker finished successfully")
            return Result.success()
        } catch (error: Exception) {
            // Any failure in the steps above, including a failed profile or subscription fetch,
            // ends here with a 5-minute retry and the old activation left as stored.
            DebugLogger.error(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE ERROR", error)
            SchedulerUtils.scheduleRetry(applicationContext, 300_000L)
            return Result.success()
        } finally {
            // This runs after every return in the try, including the success path, so a temporary
            // tunnel never outlives the run.
            if (startedTemporaryVpn) {
                DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: stopping temporary VPN")
                try {
                    stopVpn()
                    DebugLogger.verbose(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: temporary VPN stop command sent")
                } catch (error: Exception) {
                    DebugLogger.error(LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: failed to stop temporary VPN", error)
                }
            }
        }
    }

    /**
     * On API 26 and later START goes through NotificationChannelHelper.startForegroundService;
     * older versions use plain startService.
     */
    fun startVpn() {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: sending ACTION_START to StartTmVpnService", null)
        val intent = Intent(applicationContext, StartTmVpnService::class.java).apply {
            action = "ru.zalmetra.starttm.vpn.START"
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.startForegroundService(applicationContext, intent)
        } else {
            applicationContext.startService(intent)
        }
    }

    /**
     * Sent with plain startService on every API level, unlike START.
     */
    fun restartVpn() {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: sending ACTION_RESTART to StartTmVpnService", null)
        val intent = Intent(applicationContext, StartTmVpnService::class.java).apply {
            action = "ru.zalmetra.starttm.vpn.RESTART"
        }
        applicationContext.startService(intent)
    }

    fun stopVpn() {
        DebugLogger.log(LogLevel.VERBOSE, LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: sending ACTION_STOP to StartTmVpnService", null)
        val intent = Intent(applicationContext, StartTmVpnService::class.java).apply {
            action = "ru.zalmetra.starttm.vpn.STOP"
        }
        applicationContext.startService(intent)
    }

    suspend fun waitForVpnConnected(): Boolean {
        // Polls every 500 ms until the 30 s deadline, so about 60 reads at most. Each state is
        // logged only when it differs from the previous read.
        val deadline = System.currentTimeMillis() + 30_000L
        var lastSeenState: VpnState? = null
        while (System.currentTimeMillis() < deadline) {
            val currentState = VpnStateReader.currentState()
            if (currentState != lastSeenState) {
                DebugLogger.log(LogLevel.VERBOSE, LogCategory.UPDATE, "StartTM-AutoUpdate", "AUTO UPDATE: waiting for VPN; state=$currentState", null)
                lastSeenState = currentState
            }
            // Returns on the first CONNECTED read; earlier states are only logged.
            if (currentState == VpnState.CONNECTED) return true
            delay(500L)
        }
        return false
    }

    /**
     * Waits until the VPN is connected again after a restart: either it went through a
     * non-connected state and came back, or it stayed connected for at least one second.
     */
    suspend fun waitForVpnStable(): Boolean {
        // Both timeouts are measured from this moment, which comes right after RESTART was sent.
        val startedAt = System.currentTimeMillis()
        val deadline = startedAt + 10_000L
        val stableGraceMs = 1_000L
        // Once set it stays true, so any later CONNECTED read ends the wait successfully.
        var sawDisconnected = false

        while (System.currentTimeMillis() < deadline) {
            val currentState = VpnStateReader.currentState()
            if (currentState != VpnState.CONNECTED) {
                sawDisconnected = true
            }

            if (sawDisconnected && currentState == VpnState.CONNECTED) {
                return true
            }

            // Covers a restart that finishes between two 50 ms polls. Example: CONNECTED on every
            // read from t = 0 returns true at the first read at or after t = 1_000; a CONNECTING
            // read at t = 200 and CONNECTED at t = 600 return true at t = 600.
            if (!sawDisconnected && currentState == VpnState.CONNECTED) {
                if (System.currentTimeMillis() - startedAt >= stableGraceMs) {
                    return true
                }
            }
            delay(50L)
        }
        // Reached after 10 s without a qualifying CONNECTED read, for example when the VPN stays
        // down the whole time.
        return false
    }
}
