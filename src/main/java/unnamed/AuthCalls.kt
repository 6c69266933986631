package unnamed

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID

/** Wrong worker code (or a code tried while the code lockout runs). */
class InvalidCodeException : Exception("Код неверный")

/** Wrong developer password (or one tried while the password lockout runs). */
class InvalidPasswordException : Exception("Пароль неверный")

/** Tells the caller how far activation got: once the code is confirmed, later failures are about the subscription. */
class VerificationProgress {
    @JvmField
    var codeConfirmed = false
}

private const val MAX_ATTEMPTS = 5
private const val LOCKOUT_MS = 180_000L

/** The attempt files keep "count" and, once locked, "lockout_until"; cleared on success or when the cooldown ends. */
private fun lockedUntil(context: Context, file: String): Long =
    context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong("lockout_until", 0L)

/** Counts a failed attempt; returns the lockout's end (ms) once MAX_ATTEMPTS are used up, else 0. */
private fun registerAttempt(context: Context, file: String): Long {
    val prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE)
    val now = System.currentTimeMillis()
    val until = prefs.getLong("lockout_until", 0L)
    if (until > now) return until
    val count = prefs.getInt("count", 0) + 1
    val lockout = if (count >= MAX_ATTEMPTS) now + LOCKOUT_MS else 0L
    prefs.edit().putInt("count", if (lockout > 0L) 0 else count).putLong("lockout_until", lockout).apply()
    return lockout
}

fun registerCodeAttempt(context: Context): Long = registerAttempt(context, "starttm_code_attempts")

fun registerDeveloperModeAttempt(context: Context): Long = registerAttempt(context, "starttm_developer_mode_attempts")

/** A failure to reach the server (any I/O error in the cause chain), as opposed to an answer. */
fun isConnectionError(e: Throwable): Boolean = generateSequence(e) { it.cause }.any { it is IOException }

/** The device id the management requests carry, made once and kept in starttm_settings. */
fun deviceId(context: Context): String {
    val settings = context.getSharedPreferences("starttm_settings", Context.MODE_PRIVATE)
    return settings.getString("device_id", null)?.takeIf { it.isNotBlank() }
        ?: UUID.randomUUID().toString().replace("-", "").also { settings.edit().putString("device_id", it).apply() }
}

/**
 * Activates with a worker code for the chosen department: checks the code, loads the department's
 * profile and subscription, and saves the activation.
 */
fun redeemCode(code: String, context: Context, progress: VerificationProgress, deviceId: String, department: MutableState<String?>): Activation {
    if (lockedUntil(context, "starttm_code_attempts") > System.currentTimeMillis()) throw InvalidCodeException()
    val name = department.value ?: throw IllegalStateException("Отдел не выбран")
    val store = ActivationStore(context)
    val controller = StartTmController(deviceId, store)
    StartTmController.refreshManagementServer(controller, false, 3)
    val identity = try {
        controller.fetchWorkerCredentials(name, code)
    } catch (e: WorkerValidationException) {
        throw InvalidCodeException()
    }
    progress.codeConfirmed = true
    val profile = controller.fetchDepartmentProfile(name)
    val sub = controller.fetchSubscription(profile.url)
    if (sub.configs.isEmpty()) throw Exception("В подписке нет действующих VPN-конфигураций.")
    val activation = Activation(
        name, name, identity.orgId, identity.clientId, identity.pingToken, code, profile.url, profile.apps,
        sub.rawConfig, sub.configs.first().remarks, sub.urlPing, sub.intervalPing, sub.interval, sub.profileTitle,
        sub.announce, System.currentTimeMillis(),
    )
    store.saveActivation(activation)
    SchedulerUtils.update(context, activation)
    return activation
}

/** The developer password check at /developer-mode/; password carries the typed password. */
class DeveloperModeCheck(context: Context, password: MutableState<String>) {
    @JvmField
    val timestamp: Long

    init {
        if (lockedUntil(context, "starttm_developer_mode_attempts") > System.currentTimeMillis()) throw InvalidPasswordException()
        val controller = StartTmController(deviceId(context), ActivationStore(context))
        try {
            controller.httpGet(controller.managementServer + "/developer-mode/?password=" + URLEncoder.encode(password.value, "UTF-8"))
        } catch (e: Exception) {
            if (e.message == "Пароль неверный") throw InvalidPasswordException()
            throw e
        }
        timestamp = System.currentTimeMillis()
    }
}

/** The manual update's network part: the same worker-code check, then the department profile and its subscription. */
class SubscriptionRefresh(private val context: Context, private val activation: Activation) {
    fun run(): Pair<DepartmentProfile, SubscriptionResponse> {
        val controller = StartTmController(deviceId(context), ActivationStore(context))
        controller.fetchWorkerCredentials(activation.departmentName, activation.workerCode)
        val profile = controller.fetchDepartmentProfile(activation.departmentName)
        return profile to controller.fetchSubscription(profile.url)
    }
}
