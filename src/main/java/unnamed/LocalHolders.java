/*
 * Builds shared local holders when the class loads: a dynamic and a static local, each with its
 * default instance, and a FactoryHolder wrapping a DefaultValueFactory.
 */
package unnamed;

public abstract class LocalHolders {
    public static final DynamicLocal dynamicLocal = new DynamicLocal(DynamicLocalDefault.INSTANCE);

    public static final StaticLocal staticLocal = new StaticLocal(StaticLocalDefault.INSTANCE);
    public static final FactoryHolder factoryHolder;

    static {
        LocalFactory.create(new DefaultValueFactory((byte) 11));
        DefaultValueFactory factory = new DefaultValueFactory((byte) 16);
        factoryHolder = new FactoryHolder(factory, (byte) 1);
    }
}
