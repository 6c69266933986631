/*
 * Keeps node, lookup and lazy-binding types as bare data, and the lookup and cache types are
 * interfaces with no behaviour; BoundAction ignores its kind and wraps its node in a new
 * BindingInfo on each call.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

/** Stand-in for Compose UI's modifier-node base, local value lookup and the lazy binding it builds. */
abstract class NodeBase {
    boolean isAttached;

    void onAttach() {
    }

    void onDetach() {
    }
}

interface LocalsReader {
    long getPackedValue(LookupKey key);

    ResolvedValue resolve(LookupKey key);
}

interface ValueProviderNode {
    BindingInfo getBinding();
}

final class NodeLink {
}

final class RequestModel {
}

final class ResponseFactory {
}

interface CacheFactory {
    Object lookup(LookupKey key);
}

final class LookupKey {
    final String name;

    LookupKey(String name) {
        this.name = name;
    }
}

/** A resolved value packed in a long. */
final class ResolvedValue {
    static final ResolvedValue DEFAULT = new ResolvedValue(0L);
    final long packed;

    ResolvedValue(long packed) {
        this.packed = packed;
    }

    long toPackedLong() {
        return packed;
    }
}

/** What a node provides: the node itself. */
final class BindingInfo {
    final Object node;

    BindingInfo(Object node) {
        this.node = node;
    }
}

final class BoundAction implements Function0<Object> {
    final Object node;
    final byte kind;

    BoundAction(Object node, byte kind) {
        this.node = node;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return new BindingInfo(node);
    }
}

final class LazyValue {
    final kotlin.Lazy lazy;

    LazyValue(kotlin.Lazy lazy) {
        this.lazy = lazy;
    }

    Object getValue() {
        return lazy.getValue();
    }

    boolean isInitialized() {
        return lazy.isInitialized();
    }
}

final class Lazies {
    private Lazies() {
    }

    static LazyValue lazyValue(Function0 initializer) {
        return new LazyValue(kotlin.LazyKt.lazy(initializer));
    }
}

enum AttachState { Attached, Detached }
