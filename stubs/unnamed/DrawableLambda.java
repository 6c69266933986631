package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Stand-in for the drawable painter's draw block: draws the drawable on a Canvas at its size. */
public final class DrawableLambda implements Function1<Object, Object> {
    public final Drawable drawable;
    private final byte kind;

    public DrawableLambda(Drawable drawable, byte kind) {
        this.drawable = drawable;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object canvas) {
        Canvas target = (Canvas) canvas;
        drawable.setBounds(0, 0, target.getWidth(), target.getHeight());
        drawable.draw(target);
        return Unit.INSTANCE;
    }
}
