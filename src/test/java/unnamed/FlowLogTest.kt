/*
 * Drives DebugLogger through its gate (developer-mode permission plus the switch), its redaction,
 * filtering and 1,500-record cap. It then drives three VpnCheckTask constructors: saving records
 * to a file, a failed save, and the screen reset. Records are read back through getLogs, filtered
 * by category and level. The logger's flags outlast a test, so on() enables them before each test
 * and off() disables them after.
 */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A11: the debug log, saved through VpnCheckTask's default kind and reset through kind 1. */
@RunWith(RobolectricTestRunner::class)
class FlowLogTest {
    private val context = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun logs(category: LogCategory? = null, level: LogLevel? = null) = DebugLogger.getLogs(category, level) as List<LogRecord>

    @Before
    fun on() {
        // Logging records only when both loggingAllowed and the switch are on, so both are set
        // here.
        DebugLogger.init(context)
        DebugLogger.appContext = context
        DebugLogger.loggingAllowed = true
        DebugLogger.setLoggingEnabled(true)
    }

    @After
    fun off() {
        DebugLogger.setLoggingEnabled(false)
        DebugLogger.loggingAllowed = false
    }

    @Test
    fun logIsRedactedFilteredSavedAndReset() {
        // Values of code and ping_token in the query are replaced with ***. The exception is
        // appended as " | Type: message", with the password value masked too.
        DebugLogger.info(LogCategory.API, "net", "GET /worker-passwd/sales?code=481516&ping_token=abc")
        DebugLogger.error(LogCategory.UPDATE, "upd", "failed", RuntimeException("password: hunter2"))
        DebugLogger.verbose(LogCategory.UPDATE, "upd", "detail")
        assertEquals("GET /worker-passwd/sales?code=***&ping_token=***", logs(LogCategory.API).single().message)
        assertEquals(listOf("failed | RuntimeException: password: ***"), logs(LogCategory.UPDATE, LogLevel.ERROR).map { it.message })
        // Three records were made: info, error and verbose. Filtering at INFO returns 2, so the
        // level acts as a minimum that lets ERROR through and drops VERBOSE.
        assertEquals(2, logs(level = LogLevel.INFO).size)

        val status: MutableState<Any?> = mutableStateOf("")
        val saved: MutableState<Any?> = mutableStateOf(0)
        val dir = File(context.filesDir, "logs")
        // Kind 2 saves into dir, filtered to UPDATE with no level filter. The file gets that
        // category's two records, the status gets the file name, and the saved counter goes from 0
        // to 1.
        VpnCheckTask(dir, LogCategory.UPDATE, null, status, saved, 2.toByte()).run()
        val file = dir.listFiles()!!.single()
        assertEquals("Сохранено: " + file.name, status.value)
        assertEquals(1, saved.value)
        val lines = file.readLines()
        assertEquals(2, lines.size)
        // Each line ends with "LEVEL CATEGORY tag: message", using the already-redacted text.
        assertTrue(lines[0], lines[0].endsWith("ERROR UPDATE upd: failed | RuntimeException: password: ***"))

        // A file where the directory should be is reported, not thrown.
        val blocked = File(context.filesDir, "blocked").apply { writeText("x") }
        // A plain file sits where the parent directory should be. The status reports that the logs
        // directory could not be created, and the counter stays at 1.
        VpnCheckTask(File(blocked, "logs"), null, null, status, saved, 2.toByte()).run()
        assertEquals("Ошибка записи: Не удалось создать каталог logs", status.value)
        assertEquals(1, saved.value)

        val expanded: MutableState<Any?> = mutableStateOf("x")
        val news: MutableState<Any?> = mutableStateOf(true)
        val main: MutableState<Any?> = mutableStateOf(false)
        val busy: MutableState<Any?> = mutableStateOf(true)
        // While busy is true, the reset changes nothing.
        VpnCheckTask(busy, status, expanded, news, main).run()
        assertEquals(listOf<Any?>("x", true, false), listOf(expanded.value, news.value, main.value))
        busy.value = false
        // Once busy is false, it clears the status to "", expanded to null and news to false, and
        // sets main to true.
        VpnCheckTask(busy, status, expanded, news, main).run()
        assertEquals(listOf<Any?>("", null, false, true), listOf(status.value, expanded.value, news.value, main.value))
    }

    @Test
    fun loggingNeedsDeveloperModeAndTheSwitchAndDisablingClears() {
        DebugLogger.loggingAllowed = false
        DebugLogger.info(LogCategory.API, "t", "hidden")
        assertTrue(logs().isEmpty())
        DebugLogger.loggingAllowed = true
        DebugLogger.info(LogCategory.API, "t", "shown")
        assertEquals(1, logs().size)
        // Turning the switch off also drops the records already kept, and stores false under
        // logging_enabled in the developer-settings preferences.
        DebugLogger.setLoggingEnabled(false)
        assertTrue(logs().isEmpty())
        DebugLogger.info(LogCategory.API, "t", "off")
        assertTrue(logs().isEmpty())
        assertEquals(false, context.getSharedPreferences("starttm_developer_settings", 0).getBoolean("logging_enabled", true))
    }

    @Test
    fun keepsTheLast1500Records() {
        // 1,600 records in, the first 100 dropped: the oldest left is m100 and the newest m1599.
        repeat(1600) { DebugLogger.verbose(LogCategory.PING, "t", "m$it") }
        val all = logs()
        assertEquals(1500, all.size)
        assertEquals("m100", all.first().message)
        assertEquals("m1599", all.last().message)
    }
}
