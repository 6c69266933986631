/** Stand-in for Compose's state factories and animateColorAsState's pieces (converter, Animatable, effect). */
package unnamed

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.Channel

object StateFactory {
    @JvmStatic
    fun mutableOf(value: Any?): MutableState<Any?> = mutableStateOf(value)

    /** rememberUpdatedState: one remembered state, set to the newest value on each composition. */
    @JvmStatic
    fun rememberUpdated(value: Any?, composer: ComposeHost): MutableState<Any?> {
        var slot = composer.rememberedValue()
        if (slot === ComposerMarkers.EMPTY) {
            slot = mutableOf(value)
            composer.updateRememberedValue(slot)
        }
        @Suppress("UNCHECKED_CAST")
        return (slot as MutableState<Any?>).also { it.value = value }
    }
}

/** A color as the animation vector (alpha, red, green, blue in 0..1). */
class ConverterLambda private constructor() : (Any?) -> Any? {
    override fun invoke(color: Any?): Any? {
        val argb = PackedColor.toArgb((color as PackedColor).value)
        return floatArrayOf((argb ushr 24) / 255f, (argb shr 16 and 0xff) / 255f, (argb shr 8 and 0xff) / 255f, (argb and 0xff) / 255f)
    }

    companion object {
        @JvmField val COLOR_TO_VECTOR = ConverterLambda()
    }
}

/** The animation vector back to a color in the given color space. */
class ColorSpaceLambda(@JvmField val colorSpace: ColorSpaceRef, @JvmField val kind: Byte) : (Any?) -> Any? {
    override fun invoke(vector: Any?): Any? {
        val v = vector as FloatArray
        fun channel(i: Int) = Math.round(v[i].coerceIn(0f, 1f) * 255)
        return PackedColor(PackedColor.of(channel(0) shl 24 or (channel(1) shl 16) or (channel(2) shl 8) or channel(3)))
    }
}

class VectorConverter(@JvmField val toVector: ConverterLambda, @JvmField val fromVector: ColorSpaceLambda)

/** Stand-in for Animatable: the shown value; with no frame clock here an animation lands on its target. */
class ColorAnimator(initial: PackedColor, @JvmField val converter: VectorConverter, threshold: Any?) {
    @JvmField val valueState: MutableState<Any?> = mutableStateOf(initial)

    fun animateTo(target: PackedColor) {
        valueState.value = converter.fromVector.invoke(converter.toVector.invoke(target))
    }
}

/** Stand-in for a no-argument Kotlin function. */
interface NullaryFunction : () -> Any?

/** Sends the newest target into the animation's channel. */
class ChannelLambda(@JvmField val channel: Channel<Any?>, @JvmField val target: PackedColor, @JvmField val kind: Byte) : NullaryFunction {
    override fun invoke(): Any? {
        channel.trySend(target)
        return Unit
    }
}

/** The launched effect: animates to each target from the channel, then tells the finished listener. */
class AnimateColorTask(
    @JvmField val channel: Channel<Any?>,
    @JvmField val animator: ColorAnimator,
    @JvmField val spec: State<Any?>,
    @JvmField val finishedListener: State<Any?>,
    completion: Any?,
) : BinaryFunction {
    override fun invoke(scope: Any?, completion: Any?): Any? {
        val body: suspend () -> Unit = {
            for (target in channel) {
                animator.animateTo((channel.tryReceive().getOrNull() ?: target) as PackedColor)
                @Suppress("UNCHECKED_CAST")
                (finishedListener.value as ((Any?) -> Unit)?)?.invoke(animator.valueState.value)
            }
        }
        @Suppress("UNCHECKED_CAST")
        return body.startCoroutineUninterceptedOrReturn(completion as Continuation<Unit>)
    }
}
