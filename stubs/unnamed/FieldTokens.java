/*
 * Gives each filled text-field state a color role, plus a 0.38 opacity for each disabled part;
 * unlike Material 3's filled text-field tokens, it holds no shapes, sizes or fonts.
 */
package unnamed;

/** Stand-in for Material 3's filled text-field tokens: each state's color role and opacity. */
public final class FieldTokens {
    public static final ColorToken INPUT = ColorToken.ON_SURFACE;
    public static final ColorToken FOCUS_INPUT = ColorToken.ON_SURFACE;
    public static final ColorToken DISABLED_INPUT = ColorToken.ON_SURFACE;
    public static final ColorToken ERROR_INPUT = ColorToken.ON_SURFACE;
    public static final ColorToken CONTAINER = ColorToken.SURFACE_CONTAINER_HIGHEST;
    public static final ColorToken CARET = ColorToken.PRIMARY;
    public static final ColorToken ERROR_CARET = ColorToken.ERROR;
    public static final ColorToken FOCUS_INDICATOR = ColorToken.PRIMARY;
    public static final ColorToken INDICATOR = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken DISABLED_INDICATOR = ColorToken.ON_SURFACE;
    public static final ColorToken ERROR_INDICATOR = ColorToken.ERROR;
    public static final ColorToken LEADING_ICON = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken FOCUS_LEADING_ICON = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken DISABLED_LEADING_ICON = ColorToken.ON_SURFACE;
    public static final ColorToken ERROR_LEADING_ICON = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken TRAILING_ICON = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken FOCUS_TRAILING_ICON = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken DISABLED_TRAILING_ICON = ColorToken.ON_SURFACE;
    public static final ColorToken ERROR_TRAILING_ICON = ColorToken.ERROR;
    public static final ColorToken LABEL = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken FOCUS_LABEL = ColorToken.PRIMARY;
    public static final ColorToken DISABLED_LABEL = ColorToken.ON_SURFACE;
    public static final ColorToken ERROR_LABEL = ColorToken.ERROR;
    public static final ColorToken PLACEHOLDER = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken SUPPORTING = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken FOCUS_SUPPORTING = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken DISABLED_SUPPORTING = ColorToken.ON_SURFACE;
    public static final ColorToken ERROR_SUPPORTING = ColorToken.ERROR;
    public static final ColorToken PREFIX = ColorToken.ON_SURFACE_VARIANT;
    public static final ColorToken SUFFIX = ColorToken.ON_SURFACE_VARIANT;
    public static final float DISABLED_INPUT_OPACITY = 0.38F;
    public static final float DISABLED_INDICATOR_OPACITY = 0.38F;
    public static final float DISABLED_LEADING_ICON_OPACITY = 0.38F;
    public static final float DISABLED_TRAILING_ICON_OPACITY = 0.38F;
    public static final float DISABLED_LABEL_OPACITY = 0.38F;
    public static final float DISABLED_SUPPORTING_OPACITY = 0.38F;

    private FieldTokens() {
    }
}
