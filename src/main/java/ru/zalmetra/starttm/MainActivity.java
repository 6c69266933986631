package ru.zalmetra.starttm;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotStateKt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zalmetra.starttm.vpn.StartTmVpnService;
import unnamed.Activation;
import unnamed.ActivationStore;
import unnamed.ComposeHost;
import unnamed.ConfigEntry;
import unnamed.ConfigScreen;
import unnamed.DebugLogger;
import unnamed.NetworkStateCallback;
import unnamed.RuntimeUtils;
import unnamed.StringUtils;
import unnamed.SubscriptionUpdater;
import unnamed.VpnCheckTask;
import unnamed.VpnScreens;
import unnamed.VpnStartupTask;
import unnamed.VpnStateReader;

/**
 * The app's start: the debug log, the startup sequence, the network watcher and ConfigScreen,
 * recorded by the Compose stand-in and shown as plain views.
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

    private static <T> MutableState<T> state(T value) {
        return SnapshotStateKt.mutableStateOf(value, SnapshotStateKt.structuralEqualityPolicy());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLogger.init(this);
        Handler main = new Handler(Looper.getMainLooper());
        scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(ExecutorsKt.from((Executor) main::post)));
        store = new ActivationStore(this);
        render();
        launch(new VpnStartupTask(store, this, profile, screen, null));
        networkCallback = new NetworkStateCallback(scope, networkAvailable, internetAvailable, networkError, lastNetworkAt, this);
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onDestroy() {
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        CoroutineScopeKt.cancel(scope, null);
        super.onDestroy();
    }

    /** Runs the suspend block in the screen's scope and shows the screen again when it ends. */
    private void launch(Object block) {
        Job job = RuntimeUtils.launch(scope, null, null, block, 3);
        job.invokeOnCompletion(cause -> {
            runOnUiThread(this::render);
            return Unit.INSTANCE;
        });
    }

    /** The activation's configurations: the objects of its subscription with non-blank remarks. */
    private static List<ConfigEntry> configsOf(Activation activation) {
        List<ConfigEntry> configs = new ArrayList<>();
        if (activation == null) {
            return configs;
        }
        try {
            JSONArray array = new JSONArray(activation.subscriptionRawJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject config = array.getJSONObject(i);
                String remarks = config.optString("remarks", "");
                if (!StringUtils.isBlank(remarks)) {
                    configs.add(new ConfigEntry(remarks, config.toString()));
                }
            }
        } catch (Exception e) {
            configs.clear();
        }
        return configs;
    }

    private void render() {
        Function0<Unit> check = () -> run(new VpnCheckTask(VpnStateReader.currentState(), this, scope, status, statusJob, (byte) 0));
        Function0<Unit> saveLogs = () -> run(new VpnCheckTask(new File(getFilesDir(), "logs"), null, null, status, savedLogs, (byte) 2));
        Function1<ConfigEntry, Unit> choose = entry -> {
            store.setSelectedRemarks(entry.remarks);
            selected.setValue(entry.remarks);
            return Unit.INSTANCE;
        };
        Function0<Unit> restart = () -> {
            startService(new Intent(this, StartTmVpnService.class).setAction("ru.zalmetra.starttm.vpn.RESTART"));
            return Unit.INSTANCE;
        };
        Function0<Unit> update = this::updateSubscription;
        ComposeHost host = new ComposeHost();
        new ConfigScreen(configsOf(profile.getValue()), status, state(check), state(saveLogs), state(choose), state(restart), state(update)).g(host, 0);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getString(R.string.app_name) + (screen.getValue() == null ? "" : " · " + screen.getValue()));
        root.addView(title);
        show(root, host.root());
        setContentView(root);
    }

    private static Unit run(VpnCheckTask task) {
        task.run();
        return Unit.INSTANCE;
    }

    /** The subscription update of the saved activation; an invalid code sends the screen to reauthorization. */
    private Unit updateSubscription() {
        Activation activation = store.loadActivation();
        if (activation == null || loading.getValue()) {
            return Unit.INSTANCE;
        }
        loading.setValue(true);
        SubscriptionUpdater updater = new SubscriptionUpdater(activation, store, this, profile::setValue,
                () -> {
                    profile.setValue(null);
                    screen.setValue(VpnScreens.Reauthorization);
                }, selected, (MutableState) status, loading);
        launch((Function2<Object, Object, Object>) (receiver, continuation) -> updater.run((Continuation<? super Unit>) continuation));
        return Unit.INSTANCE;
    }

    /** Shows a recorded node as views: texts, and buttons (for buttons and clickable rows) that run its handler. */
    private void show(LinearLayout parent, ComposeHost.Node node) {
        if (ComposeHost.TEXT.equals(node.kind)) {
            TextView text = new TextView(this);
            text.setText(node.text);
            parent.addView(text);
        } else if (node.onClick != null) {
            Button button = new Button(this);
            button.setText(node.label());
            button.setOnClickListener(view -> {
                node.click();
                render();
            });
            parent.addView(button);
        } else if (ComposeHost.SPACER.equals(node.kind)) {
            parent.addView(new View(this), LinearLayout.LayoutParams.MATCH_PARENT, 12);
        } else {
            for (ComposeHost.Node child : node.children) {
                show(parent, child);
            }
        }
    }
}
