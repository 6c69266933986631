/*
 * Runs the activation screen's code check, its lockout cooldown and the two attempt counters under
 * Robolectric, against the server that FlowServer starts before each test and restores after it.
 * Each attempt builds a fresh ActivationCodeLambda over Compose states kept by the caller and runs
 * it blocking, so lockout, countdown and error carry from one attempt to the next. The lockout
 * test relies on its order: wrong codes, a refused right code, the cooldown, then an accepted
 * right code.
 */
package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/** A2 and A10: the code lockout and its cooldown, the activation's error texts and the attempt counters (the screen's paths are in MainActivityTest). */
@RunWith(RobolectricTestRunner::class)
class FlowActivationTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so the saved management-server preference points at a server that
     * answers each attempt.
     */
    @Before
    fun server() = FlowServer.start(context)

    @After
    fun stop() = FlowServer.stop()

    @Test
    fun wrongCodesLockOutUntilTheCooldownClearsAndARightCodeIsScheduled() {
        // The department whose codes the server checks; attempts read it through this state.
        val department = mutableStateOf<String?>("sales")
        var activated: Activation? = null
        // Starts true, and each attempt sets it true again and asserts false afterwards, so every
        // path through the lambda must clear it.
        val busy = mutableStateOf(true)
        // Holds an epoch-millis deadline, where 0 means no lockout.
        val lockout = mutableStateOf(0L)
        val countdown = mutableStateOf(0L)
        val error = mutableStateOf<String?>(null)
        fun attempt(code: String) = runBlocking {
            busy.value = true
            ActivationCodeLambda(context, { activated = it }, busy, code, "device", department, lockout, countdown, error).invoke(this)
            assertFalse(busy.value)
        }
        // The counter test below shows the fifth wrong attempt returns a deadline, so lockout
        // moves into the future, countdown shows 180 seconds and no error text is left.
        repeat(5) { attempt("000000") }
        assertTrue(lockout.value > System.currentTimeMillis())
        assertEquals(listOf<Any?>(180L, null), listOf(countdown.value, error.value))
        // While locked out, even the code that succeeds later activates nothing.
        attempt("481516")
        assertNull(activated)

        // The cooldown, its deadline brought near so the test stays short.
        lockout.value = System.currentTimeMillis() + 300L
        // The coroutine object is cast to a suspend block so that launch can run it; its
        // continuation argument does nothing and its last argument is 0.
        @Suppress("UNCHECKED_CAST")
        val cooldown = CooldownResetCoroutine(context, lockout, countdown, error, Continuation(EmptyCoroutineContext) {}, 0) as suspend CoroutineScope.() -> Unit
        // join returns only once the cooldown has run past the deadline, which is about 300 ms
        // away.
        runBlocking { launch(block = cooldown).join() }
        assertEquals(listOf<Any?>(0L, 0L, null), listOf(lockout.value, countdown.value, error.value))
        // The cooldown also empties the code-attempt preferences, so the next wrong code would
        // start a new count of five.
        assertTrue(context.getSharedPreferences("starttm_code_attempts", 0).all.isEmpty())
        attempt("481516")
        val saved = ActivationStore(context).loadActivation()!!
        assertEquals(saved, activated)
        // The next run must fall 43,200,000 ms (12 × 3,600,000, that is 12 hours) after the saved
        // update time, within one second.
        assertEquals((saved.lastSubscriptionUpdate + 43_200_000L).toDouble(), WorkManager.getInstance(context).nextRunAt(SchedulerUtils.WORK_NAME)!!.toDouble(), 1_000.0)
    }

    @Test
    fun activationErrorsSayWhatFailed() {
        val error = mutableStateOf<String?>(null)
        fun attempt(department: String, code: String) = runBlocking {
            // Each attempt uses fresh busy, lockout and countdown states, so no lockout from an
            // earlier attempt affects it; only error is shared, and the helper returns it.
            ActivationCodeLambda(context, {}, mutableStateOf(true), code, "device", mutableStateOf(department), mutableStateOf(0L), mutableStateOf(0L), error).invoke(this)
            error.value
        }
        // A department whose subscription holds no working VPN configurations is refused with that
        // text, and an unknown department with the "could not check the code" text.
        assertEquals("Подписка не содержит действующих VPN-конфигураций.", attempt("archive", "100500"))
        assertEquals("Не удалось проверить код. Повторите попытку.", attempt("nowhere", "1"))
        // Breaks only the subscription body, so the code is accepted but the data fails, which
        // gives its own message.
        FlowServer.department("support").put("body", "{broken")
        assertEquals("Код подтверждён, но не удалось получить или обработать данные подписки. Повторите попытку.", attempt("support", "777000"))
        // Points the saved server at port 1 on loopback, where nothing listens, which gives the
        // connection-failure message.
        ActivationStore(context).prefs.edit().putString("current_management_server", "https://127.0.0.1:1").commit()
        assertEquals("Не удалось подключиться к серверу. Проверьте интернет-соединение.", attempt("sales", "481516"))
        // None of these four failures stored an activation.
        assertNull(ActivationStore(context).loadActivation())
    }

    @Test
    fun fiveWrongAttemptsLockForThreeMinutesAndTheTwoCountersStayApart() {
        // The first four wrong codes return 0. The fifth returns a deadline 180,000 ms after a
        // moment inside the call, and a sixth returns the same deadline rather than extending it.
        repeat(4) { assertEquals(0L, registerCodeAttempt(context)) }
        val before = System.currentTimeMillis()
        val until = registerCodeAttempt(context)
        assertTrue(until - 180_000L in before..System.currentTimeMillis())
        assertEquals(until, registerCodeAttempt(context))
        // Developer-mode attempts use their own preferences file, so four of them leave code
        // attempts untouched and store a count of 4.
        repeat(4) { assertEquals(0L, registerDeveloperModeAttempt(context)) }
        assertEquals(4, context.getSharedPreferences("starttm_developer_mode_attempts", 0).getInt("count", 0))
    }
}
