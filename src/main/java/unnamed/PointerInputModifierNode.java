/*
 * Defaults for the pointer hooks: a() and a0() both forward to g0(), Y() and m0() return false,
 * and q() returns TouchBoundsExpansion.NONE.
 */
package unnamed;

public interface PointerInputModifierNode extends DensityAwareNode {
    default boolean Y() {
        return false;
    }

    void onPointerEvent(final PointerEvent event, final PointerEventPass pass, final long bounds);

    @Override
    default void a() {
        this.g0();
    }

    void g0();

    default void a0() {
        this.g0();
    }

    default boolean m0() {
        return false;
    }

    default long q() {
        return TouchBoundsExpansion.NONE;
    }
}
