/*
 * Supplies one fixed default pair of handle and background colors.
 */
package unnamed;

/** Stand-in for Compose's LocalTextSelectionColors. */
public final class SelectionLocals {
    public static final LocalKey LOCAL_SELECTION_COLORS = new LocalKey(
            () -> new SelectionColors(PackedColor.of(0xFF4286F4), PackedColor.of(0x664286F4)));

    private SelectionLocals() {
    }
}
