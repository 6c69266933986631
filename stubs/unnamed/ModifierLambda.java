package unnamed;

import android.graphics.Canvas;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Stand-in for the text-field container's background draw block: fills a Canvas with the color. */
public final class ModifierLambda implements Function1<Object, Object> {
    public final ShapeSpec shape;
    public final ValueSupplier color;
    private final byte kind;

    public ModifierLambda(ShapeSpec shape, ValueSupplier color, byte kind) {
        this.shape = shape;
        this.color = color;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object canvas) {
        ((Canvas) canvas).drawColor(PackedColor.toArgb(((PackedColor) color.invoke()).value));
        return Unit.INSTANCE;
    }
}
