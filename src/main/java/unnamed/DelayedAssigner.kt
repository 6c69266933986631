/*
 * Waits Timing.delayMillis, hands the event to the observer, and only afterwards stores it in the
 * primary or secondary slot the flag selects.
 */
package unnamed

import kotlinx.coroutines.delay

class DelayedAssigner(
    private val observer: Observer,
    private val event: Event,
    private val primary: Boolean,
    private val slots: EventSlots
) {
    suspend fun run() {
        delay(Timing.delayMillis)
        observer.onEvent(event)
        if (primary) {
            slots.primaryEvent = event
        } else {
            slots.secondaryEvent = event
        }
    }
}
