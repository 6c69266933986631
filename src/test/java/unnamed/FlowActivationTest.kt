package unnamed

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

/** A2 and A10: activation by worker code and developer mode, with their lockouts. */
@RunWith(RobolectricTestRunner::class)
class FlowActivationTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fiveWrongAttemptsLockForThreeMinutesUntilTheCooldownClears() {
        val now = System.currentTimeMillis()
        repeat(4) { assertEquals(0L, registerCodeAttempt(context)) }
        val until = registerCodeAttempt(context)
        assertTrue(until - now in 180_000L..181_000L)
        assertEquals(until, registerCodeAttempt(context))
        repeat(4) { assertEquals(0L, registerDeveloperModeAttempt(context)) }

        val deadline = mutableStateOf(0L)
        val remaining = mutableStateOf(0L)
        val error = mutableStateOf<String?>("locked")
        @Suppress("UNCHECKED_CAST")
        val cooldown = CooldownResetCoroutine(context, deadline, remaining, error, Continuation(EmptyCoroutineContext) {}, 0) as suspend CoroutineScope.() -> Unit
        runBlocking {
            deadline.value = System.currentTimeMillis() + 2_500L
            val job = launch(block = cooldown)
            delay(100L)
            assertTrue(remaining.value in 2L..3L)
            job.join()
        }
        assertEquals(listOf<Any?>(0L, 0L, null), listOf(deadline.value, remaining.value, error.value))
        assertTrue(context.getSharedPreferences("starttm_code_attempts", 0).all.isEmpty())
        assertEquals(4, context.getSharedPreferences("starttm_developer_mode_attempts", 0).getInt("count", 0))
    }
}
