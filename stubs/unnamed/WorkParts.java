/*
 * Imitates WorkManager's work ids, start tokens and network state, plus Compose saver, pointer and
 * holder types, as plain data. Work ids compare by spec id and generation, so the registry keeps
 * one token per pair.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function0;

/** Stand-ins for WorkManager's start tokens and network state, Compose's savers, pointers and small holders. */
final class WorkId {
    final String workSpecId;
    final int generation;

    WorkId(String workSpecId, int generation) {
        this.workSpecId = workSpecId;
        this.generation = generation;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof WorkId && ((WorkId) other).workSpecId.equals(workSpecId) && ((WorkId) other).generation == generation;
    }

    @Override
    public int hashCode() {
        return Objects.hash(workSpecId, generation);
    }
}

final class StartToken {
    final WorkId id;

    StartToken(WorkId id) {
        this.id = id;
    }
}

/** One start token per work id. */
final class TokenRegistry {
    /**
     * This map is unsynchronized, whereas WorkManager's StartStopTokens guards its map with a
     * lock.
     */
    final Map<WorkId, StartToken> tokens = new HashMap<>();

    StartToken remove(WorkId id) {
        return tokens.remove(id);
    }

    StartToken tokenFor(WorkId id) {
        return tokens.computeIfAbsent(id, StartToken::new);
    }
}

final class NetworkState {
    final boolean connected;
    final boolean validated;
    final boolean metered;
    final boolean notRoaming;

    NetworkState(boolean connected, boolean validated, boolean metered, boolean notRoaming) {
        this.connected = connected;
        this.validated = validated;
        this.metered = metered;
        this.notRoaming = notRoaming;
    }
}

final class PendingRequest {
}

interface RefreshTarget {
    void refresh(boolean force);
}

final class CallState extends AtomicInteger {
    CallState(int value) {
        super(value);
    }
}

interface CancelHandle {
    void cancel();
}

final class TrackedPointer {
    final long id;
    final boolean enabled;

    TrackedPointer(long id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }
}

/** Items with the index of the one to put first; a negative index means none. */
final class IndexedItems {
    final java.util.List items;
    final int index;

    IndexedItems(java.util.List items, int index) {
        this.items = items;
        this.index = index;
    }

    Object itemAt(java.util.List items, int index) {
        return items.get(index);
    }
}

interface SaveScope {
    boolean canBeSaved(Object value);
}

interface SaveFunction {
    Object save(SaveScope scope, Object value);
}

interface RestoreFunction {
    Object restore(Object value);
}

final class IntCell {
    int value;

    IntCell(int value) {
        this.value = value;
    }
}

final class StateTable {
    final byte kind;

    StateTable(byte kind) {
        this.kind = kind;
    }
}

final class IndexCache {
    final int capacity;

    IndexCache(int capacity) {
        this.capacity = capacity;
    }
}

/** Looks up the input method manager from the controller's view. */
final class InputMethodLookup implements Function0<Object> {
    final StartTmController owner;
    final byte kind;

    InputMethodLookup(StartTmController owner, byte kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return ((View) owner.delegate).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
