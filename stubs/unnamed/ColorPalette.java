package unnamed;

/** Stand-in for Material 3's ColorScheme: a packed color per role and the cached field colors. */
public final class ColorPalette {
    public final long[] colors;
    public FieldColors cachedFieldColors;

    public ColorPalette(long[] colors) {
        this.colors = colors;
    }

    public long getPrimary() {
        return PaletteColors.fromToken(this, ColorToken.PRIMARY);
    }
}
