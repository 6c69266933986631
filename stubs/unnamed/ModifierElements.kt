/** Stand-in for Compose UI's modifier chain and its size, alignment and indicator elements. */
package unnamed

data class CombinedModifier(@JvmField val outer: Modifier, @JvmField val inner: Modifier) : Modifier

enum class Direction { Vertical, Horizontal, Both }

data class VerticalAlignment(@JvmField val bias: Float)

data class HorizontalAlignment(@JvmField val bias: Float)

object Alignments {
    @JvmField val Top = VerticalAlignment(-1f)
    @JvmField val Bottom = VerticalAlignment(1f)
    @JvmField val Start = HorizontalAlignment(-1f)
    @JvmField val End = HorizontalAlignment(1f)
}

/** The alignment callback of a wrap-content element: 21 vertical, 22 horizontal. */
data class AlignBlock(@JvmField val alignment: Any, @JvmField val kind: Byte)

data class FillElement(@JvmField val direction: Direction) : Modifier

data class AlignedSizeElement(@JvmField val direction: Direction, @JvmField val alignCallback: AlignBlock, @JvmField val align: Any) : Modifier

data class MinSizeElement(@JvmField val minWidth: Float, @JvmField val minHeight: Float) : Modifier

data class SizeElement(
    @JvmField val minWidth: Float,
    @JvmField val minHeight: Float,
    @JvmField val maxWidth: Float,
    @JvmField val maxHeight: Float,
    @JvmField val enforceIncoming: Boolean,
) : Modifier {
    /** A required size: width and height as both minimum and maximum. */
    constructor(width: Float, height: Float) : this(width, height, width, height, false)
}

data class IndicatorLineElement(
    @JvmField val enabled: Boolean,
    @JvmField val interactionSource: InteractionEvents,
    @JvmField val colors: FieldColors,
    @JvmField val shape: ShapeSpec,
) : Modifier
