package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Stand-ins for a lock-free wait queue's nodes (the node, its waiter, the link slot, the Unsafe holder) under renamed names. */
public abstract class QueueNode {
    public static final long nextOffset;

    static {
        try {
            nextOffset = UnsafeHolder.unsafe.objectFieldOffset(QueueNode.class.getDeclaredField("next"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public volatile Slot next;
    public final boolean shared;
    public Thread thread;

    public QueueNode(boolean shared) {
        this.shared = shared;
    }

    /** Takes over the waiter's thread and its link. */
    public final void initFrom(Waiter waiter) {
        this.thread = waiter.thread;
        this.next = waiter.next;
    }

    public abstract boolean isDone();

    public abstract boolean isShared();
}

/** A thread waiting in the queue, linked to the next slot. */
final class Waiter {
    final Thread thread;
    final Slot next;

    Waiter(Thread thread, Slot next) {
        this.thread = thread;
        this.next = next;
    }
}

/** A slot that links on to a node; its values are kept by index. */
final class LinkedSlot implements Slot {
    private final QueueNode node;
    private final java.util.Map<Integer, Object> values = new java.util.HashMap<>();

    LinkedSlot(QueueNode node) {
        this.node = node;
    }

    QueueNode getNext() {
        return node;
    }

    @Override
    public void put(int index, Object value) {
        values.put(index, value);
    }

    @Override
    public void clear() {
        values.clear();
    }
}

final class UnsafeHolder {
    static final Unsafe unsafe;

    static {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
