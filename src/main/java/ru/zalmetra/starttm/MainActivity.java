/*
 * Builds the whole screen by hand from Compose snapshot state: writes to that state schedule a
 * render, and render throws away the old views and rebuilds them from the current values. onCreate
 * sets up the logger, the write observer, the reusable input fields, a main-thread coroutine scope
 * and the store, then launches the startup task that fills profile and screen and registers the
 * network callback; onDestroy tears these down. The activation, unlock and subscription actions
 * set their busy flags and launch suspend blocks, and each block's completion renders again. Once
 * developer mode is on, the configuration screen is recorded into a ComposeHost and shown as plain
 * views.
 */
package ru.zalmetra.starttm;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.snapshots.ObserverHandle;
import androidx.compose.runtime.snapshots.Snapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zalmetra.starttm.vpn.StartTmVpnService;
import unnamed.Activation;
import unnamed.ActivationCodeLambda;
import unnamed.ActivationStore;
import unnamed.AuthCallsKt;
import unnamed.ComposeHost;
import unnamed.ConfigEntry;
import unnamed.ConfigScreen;
import unnamed.CooldownResetCoroutine;
import unnamed.DebugLogger;
import unnamed.DeveloperModeUnlockLambda;
import unnamed.NetworkStateCallback;
import unnamed.NotificationChannelHelper;
import unnamed.SubscriptionUpdater;
import unnamed.VpnCheckTask;
import unnamed.VpnScreens;
import unnamed.VpnStartupTask;
import unnamed.VpnState;
import unnamed.VpnStateReader;

/**
 * The app's start: the debug log, the startup sequence, the network watcher and the screens as
 * plain views: the activation form, START/STOP, the developer password and, once it is accepted,
 * ConfigScreen as the Compose stand-in records it. Every state write shows the screen again.
 */
public final class MainActivity extends Activity {
    private CoroutineScope scope;
    private ActivationStore store;
    private final MutableState<Activation> profile = state(null);
    private final MutableState<VpnScreens> screen = state(null);
    private final MutableState<Object> status = state("");
    private final MutableState<Object> statusJob = state(null);
    private final MutableState<Object> savedLogs = state(0);
    private final MutableState<String> selected = state("");
    private final MutableState<Boolean> loading = state(false);
    private final MutableState<Object> networkAvailable = state(false);
    private final MutableState<Object> internetAvailable = state(false);
    private final MutableState<Object> networkError = state(null);
    private final MutableState<Object> lastNetworkAt = state(0L);
    private NetworkStateCallback networkCallback;
    private final MutableState<String> department = state(null);
    private final MutableState<Boolean> codeBusy = state(false);
    private final MutableState<Long> codeLockout = state(0L);
    private final MutableState<Long> codeCountdown = state(0L);
    private final MutableState<String> codeError = state(null);
    private final MutableState<String> password = state("");
    /**
     * Holds an absolute time in epoch milliseconds, not a duration, because render subtracts
     * System.currentTimeMillis() from it.
     */
    private final MutableState<Long> passwordLockout = state(0L);
    private final MutableState<Boolean> developerMode = state(false);
    private final MutableState<Boolean> loggingOn = state(false);
    private final MutableState<String> passwordMessage = state(null);
    private final MutableState<Boolean> passwordBusy = state(false);
    private EditText departmentField;
    private EditText codeField;
    private EditText passwordField;
    private Handler main;
    /**
     * One shared Runnable instance, so removeCallbacks can find and drop a pending render; a fresh
     * method reference would not match the posted one.
     */
    private final Runnable renderTask = this::render;
    private ObserverHandle writeObserver;

