/*
 * In-app debug log. Each call redacts the message, writes it to Android Log at a level picked from
 * the LogLevel ordinal, and appends a LogRecord to a StateFlow-backed list capped at 1500 entries.
 * Readers observe that list through logReader or filter it with getLogs. Nothing is recorded
 * unless both loggingAllowed and loggingEnabled are true; init loads loggingEnabled from
 * SharedPreferences and setLoggingEnabled saves it. Every change to the list happens under lock,
 * so two concurrent read-modify-write updates cannot lose a record.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class DebugLogger {
    /**
     * Volatile so the unlocked fast-path check in init and the flag checks in log see writes made
     * on other threads.
     */
    public static volatile boolean initialized;
    public static volatile boolean loggingAllowed;
    public static volatile boolean loggingEnabled;
    public static Context appContext;
    public static final Object lock = new Object();
    /**
     * Holds an immutable list that is replaced on every change instead of mutated, so each update
     * emits a new value to logReader collectors.
     */
    public static final MutableStateFlow logs = StateFlowKt.MutableStateFlow(CollectionsKt.emptyList());
    public static final StateFlow logReader = FlowKt.asStateFlow(DebugLogger.logs);

    public static void verbose(LogCategory category, String tag, String message) {
        log(LogLevel.VERBOSE, category, tag, message, null);
    }

    public static void error(LogCategory category, String tag, String message, Exception exception) {
        log(LogLevel.ERROR, category, tag, message, exception);
    }

    /**
     * A null category or a null level turns off that filter. Mapping ordinals to ranks throws
     * NoWhenBranchMatchedException for any LogLevel past the first three.
     */
    public static ArrayList getLogs(LogCategory category, LogLevel level) {
        Iterable iterable = (Iterable) logs.getValue();
        ArrayList arrayList = new ArrayList<>();
        for (Object next : iterable) {
            LogRecord logRecord = (LogRecord) next;
            boolean categoryMatches = category == null || logRecord.category == category;
            boolean levelMatches = true;
            if (level != null) {
                int recordRank;
                int ordinal = logRecord.level.ordinal();
                if (ordinal == 0) {
                    recordRank = 0;
                } else if (ordinal == 1) {
                    recordRank = 1;
                } else if (ordinal == 2) {
                    recordRank = 2;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                int requestedRank;
                int requestedOrdinal = level.ordinal();
                if (requestedOrdinal == 0) {
                    requestedRank = 0;
                } else if (requestedOrdinal == 1) {
                    requestedRank = 1;
                } else if (requestedOrdinal == 2) {
                    requestedRank = 2;
                } else {
                    throw new NoWhenBranchMatchedException();
                }
                // Keep only records at or above the requested severity
                if (recordRank > requestedRank) {
                    // For a requested ordinal 1, records of ordinal 0 and 1 pass and ordinal 2 is
                    // dropped.
                    levelMatches = false;
                }
            }
            if (categoryMatches && levelMatches) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public static void info(LogCategory category, String tag, String message) {
        log(LogLevel.INFO, category, tag, message, null);
    }

    /**
     * Double-checked: the volatile read skips locking once initialized, and the second check under
     * lock stops two racing callers from both loading preferences. Only the application context is
     * stored, so a shorter-lived context passed in is not held.
     */
    public static void init(Context context) {
        if (initialized) {
            return;
        }
        synchronized (lock) {
            if (!initialized) {
                Context applicationContext = context.getApplicationContext();
                appContext = applicationContext;

                SharedPreferences prefs = null;

                if (applicationContext != null) {
                    prefs = applicationContext.getSharedPreferences("starttm_developer_settings", Context.MODE_PRIVATE);
                }

                // A missing context or a missing preference leaves logging off.
                loggingEnabled = prefs != null && prefs.getBoolean("logging_enabled", false);

                initialized = true;
            }
        }
    }

    public static String redact(String text) {
        // Each pattern captures a key prefix such as password= as group 1 and the value up to a
        // delimiter as group 2. Replacer builds each substitution, and the patterns run in
        // sequence, each on the output of the one before.
        Iterator it = Arrays.asList(new Regex[]{new Regex("(?i)(ping[_-]?token\\s*[=:]\\s*)([^&\\s,}]+)"), new Regex("(?i)(passwd\\s*[=:?&]\\s*)([^&\\s]+)"), new Regex("(?i)(password\\s*[=:]\\s*)([^&\\s,}]+)"), new Regex("(?i)(\\bcode\\s*[=:?&]\\s*)([^&\\s]+)")}).iterator();
        while (it.hasNext()) {
            text = ((Regex) it.next()).replace(text, new Replacer());
        }
        return text;
    }

    /**
     * The in-memory flag is set first so log reacts at once. The preference is saved
     * asynchronously through apply, and turning logging off also empties the stored records under
     * lock.
     */
    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
        Context context = appContext;
        SharedPreferences prefs = null;
        if (context != null) {
            prefs = context.getSharedPreferences("starttm_developer_settings", Context.MODE_PRIVATE);
        }
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                SharedPreferences.Editor putBoolean = edit.putBoolean("logging_enabled", enabled);
                if (putBoolean != null) {
                    putBoolean.apply();
                }
            }
        }
        if (!enabled) {
            synchronized (lock) {
                logs.setValue(CollectionsKt.emptyList());
            }
        }
    }

    public static void log(LogLevel level, LogCategory category, String tag, String message, Throwable throwable) {
        if (loggingAllowed && loggingEnabled) {
            String redacted = redact(message);
            int ordinal = level.ordinal();
            // Ordinal 0 goes to Log.e, 1 to Log.i and 2 to Log.d; any higher ordinal throws.
            if (ordinal == 0) {
                Log.e(tag, redacted, throwable);
            } else if (ordinal == 1) {
                Log.i(tag, redacted, throwable);
            } else if (ordinal == 2) {
                Log.d(tag, redacted, throwable);
            } else {
                throw new NoWhenBranchMatchedException();
            }
            String errorSummary;
            if (throwable != null) {
                // Anonymous classes have a blank simple name, so the full class name is used
                // instead.
                errorSummary = throwable.getClass().getSimpleName();
                if (StringsKt.isBlank(errorSummary)) {
                    errorSummary = throwable.getClass().getName();
                }
                String errorMessage = throwable.getMessage();
                // The exception message is redacted too, since it can carry the same key=value
                // text; a null message is treated as empty and then left out.
                String redactedError = redact(errorMessage == null ? "" : errorMessage);
                if (!StringsKt.isBlank(redactedError)) {
                    errorSummary = errorSummary + ": " + redactedError;
                }
            } else {
                errorSummary = null;
            }
            // Example: message "sync" with an IOException that has no message gives "sync |
            // IOException".
            String text = errorSummary != null && !StringsKt.isBlank(errorSummary) ? redacted + " | " + errorSummary : redacted;
            LogRecord logRecord = new LogRecord(System.currentTimeMillis(), level, category, tag, text);
            synchronized (lock) {
                List list = (List) logs.getValue();
                // Below 1500 entries the record is appended. At 1500 or more only the last 1499
                // are kept before appending, so the list never exceeds 1500 and the oldest entries
                // are dropped first.
                logs.setValue(list.size() < 1500 ? CollectionsKt.plus(list, logRecord) : CollectionsKt.plus(CollectionsKt.takeLast(list, 1499), logRecord));
            }
        }
    }
}
