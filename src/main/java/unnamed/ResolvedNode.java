/*
 * Queue node whose done flag is fixed in the constructor. After initFrom(waiter), the constructor
 * walks the chain of LinkedSlot links that starts at this node's own next slot and records the
 * result. isShared always returns true.
 */
package unnamed;

import sun.misc.Unsafe;

public class ResolvedNode extends QueueNode {
    public final boolean done;

    public ResolvedNode(Waiter waiter) {
        super(true);
        boolean resolved;
        initFrom(waiter);

        // Resolved if any node along the linked chain already reports done
        Unsafe unsafe = UnsafeHolder.unsafe;
        long offset = QueueNode.nextOffset;
        // Volatile reads through Unsafe at nextOffset see the latest slot written by other threads
        // without taking a lock.
        Slot next = (Slot) unsafe.getObjectVolatile(this, offset);
        LinkedSlot linkedSlot = (next instanceof LinkedSlot) ? (LinkedSlot) next : null;
        if (linkedSlot != null) {
            QueueNode awaitedValue = linkedSlot.getNext();
            while (true) {
                Slot currentNext;
                if (awaitedValue.isDone()) {
                    resolved = true;
                    break;
                }
                currentNext = (Slot) UnsafeHolder.unsafe.getObjectVolatile(awaitedValue, offset);
                LinkedSlot currentLinked = (currentNext instanceof LinkedSlot) ? (LinkedSlot) currentNext : null;
                // The walk ends false at the first slot that is not a LinkedSlot. For example, in
                // a chain A then B where neither is done and B's slot holds some other Slot, done
                // is false.
                if (currentLinked == null) {
                    resolved = false;
                    break;
                } else {
                    awaitedValue = currentLinked.getNext();
                }
            }
        } else {
            resolved = false;
        }

        this.done = Boolean.valueOf(resolved).booleanValue();
    }

    @Override
    public final boolean isDone() {
        return this.done;
    }

    @Override
    public final boolean isShared() {
        return true;
    }
}
