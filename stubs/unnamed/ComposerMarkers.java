package unnamed;

/** Stand-in for Compose's Composer.Empty marker: what an unwritten remembered slot holds. */
public final class ComposerMarkers {
    public static final XrayController EMPTY = new XrayController((byte) 15);

    private ComposerMarkers() {
    }
}
