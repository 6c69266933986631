/*
 * Runs one of three UI actions picked by the variant byte, sharing three untyped arguments and two
 * Compose states. Variant 0 handles a connection-check request: it shows a status message when not
 * connected, sends a check intent to StartTmVpnService when a check is allowed, or reports the
 * wait otherwise. Variant 1 resets screen states, and any other variant writes filtered debug logs
 * to a timestamped file, reporting the outcome in primaryState and counting successes in
 * secondaryState.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import androidx.compose.runtime.MutableState;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.CoroutineScope;

import ru.zalmetra.starttm.vpn.StartTmVpnService;

public final class VpnCheckTask implements Callback0 {

    public final byte variant;

    /**
     * Per variant: the VpnState for 0, a MutableState set to null for 1, otherwise the log
     * directory.
     */
    public final Object firstArg;

    /**
     * Per variant: the Context for 0, a MutableState set to false for 1, otherwise the LogCategory
     * filter.
     */
    public final Object secondArg;

    /**
     * Per variant: the CoroutineScope for 0, a MutableState set to true for 1, otherwise the
     * LogLevel filter.
     */
    public final Object thirdArg;

    /**
     * A Boolean busy flag for variant 1 and a String status text for the log variant; variant 0
     * hands it to VpnScreens.updateStatus.
     */
    public final MutableState primaryState;

    /**
     * Status text for variant 1 and an integer count of saved log files for the log variant.
     */
    public final MutableState secondaryState;

    /**
     * Builds variant 1, which resets the three extra states and the text in statusState only
     * while busyState is false.
     */
    public VpnCheckTask(MutableState busyState, MutableState statusState, MutableState expandedState, MutableState newsExpandedState, MutableState mainExpandedState) {
        this.variant = (byte) 1;
        this.primaryState = busyState;
        this.secondaryState = statusState;
        this.firstArg = expandedState;
        this.secondArg = newsExpandedState;
        this.thirdArg = mainExpandedState;
    }

    @Override
    public final Object run() {
        String message;
        byte kind = this.variant;
        Unit unit = Unit.INSTANCE;
        MutableState secondary = this.secondaryState;
        MutableState primary = this.primaryState;
        Object third = this.thirdArg;
        Object second = this.secondArg;
        Object first = this.firstArg;
        switch (kind) {
            case 0:
                VpnState vpnState = (VpnState) first;
                Context context = (Context) second;
                CoroutineScope scope = (CoroutineScope) third;
                if (vpnState != VpnState.CONNECTED) {
                    VpnScreens.updateStatus(scope, primary, secondary, "Сначала нажмите СТАРТ");
                } else if (((PingState) StartTmVpnService.CHECK_STATE.getValue()) != PingState.CHECKING) {
                    // Reached only when no check is in progress; while one runs, the request is
                    // dropped without a message.
                    StateHolder stateHolder = StartTmVpnService.CHECK_AVAILABLE;
                    if (((Boolean) stateHolder.getValue()).booleanValue()) {
                        Intent intent = new Intent(context, (Class<?>) StartTmVpnService.class);
                        intent.setAction("ru.zalmetra.starttm.vpn.CHECK_CONNECTION");
                        context.startService(intent);
                    } else {
                        boolean allowed = ((Boolean) stateHolder.getValue()).booleanValue();
                        long seconds = 0L;
                        if (!allowed) {
                            // Time left until CHECK_AVAILABLE_AT, e.g. 1500 ms rounds up to (999 +
                            // 1500) / 1000 = 2 s, and a passed deadline gives 0.
                            long remainingMs = ((Number) StartTmVpnService.CHECK_AVAILABLE_AT.getValue()).longValue() - System.currentTimeMillis();
                            // Round the remaining time up to whole seconds
                            seconds = remainingMs <= 0 ? 0L : (999 + remainingMs) / 1000;
                        }
                        // The displayed wait is never below one second, so a just-passed deadline
                        // shows 1 rather than 0.
                        VpnScreens.updateStatus(scope, primary, secondary, "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u0431\u0443\u0434\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0447\u0435\u0440\u0435\u0437 " + (seconds < 1 ? 1L : seconds) + " \u0441\u0435\u043a.");
                    }
                }
                return unit;
            case 1:
                // When primary, the busy flag here, is true, all states are left untouched.
                if (!((Boolean) primary.getValue()).booleanValue()) {
                    secondary.setValue("");
                    ((MutableState) first).setValue(null);
                    ((MutableState) second).setValue(Boolean.FALSE);
                    ((MutableState) third).setValue(Boolean.TRUE);
                }
                return unit;
            default:
                File file = (File) first;
                LogCategory logCategory = (LogCategory) second;
                LogLevel logLevel = (LogLevel) third;
                try {
                    // A missing directory that mkdirs cannot create throws below, and the catch
                    // turns that into an error status.
                    if (file.exists() || file.mkdirs()) {
                        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());
                        File logFile = new File(file, "starttm_" + timestamp + ".log");
                        Object lock = DebugLogger.lock;
                        List logs = DebugLogger.getLogs(logCategory, logLevel);
                        // A limit of -1 joins every log entry, one per line, each mapped by
                        // ValueMapper variant 17.
                        String text = CollectionsKt.joinToString(logs, "\n", "", "", -1, "...", new ValueMapper((byte) 17));
                        Charset charset = StandardCharsets.UTF_8;
                        FileOutputStream fileOutputStream = new FileOutputStream(logFile);
                        try {
                            fileOutputStream.write(text.getBytes(charset));
                        } catch (Throwable error) {
                            CloseableKt.closeFinally(fileOutputStream, error);
                            throw error;
                        }
                        // Closed here only on the success path, before the status and counter
                        // change, so a failing close also ends in an error status.
                        fileOutputStream.close();
                        primary.setValue("Сохранено: " + logFile.getName());
                        secondary.setValue(Integer.valueOf(((Number) secondary.getValue()).intValue() + 1));
                    } else {
                        throw new IllegalStateException("Не удалось создать каталог logs");
                    }
                } catch (Exception ex) {
                    // Any exception, the directory one included, ends in an error status; a null
                    // message falls back to fixed text and the counter stays unchanged.
                    message = ex.getMessage();
                    primary.setValue("Ошибка записи: ".concat(message == null ? "неизвестная ошибка" : message));
                }
                return unit;
        }
    }

    /**
     * General constructor; the argument types must match what run casts for the chosen variant, or
     * run throws ClassCastException.
     */
    public VpnCheckTask(Object first, Object second, Object third, MutableState primary, MutableState secondary, byte variant) {
        this.variant = variant;
        this.firstArg = first;
        this.secondArg = second;
        this.thirdArg = third;
        this.primaryState = primary;
        this.secondaryState = secondary;
    }
}
