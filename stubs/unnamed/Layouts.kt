/** Stand-in for Compose UI's arrangement and mapping interfaces, density and layout direction. */
package unnamed

interface Spaced {
    fun spacing(): Float
}

interface HorizontalArrangement : Spaced {
    fun arrange(density: DensityScope, sizePx: Int, sizes: IntArray, layoutDirection: LayoutDir, outputPositions: IntArray)
}

interface VerticalArrangement : Spaced {
    fun arrange(sizePx: Int, density: DensityScope, sizes: IntArray, outputPositions: IntArray)
}

interface DensityScope

enum class LayoutDir { Ltr, Rtl }

/** Bounds to map: the edges and whether they are mirrored. */
class BoundsSpec(@JvmField val start: Float, @JvmField val top: Float, @JvmField val end: Float, @JvmField val bottom: Float, @JvmField val mirrored: Boolean)

interface MappedBounds

data class BoundsValue(@JvmField val start: Float, @JvmField val top: Float, @JvmField val end: Float, @JvmField val bottom: Float, @JvmField val mirrored: Boolean) : MappedBounds

interface BoundsMapper {
    fun map(spec: BoundsSpec): MappedBounds
}

/** Stand-in for Room's migration: what runs on the database. */
interface PostMigrationSpec {
    fun migrate(database: SqlDatabase)
}

object ArrangementPlacer {
    /** Centers the sizes in sizePx, from the last size first when reversed; positions round. */
    @JvmStatic
    fun placeCenter(sizePx: Int, sizes: IntArray, outputPositions: IntArray, reversed: Boolean) {
        var current = (sizePx - sizes.sum()).toFloat() / 2
        val order = if (reversed) sizes.indices.reversed() else sizes.indices
        for (index in order) {
            outputPositions[index] = Math.round(current)
            current += sizes[index]
        }
    }
}

/** Stand-in for Compose's default icon size. */
object IconDimens {
    const val DEFAULT_SIZE = 24f
}

/** Stand-in for Compose's size defaults holder, which the arrangement companion makes. */
class SizeDefaults

/** Stand-in for a padding of four edges (start, top, end, bottom) in dp. */
data class EdgePadding(@JvmField val start: Float, @JvmField val top: Float, @JvmField val end: Float, @JvmField val bottom: Float)

/** Stand-in for Compose's AnnotatedString: the plain text. */
class StyledText(@JvmField val text: String)

/** Stand-in for Compose's TransformedText: the shown text. */
class TransformResult(@JvmField val styled: StyledText)

/** Stand-in for Compose's VisualTransformation. */
fun interface TextTransform {
    fun transform(text: StyledText): TransformResult
}

/** Stand-in for Compose's Shape. */
interface ShapeSpec

/** Stand-in for Compose's MutableInteractionSource, keeping whether it is focused and what was emitted. */
class InteractionEvents {
    @JvmField val focused = StateFactory.mutableOf(false)
    @JvmField val interactions = mutableListOf<Any?>()
}

object InteractionStates {
    @JvmStatic
    fun collectIsFocused(source: InteractionEvents, composer: ComposeHost, changed: Int): androidx.compose.runtime.State<Any?> =
        source.focused
}

enum class MotionKey { FastEffects }

/** Stand-in for Material 3's motion scheme spec for a key. */
class MotionSpec(@JvmField val key: MotionKey)

object MotionSpecs {
    @JvmStatic
    fun resolve(key: MotionKey, composer: ComposeHost): MotionSpec = MotionSpec(key)
}

