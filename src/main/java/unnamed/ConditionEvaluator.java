/*
 * Evaluates a boolean condition held by a ConditionOwner. Kind 0 always yields true. Any other
 * kind resolves key through the owner's keys map to an EntryKey, then through entries to a
 * ConditionEntry whose predicate decides the result.
 */
package unnamed;

public final class ConditionEvaluator {
    public final byte kind;
    public final ConditionOwner owner;
    public final Object key;

    public ConditionEvaluator(ConditionOwner owner, Object key, byte kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
    }

    private final void noOp() {
    }

    /**
     * Two-step lookup: returns null when key has no EntryKey, and otherwise whatever entries holds
     * for it, which may also be null.
     */
    public ConditionEntry findEntry() {
        ConditionOwner conditionOwner = this.owner;
        EntryKey entryKey = (EntryKey) conditionOwner.keys.get(this.key);
        if (entryKey != null) {
            return (ConditionEntry) conditionOwner.entries.get(entryKey);
        }
        return null;
    }

    public final boolean evaluate() {
        byte kind = this.kind;
        boolean result = true;
        switch (kind) {
            case 0:
                break;
            default: {
                // A missing entry or a null predicate leaves result at true, so an unresolved
                // condition counts as satisfied.
                ConditionEntry entry = findEntry();
                if (entry != null) {
                    Predicate predicate = entry.predicate;
                    if (predicate != null) {
                        result = predicate.test();
                    }
                }
                break;
            }
        }
        return result;
    }
}
