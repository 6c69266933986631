package unnamed

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zalmetra.starttm.vpn.StartTmVpnService

/**
 * Refreshes the stored activation from the network and reports the outcome through the state
 * holders passed in.
 */
class SubscriptionUpdater(
    private val request: Activation,
    private val repository: ActivationStore,
    private val context: Context,
    private val vpnController: Transformer,
    private val callback: CompletionCallback,
    private val selectedConfigId: MutableState<String>,
    private val message: MutableState<String>,
    private val loading: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Only the network check runs on the IO dispatcher. Everything after it resumes on the
            // caller's context, so the state writes below happen there.
            val (access, data) = withContext(Dispatchers.IO) {
                DeveloperModeCheck(context, request = request).run()
            }
            val activatedAtMillis = System.currentTimeMillis()
            val rawApps = access.apps
            val accessPassword = access.accessPassword
            val apps = rawApps.w0()
            // With no configurations the activation is still saved, with empty config ids, so the
            // password, apps and expiry stay current.
            if (data.configs.isEmpty()) {
                val updatedActivation = Activation.create(
                    request = request,
                    accessPassword = accessPassword,
                    apps = apps,
                    activeConfigUid = "",
                    preferredConfigId = "",
                    configId = data.configId,
                    displayName = data.displayName,
                    expiresAt = data.expiresAt,
                    bonusNameOnSite = data.bonusNameOnSite,
                    supportContact = data.supportContact,
                    activatedAtMillis = activatedAtMillis
                )
                repository.saveActivation(data = updatedActivation)
                SchedulerUtils.update(context, activation = updatedActivation)
                DebugLogger.log(
                    level = LogLevel.INFO,
                    category = LogCategory.UPDATE,
                    source = "MainActivity",
                    message = "Обновление сохранено: действующих VPN-конфигураций нет"
                )
                selectedConfigId.value = ""
                vpnController.transform(activation = updatedActivation)

                val currentVpnState = VpnStateReader.read()
                // Any state other than DISCONNECTED counts as running, so a tunnel that is still
                // connecting is stopped too.
                if (currentVpnState != VpnState.DISCONNECTED) {
                    context.startService(
                        Intent(context, StartTmVpnService::class.java).apply {
                            action = "ru.zalmetra.starttm.vpn.STOP"
                        }
                    )
                    DebugLogger.log(
                        level = LogLevel.INFO,
                        category = LogCategory.UPDATE,
                        source = "MainActivity",
                        message = "VPN остановлен: подписка не содержит действующих конфигураций"
                    )
                }
                DebugLogger.log(
                    level = LogLevel.INFO,
                    category = LogCategory.UPDATE,
                    source = "MainActivity",
                    message = "Обновление подписки завершено"
                )
                message.value = "В подписке нет действующих VPN-конфигураций."
            } else {
                val oldSelectedUid = data.activeConfigUid
                val configId = data.configId
                val displayName = data.displayName
                val bonusNameOnSite = data.bonusNameOnSite
                val supportContact = data.supportContact
                // Keep the previously chosen configuration if it is still offered, else take the first one
                val selected = data.configs
                    .firstOrNull { it.id == request.preferredConfigId }
                    ?: data.configs.j0()
                val newSelectedUid = selected.id
                val updatedActivation = Activation.create(
                    request = request,
                    accessPassword = accessPassword,
                    apps = apps,
                    activeConfigUid = oldSelectedUid,
                    preferredConfigId = newSelectedUid,
                    configId = configId,
                    displayName = displayName,
                    expiresAt = data.expiresAt,
                    bonusNameOnSite = bonusNameOnSite,
                    supportContact = supportContact,
                    activatedAtMillis = activatedAtMillis
                )
                // Persisted before the scheduler and the controller are updated, so both are given
                // the activation that is already stored.
                repository.saveActivation(data = updatedActivation)
                DebugLogger.log(
                    level = LogLevel.INFO,
                    category = LogCategory.UPDATE,
                    source = "MainActivity",
                    message = "Новые данные подписки сохранены: configs=${data.configs.size}, apps=${apps.size}"
                )
                SchedulerUtils.update(context, activation = updatedActivation)
                selectedConfigId.value = newSelectedUid
                vpnController.transform(activation = updatedActivation)

                // Only a fully connected tunnel is restarted to pick up the new configurations.
                // Unlike the empty case, a disconnected or transitional tunnel is left alone.
                if (VpnStateReader.read() == VpnState.CONNECTED) {
                    context.startService(
                        Intent(context, StartTmVpnService::class.java).apply {
                            action = "ru.zalmetra.starttm.vpn.RESTART"
                        }
                    )
                    DebugLogger.log(
                        level = LogLevel.INFO,
                        category = LogCategory.UPDATE,
                        source = "MainActivity",
                        message = "Запрошен перезапуск VPN после обновления подписки"
                    )
                }
                DebugLogger.log(
                    level = LogLevel.INFO,
                    category = LogCategory.UPDATE,
                    source = "MainActivity",
                    message = "Обновление подписки успешно завершено"
                )
                message.value = "Подписка обновлена."
            }
        } catch (e: WorkerValidationException) {
            DebugLogger.log(
                level = LogLevel.INFO,
                category = LogCategory.UPDATE,
                source = "MainActivity",
                message = "Сохранённый код-пароль недействителен; требуется повторная авторизация"
            )
            repository.clearActivation()
            if (VpnStateReader.read() != VpnState.DISCONNECTED) {
                context.startService(
                    Intent(context, StartTmVpnService::class.java).apply {
                        action = "ru.zalmetra.starttm.vpn.STOP"
                    }
                )
            }
            callback.onComplete()
        } catch (e: Exception) {
            DebugLogger.log(
                level = LogLevel.ERROR,
                category = LogCategory.UPDATE,
                source = "MainActivity",
                message = "Ошибка обновления подписки: ${e.javaClass.simpleName}"
            )
            message.value = "Не удалось обновить подписку. Старые настройки сохранены."
        } finally {
            // Runs on every path, including the callback path and failures, so the loading flag is
            // always cleared.
            loading.value = false
        }
    }
}
