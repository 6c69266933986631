package unnamed;

/** Stand-in for Compose's color spaces: only sRGB is packed here. */
public enum ColorSpaceRef {
    SRGB
}