    /** The cooldown's first completion, never resumed: launching it creates the running copy with its own. */
    private static final Continuation<Object> UNUSED = new Continuation<Object>() {
        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
        }
    };

    private static <T> MutableState<T> state(T value) {
        // Under structural equality, writing a value equal to the current one records no change,
        // so it does not wake the write observer or cause a render.
        return SnapshotStateKt.mutableStateOf(value, SnapshotStateKt.structuralEqualityPolicy());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLogger.init(this);
        main = new Handler(Looper.getMainLooper());
        // Removing before posting merges a burst of writes into one render. For example, activate
        // writes department and then codeBusy, and only one render runs. Posting also moves the
        // render to the main thread, whichever thread made the write.
        writeObserver = Snapshot.Companion.registerGlobalWriteObserver(written -> {
            main.removeCallbacks(renderTask);
            main.post(renderTask);
            return Unit.INSTANCE;
        });
        // These fields are created once and moved into each new root by add, so their typed text
        // survives every rebuild.
        departmentField = field("Отдел", InputType.TYPE_CLASS_TEXT);
        codeField = field("Код сотрудника", InputType.TYPE_CLASS_TEXT);
        passwordField = field("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The SupervisorJob keeps one failed block from cancelling the scope and its other
        // children. Dispatching through main::post runs every launched block on the main looper.
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(ExecutorsKt.from((Executor) main::post)));
        store = new ActivationStore(this);
        // At this point screen is still null, so only the title line is shown until the startup
        // task sets a screen.
        render();
        launch(new VpnStartupTask(store, this, profile, screen, null));
        networkCallback = new NetworkStateCallback(scope, networkAvailable, internetAvailable, networkError, lastNetworkAt, this);
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onDestroy() {
        // The observer is disposed and the pending render dropped first, so writes made while the
        // scope is cancelled post no render to a destroyed activity.
        writeObserver.dispose();
        main.removeCallbacks(renderTask);
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    /** Runs the suspend block in the screen's scope and shows the screen again when it ends. */
    private Job launch(Object block) {
        // block must be a suspend lambda object that also implements Function2; launch casts it
        // without checking.
        Job job = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (Function2) block);
        // The completion handler runs on success, failure and cancellation alike, and it may run
        // off the main thread, so it renders through runOnUiThread.
        job.invokeOnCompletion(cause -> {
            runOnUiThread(this::render);
            return Unit.INSTANCE;
        });
        return job;
    }

    private EditText field(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        return field;
    }

    /** Activates with the typed department and code; a lockout it starts is counted down until it clears. */
    private void activate() {
        // The trimmed department is written into state before the launch, because the activation
        // block reads it from that state and not from the field.
        department.setValue(departmentField.getText().toString().trim());
        codeBusy.setValue(true);
        Function1<Activation, Unit> onSuccess = activation -> {
            profile.setValue(activation);
            screen.setValue(VpnScreens.Main);
            return Unit.INSTANCE;
        };
        launch(new ActivationCodeLambda(this, onSuccess, codeBusy, codeField.getText().toString().trim(), AuthCallsKt.deviceId(this),
                department, codeLockout, codeCountdown, codeError)).invokeOnCompletion(cause -> {
            // Only when the finished attempt left a lockout does this launch the cooldown, which
            // counts codeCountdown down and clears the lockout.
            if (codeLockout.getValue() > 0L) {
                launch(new CooldownResetCoroutine(this, codeLockout, codeCountdown, codeError, UNUSED, (byte) 0));
            }
            return Unit.INSTANCE;
        });
    }

    /** Checks the typed developer password. */
    private void unlock() {
        password.setValue(passwordField.getText().toString());
        passwordBusy.setValue(true);
        launch(new DeveloperModeUnlockLambda(this, password, passwordLockout, state(0L), developerMode, loggingOn, state(false),
                passwordMessage, state(0L), passwordBusy));
    }

    private void button(LinearLayout parent, String label, boolean enabled, Runnable onClick) {
        Button button = new Button(this);
        button.setText(label);
        button.setEnabled(enabled);
        button.setOnClickListener(view -> onClick.run());
        parent.addView(button);
    }

    private void text(LinearLayout parent, Object text) {
        // A null text adds no view, so callers pass null to leave a line out, as lockoutText and
        // an empty codeError do.
        if (text != null) {
            TextView view = new TextView(this);
            view.setText(text.toString());
            parent.addView(view);
        }
    }

    /** Adds a field kept across renders, so that its typed text stays. */
    private void add(LinearLayout parent, View view) {
        // A view can have only one parent, and each render makes a new root. The kept field must
        // leave the old root first, or addView throws IllegalStateException.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        parent.addView(view);
    }

    /** The lockout text for the seconds it has left, or null when none are left. */
    private static String lockoutText(long seconds) {
        // For example, 42 gives the retry message with 42 seconds, while 0 or a negative value
        // gives null, which text then skips.
        return seconds > 0L ? "Слишком много попыток. Повторите через " + seconds + " с." : null;
    }

    /** The activation's configurations: the objects of its subscription with non-blank remarks. */
    private static List<ConfigEntry> configsOf(Activation activation) {
        List<ConfigEntry> configs = new ArrayList<>();
        // With no activation there are no configurations, so the list is empty.
        if (activation == null) {
            return configs;
        }
        try {
            JSONArray array = new JSONArray(activation.subscriptionRawJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject config = array.getJSONObject(i);
                String remarks = config.optString("remarks", "");
                if (!StringsKt.isBlank(remarks)) {
                    configs.add(new ConfigEntry(remarks, config.toString()));
                }
            }
        } catch (Exception e) {
            // Any parse failure, such as text that is not an array or an element that is not an
            // object, empties the list, so a partly read subscription is never shown. For example,
            // [{"remarks":"A"},{"remarks":" "}] yields only A.
            configs.clear();
        }
        return configs;
    }

    private void render() {
        // These handlers are built anew on each render and run only when the configuration
        // screen's buttons call them.
        Function0<Unit> check = () -> run(new VpnCheckTask(VpnStateReader.currentState(), this, scope, status, statusJob, (byte) 0));
        Function0<Unit> saveLogs = () -> run(new VpnCheckTask(new File(getFilesDir(), "logs"), null, null, status, savedLogs, (byte) 2));
        Function1<ConfigEntry, Unit> choose = entry -> {
            // The choice is written both to the store and to the selected state.
            store.setSelectedRemarks(entry.remarks);
            selected.setValue(entry.remarks);
            return Unit.INSTANCE;
        };
        Function0<Unit> restart = () -> {
            startService(new Intent(this, StartTmVpnService.class).setAction("ru.zalmetra.starttm.vpn.RESTART"));
            return Unit.INSTANCE;
        };
        Function0<Unit> update = this::updateSubscription;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        VpnScreens current = screen.getValue();
        text(root, getString(R.string.app_name) + (current == null ? "" : " · " + current));
        // The new root replaces the previous content before it is filled; views added afterwards
        // still appear.
        setContentView(root);
        // Until the startup task picks a screen, only the title shows.
        if (current == null) {
            return;
        }
        VpnState vpn = VpnStateReader.currentState();
        text(root, "VPN: " + vpn + " · Проверка: " + StartTmVpnService.CHECK_STATE.getValue() + ", " + StartTmVpnService.CHECK_RESULT.getValue() + " мс");
        if (current == VpnScreens.Main) {
            for (ConfigEntry entry : configsOf(profile.getValue())) {
                text(root, entry.remarks);
            }
            // The VPN counts as running while it is connected, connecting or reconnecting; running
            // is fixed when the screen is built, and the click acts on that value.
            boolean running = vpn == VpnState.CONNECTED || vpn == VpnState.CONNECTING || vpn == VpnState.RECONNECTING;
            button(root, running ? "СТОП" : "СТАРТ", true, () -> {
                Intent intent = new Intent(this, StartTmVpnService.class).setAction("ru.zalmetra.starttm.vpn." + (running ? "STOP" : "START"));
                // Stopping is a plain startService, while starting goes through
                // startForegroundService.
                if (running) {
                    startService(intent);
                } else {
                    NotificationChannelHelper.startForeground(this, intent);
                }
            });
        } else {
            add(root, departmentField);
            add(root, codeField);
            // The button is enabled only when no attempt is in flight and no lockout is active.
            button(root, "Активировать", !codeBusy.getValue() && codeLockout.getValue() == 0L, this::activate);
            text(root, codeError.getValue());
            text(root, lockoutText(codeLockout.getValue() > 0L ? codeCountdown.getValue() : 0L));
        }
        if (!developerMode.getValue()) {
            add(root, passwordField);
            // This rounds the remaining time up to whole seconds. For example, 1500 ms left gives
            // (1500+999)/1000 = 2, 1 ms gives 1, and a time already past gives 0 or less.
            long lockedFor = (passwordLockout.getValue() - System.currentTimeMillis() + 999L) / 1000L;
            button(root, "Режим разработчика", !passwordBusy.getValue() && lockedFor <= 0L, this::unlock);
            text(root, lockedFor > 0L ? lockoutText(lockedFor) : passwordMessage.getValue());
            if (lockedFor > 0L) {
                // No state changes while the clock runs down, so the screen renders itself again
                // each second to update the countdown and re-enable the button.
                main.postDelayed(renderTask, 1_000L);
            }
            // Until the password is accepted, the configuration screen and the logging toggle stay
            // hidden.
            return;
        }
        ComposeHost host = new ComposeHost();
        // Each handler is wrapped in a state, because the screen's click handlers read .value when
        // clicked. invoke records the screen's nodes into host, and show turns them into views.
        new ConfigScreen(configsOf(profile.getValue()), status, state(check), state(saveLogs), state(choose), state(restart), state(update)).invoke(host, 0);
        show(root, host.root());
        button(root, loggingOn.getValue() ? "Логи: вкл" : "Логи: выкл", true, () -> {
            // Flipping the state triggers a render through the write observer; the new value is
            // then handed to DebugLogger.
            loggingOn.setValue(!loggingOn.getValue());
            DebugLogger.setLoggingEnabled(loggingOn.getValue());
        });
    }

    private static Unit run(VpnCheckTask task) {
        task.run();
        return Unit.INSTANCE;
    }

    /** The subscription update of the saved activation; an invalid code sends the screen to reauthorization. */
    private Unit updateSubscription() {
        Activation activation = store.loadActivation();
        // Nothing happens when there is no saved activation or when an update is already loading,
        // so two updates cannot overlap.
        if (activation == null || loading.getValue()) {
            return Unit.INSTANCE;
        }
        loading.setValue(true);
        SubscriptionUpdater updater = new SubscriptionUpdater(activation, store, this, profile::setValue,
                () -> {
                    profile.setValue(null);
                    screen.setValue(VpnScreens.Reauthorization);
                }, selected, (MutableState) status, loading);
        // The updater's run is adapted to the two-argument suspend block that launch expects; the
        // first argument, the scope, is ignored.
        launch((Function2<Object, Object, Object>) (receiver, continuation) -> updater.run((Continuation<? super Unit>) continuation));
        return Unit.INSTANCE;
    }

    /** Shows a recorded node as views: texts, and buttons (for buttons and clickable rows) that run its handler. */
    private void show(LinearLayout parent, ComposeHost.Node node) {
        // The order decides how a node shows: text comes first, then any node with a click handler
        // becomes a button whose children are not shown, then a spacer becomes a blank view 12
        // pixels high, and anything else shows only its children.
        if (ComposeHost.TEXT.equals(node.kind)) {
            text(parent, node.text);
        } else if (node.onClick != null) {
            button(parent, node.label(), true, () -> {
                node.click();
                // The screen renders after the click, so it is redrawn even when the handler
                // writes no snapshot state.
                render();
            });
        } else if (ComposeHost.SPACER.equals(node.kind)) {
            parent.addView(new View(this), LinearLayout.LayoutParams.MATCH_PARENT, 12);
        } else {
            for (ComposeHost.Node child : node.children) {
                show(parent, child);
            }
        }
    }
}
