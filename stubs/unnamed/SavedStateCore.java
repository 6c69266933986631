package unnamed;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

/** Stand-in for androidx.savedstate's registry core, its providers, the recreator and the lifecycle it reads. */
final class SavedStateCore {
    final LifecycleOwnerRef owner;
    final Object lock = new Object();
    final Map<String, StateProvider> providers = new java.util.LinkedHashMap<>();
    boolean attached;
    boolean restored;
    boolean savingAllowed = true;
    Bundle restoredState;

    SavedStateCore(LifecycleOwnerRef owner) {
        this.owner = owner;
    }

    /** Attaching is allowed only while the owner is still being initialised. */
    void performAttach() {
        if (owner.getLifecycle().state != LifecycleState.INITIALIZED) {
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");
        }
        attached = true;
    }
}

interface StateProvider {
    Bundle saveState();
}

/** Records the classes to recreate and saves their names with the registry's state. */
final class Recreator implements StateProvider {
    final LinkedHashSet<String> classNames = new LinkedHashSet<>();

    Recreator(StartTmController registry) {
        registry.registerProvider("androidx.savedstate.Restarter", this);
    }

    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("classes_to_restore", new ArrayList<>(classNames));
        return bundle;
    }
}

/** A component recreated by name after the owner is recreated. */
class AutoRecreated {
    public AutoRecreated() {
    }
}

interface LifecycleOwnerRef {
    LifecycleRegistryRef getLifecycle();
}

final class LifecycleRegistryRef {
    LifecycleState state = LifecycleState.INITIALIZED;
}

enum LifecycleState { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

final class BundleUtils {
    private BundleUtils() {
    }

    static Bundle getBundle(String key, Bundle bundle) {
        Bundle value = bundle.getBundle(key);
        if (value == null) throw new IllegalArgumentException("No valid saved state was found for the key '" + key + "'.");
        return value;
    }
}
