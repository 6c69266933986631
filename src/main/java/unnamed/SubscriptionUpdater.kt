/*
 * Refreshes a subscription on the IO dispatcher and applies the result. The activation is copied
 * with the new profile data, saved, and passed to the scheduler and the saved callback. The VPN
 * service is then stopped or restarted to match. Compose state carries the outcome:
 * selectedRemarks gets the chosen configuration, message gets the text shown to the user, and
 * loading is cleared on every path. A WorkerValidationException clears the stored activation,
 * stops a running VPN and requests reauthorization. Any other Exception is logged and reported as
 * a failure message.
 */
package unnamed

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalmetra.starttm.vpn.StartTmVpnService

class SubscriptionUpdater(
    private val activation: Activation,
    private val repository: ActivationStore,
    private val context: Context,
    private val savedCallback: ActivationCallback,
    private val reauthCallback: ReauthCallback,
    private val selectedRemarks: MutableState<String>,
    private val message: MutableState<String>,
    private val loading: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // The destructured pair splits the work: profile supplies the URL and apps, and data
            // supplies the configurations plus the ping, interval, title and announce values.
            val (profile, data) = withContext(Dispatchers.IO) {
                SubscriptionRefresh(context, activation = activation).run()
            }
            // One timestamp is taken after the refresh returns and is stored as
            // lastSubscriptionUpdate in either branch.
            val updatedAtMillis = System.currentTimeMillis()
            val apps = profile.apps.toList()
            // With no configurations the activation is still saved, with empty raw JSON and remarks, so the
            // subscription URL, apps and interval stay current.
            if (data.configs.isEmpty()) {
                val updatedActivation = activation.copy(
                    subscriptionUrl = profile.url,
                    apps = apps,
                    subscriptionRawJson = "",
                    selectedRemarks = "",
                    urlPing = data.urlPing,
                    intervalPing = data.intervalPing,
                    profileUpdateInterval = data.interval,
                    profileTitle = data.profileTitle,
                    announce = data.announce,
                    lastSubscriptionUpdate = updatedAtMillis
                )
                repository.saveActivation(updatedActivation)
                SchedulerUtils.update(context, activation = updatedActivation)
                DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "Обновление сохранено: действующих VPN-конфигураций нет", null)
                selectedRemarks.value = ""
                // The callback receives updatedActivation, not the activation this updater was
                // constructed with.
                savedCallback.onActivationSaved(activation = updatedActivation)

                // Every state other than DISCONNECTED gets a STOP request, not only CONNECTED,
                // because the saved activation now holds no configuration.
                val currentVpnState = VpnStateReader.currentState()
                if (currentVpnState != VpnState.DISCONNECTED) {
                    context.startService(
                        Intent(context, StartTmVpnService::class.java).apply {
                            action = "ru.zalmetra.starttm.vpn.STOP"
                        }
                    )
                    DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "VPN остановлен: подписка не содержит действующих конфигураций", null)
                }
                DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "Обновление подписки завершено", null)
                message.value = "В подписке нет действующих VPN-конфигураций."
            } else {
                // Keep the previously chosen configuration if it is still offered, else take the first one
                val selected = data.configs
                    .firstOrNull { it.remarks == activation.selectedRemarks }
                    ?: data.configs.first()
                // Selection example: if the stored remarks were "B" and the configs are A, B, C,
                // then B is kept. With only A and C offered, A is chosen.
                val updatedActivation = activation.copy(
                    subscriptionUrl = profile.url,
                    apps = apps,
                    subscriptionRawJson = data.rawConfig,
                    selectedRemarks = selected.remarks,
                    urlPing = data.urlPing,
                    intervalPing = data.intervalPing,
                    profileUpdateInterval = data.interval,
                    profileTitle = data.profileTitle,
                    announce = data.announce,
                    lastSubscriptionUpdate = updatedAtMillis
                )
                // Persisted before the scheduler and savedCallback are updated, so both are given
                // the activation that is already stored.
                repository.saveActivation(updatedActivation)
                DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "Новые данные подписки сохранены: configs=${data.configs.size}, apps=${apps.size}", null)
                SchedulerUtils.update(context, activation = updatedActivation)
                selectedRemarks.value = selected.remarks
                savedCallback.onActivationSaved(activation = updatedActivation)

                // Only CONNECTED gets RESTART. Any other state gets no request here, unlike the
                // empty branch, which stops every state that is not DISCONNECTED.
                if (VpnStateReader.currentState() == VpnState.CONNECTED) {
                    context.startService(
                        Intent(context, StartTmVpnService::class.java).apply {
                            action = "ru.zalmetra.starttm.vpn.RESTART"
                        }
                    )
                    DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "Запрошен перезапуск VPN после обновления подписки", null)
                }
                DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "Обновление подписки успешно завершено", null)
                message.value = "Подписка обновлена."
            }
        } catch (e: WorkerValidationException) {
            DebugLogger.log(LogLevel.INFO, LogCategory.UPDATE, "MainActivity", "Сохранённый код-пароль недействителен; требуется повторная авторизация", null)
            // The stored activation is cleared before the VPN is stopped and before the reauth
            // callback runs.
            repository.clearActivation()
            if (VpnStateReader.currentState() != VpnState.DISCONNECTED) {
                context.startService(
                    Intent(context, StartTmVpnService::class.java).apply {
                        action = "ru.zalmetra.starttm.vpn.STOP"
                    }
                )
            }
            reauthCallback.onReauthRequired()
        } catch (e: Exception) {
            DebugLogger.log(LogLevel.ERROR, LogCategory.UPDATE, "MainActivity", "Ошибка обновления подписки: ${e.javaClass.simpleName}", null)
            message.value = "Не удалось обновить подписку. Старые настройки сохранены."
        } finally {
            // Runs after success and after both catch paths, so the loading flag is reset however
            // the update ends.
            loading.value = false
        }
    }
}
