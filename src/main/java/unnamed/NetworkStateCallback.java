/*
 * Turns connectivity callbacks into coroutines that update shared Compose state. Both events
 * launch a NetworkEventTask in the given scope with the same four states and the context; only the
 * variant byte differs, 1 for a newly available network and 2 for a capabilities change. The
 * callback itself keeps no state beyond the references it was given.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.compose.runtime.MutableState;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {

    public final CoroutineScope scope;

    public final MutableState availableState;

    public final MutableState capabilityState;

    public final MutableState errorState;

    /**
     * Each state is only passed on to the launched tasks; this class never reads or writes them
     * itself.
     */
    public final MutableState lastUsableAtState;

    public final Context context;

    public NetworkStateCallback(CoroutineScope scope, MutableState availableState, MutableState capabilityState, MutableState errorState, MutableState lastUsableAtState, Context context) {
        this.scope = scope;
        this.availableState = availableState;
        this.capabilityState = capabilityState;
        this.errorState = errorState;
        this.lastUsableAtState = lastUsableAtState;
        this.context = context;
    }

    @Override
    public final void onAvailable(Network network) {
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NetworkEventTask(this.availableState, this.scope, this.capabilityState, this.errorState, this.lastUsableAtState, this.context, null, (byte) 1));
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        boolean hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        boolean isNotVpn = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // A network counts only if it offers internet and is not a VPN; a VPN network, or one
        // without internet, launches nothing and the states keep their previous values.
        if (hasInternet && isNotVpn) {
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new NetworkEventTask(this.availableState, this.scope, this.capabilityState, this.errorState, this.lastUsableAtState, this.context, null, (byte) 2));
        }
    }
}
