package unnamed;

public interface t01 extends rs {
    default boolean Y() {
        return false;
    }

    void I(final j01 event, final k01 kind, final long size);

    /**
     * Both a and a0 only delegate to g0, so implementers need to supply just g0.
     */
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
        int ignored = gp1.b;
        return gp1.a;
    }
}
