/*
 * Immutable pair of a key and a Long value with value-based equality and hashing. equals and
 * hashCode call methods on both fields, so neither may be null.
 */
package unnamed;

public final class Preference {
    public final String key;
    public final Long value;

    public Preference(final String key, final Long value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean equal = true;
        if (this != o) {
            if (o instanceof Preference) {
                final Preference preference = (Preference)o;
                if (this.key.equals(preference.key) && this.value.equals(preference.value)) {
                    return equal;
                }
            }
            equal = false;
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Uses 31 × key hash + value hash, which matches equals because both fields take part.
        return this.value.hashCode() + this.key.hashCode() * 31;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Preference(key=");
        sb.append(this.key);
        sb.append(", value=");
        sb.append(this.value);
        sb.append(')');
        return sb.toString();
    }
}
