package unnamed;

/** Stand-in for Material 3's color scheme roles that the text-field tokens name. */
public enum ColorToken {
    PRIMARY,
    ON_SURFACE,
    ON_SURFACE_VARIANT,
    ERROR,
    SURFACE_CONTAINER_HIGHEST
}
