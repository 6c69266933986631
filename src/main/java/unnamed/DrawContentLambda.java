/*
 * Two-argument callback that uses its Integer argument only for a type check and draws through
 * ContentRenderer.draw with the captured flipX, size, margin and align values.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class DrawContentLambda implements Function2 {
    public final boolean flipX;
    public final DrawContent size;
    public final int margin;
    public final boolean align;

    public DrawContentLambda(boolean flipX, DrawContent size, int margin, int align) {
        this.flipX = flipX;
        this.size = size;
        this.margin = margin;
        this.align = align != 0;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        DrawScope scope = (DrawScope) obj;
        ((Integer) obj2).getClass();
        // The low bit is forced on before normalizing, so margin 6 becomes 7 before
        // Flags.normalize.
        int flags = Flags.normalize(margin | 1);
        ContentRenderer.draw(flipX, size, scope, flags, align ? 1 : 0);
        return Unit.INSTANCE;
    }
}
