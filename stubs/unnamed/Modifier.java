package unnamed;

/** Stand-in for Compose UI's Modifier: elements chained by then. */
public interface Modifier {
    default Modifier then(Modifier other) {
        return other == EmptyModifier.INSTANCE ? this : new CombinedModifier(this, other);
    }
}
