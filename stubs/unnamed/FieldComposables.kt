/** Stand-in for Material 3's text-field composable pieces: slot lambdas, the decoration layout and restart blocks. */
package unnamed

import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon

/** The default container slot: the container drawn for the field's state. */
class ContainerLambda(
    @JvmField val enabled: Boolean,
    @JvmField val interactionSource: InteractionEvents,
    @JvmField val colors: FieldColors,
    @JvmField val shape: ShapeSpec,
) : BinaryFunction {
    override fun invoke(composer: Any?, changed: Any?): Any? {
        XrayController.ZERO_KIND.container(enabled, interactionSource, EmptyModifier.INSTANCE, colors, shape, composer as ComposeHost, 0)
        return Unit
    }
}

/** Wraps a slot so it is composed inside its own group. */
class WrapperLambda(@JvmField val content: BinaryFunction, @JvmField val kind: Byte) : BinaryFunction {
    override fun invoke(composer: Any?, changed: Any?): Any? = content.invoke(composer, (changed as Int) and 0xe)
}

/** The decoration's empty supporting slot: it emits nothing. */
class InnerContent : BinaryFunction {
    override fun invoke(composer: Any?, changed: Any?): Any? = Unit
}

object FieldLayouts {
    /** Records the decorated field as a BOX: its container, the text, then each given slot in order. */
    @JvmStatic
    fun decorate(
        text: String, innerField: BinaryFunction, supporting: InnerContent, label: ComposableBlock?,
        placeholder: BinaryFunction?, trailingIcon: BinaryFunction?, singleLine: Boolean, enabled: Boolean,
        interactionSource: InteractionEvents, padding: EdgePadding, colors: FieldColors, container: BinaryFunction,
        composer: ComposeHost, changed: Int, changed1: Int,
    ) {
        // Records the slots in a fixed order and ignores singleLine, enabled, interactionSource,
        // colors and both changed masks, while Material 3's decoration box measures and places the
        // slots itself and colors the label and icons by the field's state.
        composer.begin(ComposeHost.BOX, null, padding)
        container.invoke(composer, 0)
        composer.text(text)
        for (slot in listOf(label, placeholder, innerField, trailingIcon, supporting)) {
            slot?.invoke(composer, 0)
        }
        composer.end()
    }
}

class ContainerRestart(
    private val owner: XrayController, private val enabled: Boolean, private val interactionSource: InteractionEvents,
    private val modifier: Modifier, private val colors: FieldColors, private val shape: ShapeSpec, private val changed: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, force: Any?): Any? {
        owner.container(enabled, interactionSource, modifier, colors, shape, composer as ComposeHost, changed or 1)
        return Unit
    }
}

class DecorationRestart(
    private val owner: XrayController, private val title: String, private val innerField: BinaryFunction,
    private val enabled: Boolean, private val checked: Boolean, private val transform: TextTransform,
    private val interactionSource: InteractionEvents, private val label: BinaryFunction?, private val placeholder: BinaryFunction?,
    private val trailingIcon: BinaryFunction?, private val shape: ShapeSpec, private val colors: FieldColors,
    private val padding: EdgePadding, private val container: BinaryFunction, private val changed: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, force: Any?): Any? {
        owner.decorationBox(title, innerField, enabled, checked, transform, interactionSource, label, placeholder,
            trailingIcon, shape, colors, padding, container, composer as ComposeHost, changed or 1)
        return Unit
    }
}

class ComposableRestart(private val kind: Byte, private val changed: Int, private val owner: XrayController, private val drawable: Drawable) :
    (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, force: Any?): Any? {
        owner.drawableContent(drawable, composer as ComposeHost, changed or 1)
        return Unit
    }
}

class IconRestart(private val owner: XrayController, private val icon: Icon, private val changed: Int, private val kind: Byte) :
    (Any?, Any?) -> Any? {
    override fun invoke(composer: Any?, force: Any?): Any? {
        owner.iconContent(icon, composer as ComposeHost, changed or 1)
        return Unit
    }
}
