package unnamed;

/** Stand-in for Material 3's LocalColorScheme and ColorScheme.fromToken. */
public final class PaletteColors {
    /** The baseline light scheme, in ColorToken order. */
    public static final LocalKey LOCAL_PALETTE = new LocalKey(() -> new ColorPalette(new long[] {
            PackedColor.of(0xFF6750A4), PackedColor.of(0xFF1D1B20), PackedColor.of(0xFF49454F),
            PackedColor.of(0xFFB3261E), PackedColor.of(0xFFE6E0E9)}));

    private PaletteColors() {
    }

    public static long fromToken(ColorPalette palette, ColorToken token) {
        return palette.colors[token.ordinal()];
    }
}
