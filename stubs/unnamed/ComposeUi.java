/** Stand-ins for the Compose UI, foundation and Material3 pieces ConfigScreen calls (padding, clickable, Column, Text, Spacer, Button, Surface, colours, typography), recording into ComposeHost. */
package unnamed;

import kotlin.jvm.functions.Function2;

/** A clickable modifier: what the recorder keeps of it is the click handler. */
final class ClickableElement implements Modifier {
    final Runnable onClick;

    ClickableElement(Runnable onClick) {
        this.onClick = onClick;
    }

    /** The click handler a clickable modifier holds, else null. */
    static Runnable onClickOf(Modifier modifier) {
        return modifier instanceof ClickableElement ? ((ClickableElement) modifier).onClick : null;
    }
}

/** Padding. */
final class Padding {
    static Modifier padding(Modifier modifier, float all) {
        return modifier;
    }
}

/** clickable. */
final class Clickable {
    static Modifier clickable(Modifier modifier, boolean enabled, String onClickLabel, Runnable onClick, int defaults) {
        return new ClickableElement((defaults & 1) != 0 || enabled ? onClick : null);
    }
}

/** Modifier materialisation (a recorder keeps the modifier as it is). */
final class ComposedModifier {
    static Modifier materialize(ComposeHost composer, Modifier modifier) {
        return modifier;
    }
}

/** BorderStroke of 1 dp in the colour. */
final class BorderStroke {
    static Object of(long color) {
        return "border 1.0 #" + Long.toHexString(color);
    }
}

/** A vertical arrangement: Top, and SpacedAligned for spacedBy. */
final class Arrangement {
    static final Object Top = "top";
}

final class SpacedAlignment {
    SpacedAlignment(byte kind) {
    }
}

final class SpacedAligned {
    SpacedAligned(float space, SpacedAlignment alignment) {
    }
}

/** A column's measure policy. */
final class ColumnMeasurePolicy {
}

final class Column {
    static ColumnMeasurePolicy columnMeasurePolicy(Object arrangement, HorizontalAlignment alignment, ComposeHost composer, int changed) {
        return new ColumnMeasurePolicy();
    }
}

/** The layout node's constructor and setters, and the updater that applies them (nothing to apply in a recorder). */
final class NodeConstructor {
}

final class NodeSetter {
}

final class NodeReconcile {
}

final class ComposeUiNode {
    static final NodeConstructor Constructor = new NodeConstructor();
    static final NodeSetter SetModifier = new NodeSetter();
    static final NodeSetter SetCompositionLocalMap = new NodeSetter();
    static final NodeSetter SetMeasurePolicy = new NodeSetter();
    static final NodeSetter SetCompositeKeyHash = new NodeSetter();
    static final NodeReconcile Reconcile = new NodeReconcile();
}

final class Updater {
    static void set(NodeSetter setter, ComposeHost composer, Object value) {
    }

    static void setCompositeKeyHash(ComposeHost composer, Object hash, NodeSetter setter) {
    }

    static void reconcile(ComposeHost composer, NodeReconcile reconcile) {
    }

    static void setCompositeKeyHashAndReconcile(int hash, ComposeHost composer, NodeSetter setter, ComposeHost same, NodeReconcile reconcile) {
    }
}

/** Colours: Colors.color makes one from ARGB. */
final class Colors {
    static long color(long argb) {
        return argb;
    }
}

/** A text style. */
final class TextStyle {
}

/** Typography: LOCAL_TYPOGRAPHY is its local; titleLarge the title style, titleMedium the section title style. */
final class Typography {
    static final LocalKey LOCAL_TYPOGRAPHY = new LocalKey(Typography::new);

    final TextStyle titleLarge = new TextStyle();
    final TextStyle titleMedium = new TextStyle();
}

/** Text. */
final class Text {
    static void text(String text, Modifier modifier, long color, long fontSize, FontWeightValue weight, long spacing, Object family, long height,
            int overflow, boolean softWrap, int maxLines, int minLines, TextStyle style, ComposeHost composer, int changed, int changed1, int defaults) {
        composer.text(text);
    }
}

/** Spacer. */
final class Spacer {
    static void spacer(ComposeHost composer, Modifier modifier) {
        composer.spacer(modifier);
    }
}

/** Buttons: ButtonDefaults.buttonColors the colours, RoundedCornerShape the shape. */
final class ButtonColors {
}

final class ButtonDefaults {
    static ButtonColors buttonColors(long container, long content, long disabledContainer, long disabledContent, ComposeHost composer, int changed) {
        return new ButtonColors();
    }
}

final class RoundedCornerShape {
    RoundedCornerShape(float radius) {
    }
}

/** Button. */
final class Button {
    static void button(Runnable onClick, Modifier modifier, boolean enabled, RoundedCornerShape shape, ButtonColors colors, Object border, Object interaction,
            Function2 content, ComposeHost composer, int changed, int defaults) {
        composer.begin(ComposeHost.BUTTON, (defaults & 4) != 0 || enabled ? onClick : null, modifier);
        content.invoke(composer, 0);
        composer.end();
    }
}

/** rememberComposableLambda. */
final class ComposableLambdas {
    static Function2 rememberComposableLambda(int key, Function2 content, ComposeHost composer) {
        return content;
    }
}

/** Surface: a clickable modifier makes it a row that runs the click. */
final class Surface {
    static void surface(Modifier modifier, RoundedCornerShape shape, long color, long contentColor, float elevation, Object border, Function2 content,
            ComposeHost composer, int changed, int defaults) {
        composer.begin(ComposeHost.ROW, ClickableElement.onClickOf(modifier), modifier);
        content.invoke(composer, 0);
        composer.end();
    }
}
