package unnamed;

public interface t30 extends f40 {

    /**
     * Single-argument callback. LayoutTask implements it by switching on its kind.
     */
    Object j(Object argument);
}
