package unnamed;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/** Stand-ins for small Kotlin-stdlib, lifecycle-viewmodel, work and Compose internals, used by ArrayUtilities, ConditionEvaluator, CreationExtrasKey, EmptyLongs, LocalHolders, RetryMarker, SourceWrapper and PointerInputModifierNode. */
final class Exceptions {
    static void throwIndexOutOfBounds(int index, int size, String middle, String prefix) {
        throw new IndexOutOfBoundsException(prefix + index + middle + size + ").");
    }
}

interface ElementComparator extends Comparator<Object> {
}

final class CollectionSizes {
    static int mapCapacity(int expectedSize) {
        return kotlin.collections.MapsKt.mapCapacity(expectedSize);
    }
}

final class SetUtils {
    static final Set empty = kotlin.collections.SetsKt.emptySet();
}

final class Pool {
}

final class ConditionOwner {
    final Map<Object, Object> keys = new java.util.HashMap<>();
    final Map<Object, Object> entries = new java.util.HashMap<>();
}

final class EntryKey {
}

final class ConditionEntry {
    final Predicate predicate;

    ConditionEntry(Predicate predicate) {
        this.predicate = predicate;
    }
}

interface Predicate {
    boolean test();
}

interface TimedValueSpec {
    int getMode();

    int getCount();

    ValueVector pickLast(long time, ValueVector first, ValueVector second, ValueVector third);

    ValueVector pickByTime(long time, ValueVector first, ValueVector second, ValueVector third);
}

interface ModelFactory {
    ManagedModel create(Class modelClass);
}

interface ExtrasModelFactory {
    ManagedModel createFromReference(TypeReference reference, ModelExtras extras);

    ManagedModel createWithExtras(Class modelClass, ModelExtras extras);
}

/** A view model: the factories create one by its class. */
class ManagedModel {
}

final class ValueVector {
}

final class FactoryArgs {
}

final class ModelExtras {
}

final class TypeReference {
    final Class targetClass;

    TypeReference(Class targetClass) {
        this.targetClass = targetClass;
    }
}

final class PlaceHelper {
    /** Creates the model through its no-argument constructor, as the default factory does. */
    static ManagedModel createModel(Class modelClass) {
        try {
            return (ManagedModel) modelClass.getDeclaredConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }
}

final class RadixChecks {
    static int checkRadix(int radix) {
        return kotlin.text.CharsKt.checkRadix(radix);
    }
}

final class KotlinClasses {
    static KClassRef classOf(Class type) {
        return new KClassRef(kotlin.jvm.JvmClassMappingKt.getKotlinClass(type));
    }
}

final class KClassRef {
    final kotlin.reflect.KClass kotlinClass;

    KClassRef(kotlin.reflect.KClass kotlinClass) {
        this.kotlinClass = kotlinClass;
    }

    String simpleName() {
        return kotlinClass.getSimpleName();
    }
}

/** An open-addressing set of longs, sized for the given capacity. */
final class LongHashSet {
    long[] elements;

    LongHashSet(int capacity) {
        this.elements = new long[capacity];
    }
}

/** A work's outcome; RetryMarker is the retry one. */
abstract class WorkResultFactory {
}

interface SourceProvider {
}

final class SourceRef {
}

/** A node told when the density changes: a() is DelegatableNode.onDensityChange. */
interface DensityAwareNode {
    void a();
}

final class PointerEvent {
}

final class PointerEventPass {
}

/** How far a node's touch bounds reach past its layout bounds, packed in a long; NONE adds nothing. */
final class TouchBoundsExpansion {
    static long NONE;
}

/** A composition local whose readers are tracked. */
final class DynamicLocal {
    final Object defaultFactory;

    DynamicLocal(Object defaultFactory) {
        this.defaultFactory = defaultFactory;
    }
}

/** A composition local read without tracking. */
final class StaticLocal {
    final Object defaultFactory;

    StaticLocal(Object defaultFactory) {
        this.defaultFactory = defaultFactory;
    }
}

final class DynamicLocalDefault {
    static final DynamicLocalDefault INSTANCE = new DynamicLocalDefault();
}

final class StaticLocalDefault {
    static final StaticLocalDefault INSTANCE = new StaticLocalDefault();
}

final class DefaultValueFactory {
    final byte kind;

    DefaultValueFactory(byte kind) {
        this.kind = kind;
    }
}

final class LocalFactory {
    static StaticLocal create(DefaultValueFactory factory) {
        return new StaticLocal(factory);
    }
}

final class FactoryHolder {
    final DefaultValueFactory factory;
    final byte kind;

    FactoryHolder(DefaultValueFactory factory, byte kind) {
        this.factory = factory;
        this.kind = kind;
    }
}
