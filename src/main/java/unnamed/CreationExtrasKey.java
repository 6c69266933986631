/*
 * Creates models by class and also serves as a time-based value picker and a creation-extras key
 * whose text depends on the variant byte. Every create path ends in PlaceHelper.createModel, so
 * the type reference and the extras only supply the class and are otherwise ignored.
 */
package unnamed;

import android.app.Application;

public class CreationExtrasKey implements TimedValueSpec, ModelFactory, ExtrasModelFactory {

    public static CreationExtrasKey defaultInstance;

    public static CreationExtrasKey fallbackInstance;

    // Selects which of the merged behaviours toString uses
    public final byte variant;

    public CreationExtrasKey(FactoryArgs args) {
        this.variant = (byte) 2;
    }

    @Override
    public ManagedModel create(Class modelClass) {
        return PlaceHelper.createModel(modelClass);
    }

    @Override
    public int getMode() {
        return 0;
    }

    @Override
    public ValueVector pickLast(long time, ValueVector first, ValueVector second, ValueVector third) {
        return third;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public ValueVector pickByTime(long time, ValueVector first, ValueVector second, ValueVector third) {
        // A negative time selects first; zero or any positive time selects second.
        return time < 0L ? first : second;
    }

    @Override
    public ManagedModel createFromReference(TypeReference reference, ModelExtras extras) {
        Class targetClass = reference.targetClass;
        return createWithExtras(targetClass, extras);
    }

    @Override
    public ManagedModel createWithExtras(Class modelClass, ModelExtras extras) {
        return create(modelClass);
    }

    public CreationExtrasKey(byte b) {
        this.variant = b;
    }

    public boolean isEmpty(CharSequence text) {
        return false;
    }

    @Override
    public String toString() {
        // Variants 7 and 9 print a key tag with the hash in hex and a type name, e.g. hash 255
        // under variant 9 gives CreationExtras.Key@ff<String>; the FactoryArgs constructor sets
        // variant 2, which falls to Object.toString.
        switch (this.variant) {
            case 7: {
                int hash = hashCode();
                RadixChecks.checkRadix(16);
                return "CreationExtras.Key@" + Integer.toString(hash, 16) + "<" + KotlinClasses.classOf(Application.class).simpleName() + ">";
            }
            case 9: {
                int hash = hashCode();
                RadixChecks.checkRadix(16);
                return "CreationExtras.Key@" + Integer.toString(hash, 16) + "<" + KotlinClasses.classOf(String.class).simpleName() + ">";
            }
            default:
                return super.toString();
        }
    }
}
