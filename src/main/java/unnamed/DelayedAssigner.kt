package unnamed

import kotlinx.coroutines.delay

class DelayedAssigner(
    private val scope: Observer,
    private val value: Event,
    private val primary: Boolean,
    private val target: EventSlots
) {
    /**
     * Waits the shared delay, notifies the observer, then fills one slot.
     */
    suspend fun run() {
        delay(Timing.delayMillis)
        scope.onEvent(value)
        if (primary) {
            target.primaryEvent = value
        } else {
            target.secondaryEvent = value
        }
    }
}
