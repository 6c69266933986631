package unnamed;

/** Stand-in for Compose's Box without content: records a BOX with its modifier. */
public final class BoxLayout {
    private BoxLayout() {
    }

    public static void box(Modifier modifier, ComposeHost composer, int changed) {
        composer.begin(ComposeHost.BOX, null, modifier);
        composer.end();
    }
}
