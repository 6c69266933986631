package unnamed;

/** Stand-in for Compose's Color value class: an sRGB ARGB int kept in a long's upper 32 bits. */
public final class PackedColor {
    public static final long UNSPECIFIED = 16L;
    public final long value;

    public PackedColor(long value) {
        this.value = value;
    }

    public static long of(int argb) {
        return (long) argb << 32;
    }

    public static int toArgb(long color) {
        return (int) (color >>> 32);
    }

    public static long withAlpha(float alpha, long color) {
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return of(toArgb(color) & 0x00ffffff | a << 24);
    }

    /**
     * Always gives sRGB in this stub and ignores the color, unlike Compose's Color, which reads
     * the color space from the value's low bits.
     */
    public static ColorSpaceRef colorSpace(long color) {
        return ColorSpaceRef.SRGB;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PackedColor && ((PackedColor) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }
}
