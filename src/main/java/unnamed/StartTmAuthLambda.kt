/*
 * Runs a developer-mode unlock or a code redemption on the IO dispatcher, then writes the outcome
 * into Compose state holders supplied by the caller. On success, each clears its attempt counter
 * in SharedPreferences. A rejected password or code records an attempt and either starts a lockout
 * or sets an error message. Both clear their busy flag in a finally block.
 */
package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own; each call writes to the holders the caller owns.
 */
class DeveloperModeUnlockLambda(
    val context: Context,
    val password: MutableState<String>,
    val trialRemaining: MutableState<Long>,
    val retryTime: MutableState<Long>,
    val developerMode: MutableState<Boolean>,
    val loggingOn: MutableState<Boolean>,
    val pending: MutableState<Boolean>,
    val message: MutableState<String?>,
    val lockoutStartedAt: MutableState<Long>,
    val busyState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val result = withContext(Dispatchers.IO) {
                DeveloperModeCheck(context, password)
            }
            // Resetting this store means earlier failed attempts no longer count toward a lockout.
            context.getSharedPreferences("starttm_developer_mode_attempts", Context.MODE_PRIVATE).edit().clear().apply()
            trialRemaining.value = 0L
            retryTime.value = result.timestamp
            developerMode.value = true
            DebugLogger.setLoggingEnabled(false)
            loggingOn.value = false
            // Logging is turned off, and its UI flag updated to match, before logging is allowed,
            // so unlocking does not start logging by itself.
            DebugLogger.loggingAllowed = true
            pending.value = false
            password.value = ""
            message.value = null
        } catch (e: InvalidPasswordException) {
            // A positive value means too many failed attempts: start the lockout instead of showing an error
            val lockout = registerDeveloperModeAttempt(context)
            password.value = ""
            // For zero or a negative result, only the wrong-password message is shown; the
            // password field has already been cleared.
            if (lockout > 0L) {
                trialRemaining.value = lockout
                lockoutStartedAt.value = System.currentTimeMillis()
                pending.value = false
                message.value = null
            } else {
                message.value = "Неверный пароль."
            }
        } catch (e: Exception) {
            message.value = "Не удалось подключиться к серверу."
        } finally {
            busyState.value = false
        }
    }
}

class ActivationCodeLambda(
    val context: Context,
    val onSuccess: (Activation) -> Unit,
    val busy: MutableState<Boolean>,
    val code: String,
    val deviceId: String,
    val department: MutableState<String?>,
    val codeLockout: MutableState<Long>,
    val countdownSeconds: MutableState<Long>,
    val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Does nothing unless the caller has set busy to true before invoking.
        if (!busy.value) {
            return
        }
        // Shared with redeemCode, so the catch blocks can tell whether the code was accepted
        // before a later step failed.
        val progress = VerificationProgress()
        try {
            val activation = withContext(Dispatchers.IO) {
                redeemCode(code, context, progress, deviceId, department)
            }
            context.getSharedPreferences("starttm_code_attempts", Context.MODE_PRIVATE).edit().clear().apply()
            onSuccess(activation)
        } catch (e: InvalidCodeException) {
            // A positive value means too many failed attempts: start the lockout instead of showing an error
            val lockout = registerCodeAttempt(context)
            if (lockout > 0L) {
                codeLockout.value = lockout
                // Each new lockout restarts the countdown at 180, whatever the lockout value.
                countdownSeconds.value = 180L
                error.value = null
            } else {
                error.value = "Неверный код. Проверьте введённые данные."
            }
        } catch (e: Exception) {
            // Compares the exact message text, so changing that wording where it is thrown sends
            // this case to the later branches.
            if (e.message == "В подписке нет действующих VPN-конфигураций.") {
                error.value = "Подписка не содержит действующих VPN-конфигураций."
            } else if (isConnectionError(e)) {
                error.value = "Не удалось подключиться к серверу. Проверьте интернет-соединение."
            } else if (progress.codeConfirmed) {
                error.value = "Код подтверждён, но не удалось получить или обработать данные подписки. Повторите попытку."
            } else {
                error.value = "Не удалось проверить код. Повторите попытку."
            }
        } finally {
            // Also runs after success, so busy is cleared once onSuccess has returned.
            busy.value = false
        }
    }
}
