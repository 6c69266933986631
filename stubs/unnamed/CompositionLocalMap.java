package unnamed;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Compose's CompositionLocalMap: provided values by key. */
public final class CompositionLocalMap {
    public final Map<Object, Object> values = new HashMap<>();

    /** The provided value, else the key's default. */
    public Object get(Object key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return key instanceof LocalKey ? ((LocalKey) key).defaultValue.invoke() : null;
    }
}
