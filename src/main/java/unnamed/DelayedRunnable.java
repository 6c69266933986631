/*
 * Base for runnables that carry their submission time and whether they block.
 */
package unnamed;

public abstract class DelayedRunnable implements Runnable {

    public long submissionTime;

    public boolean isBlocking;

    public DelayedRunnable(long submissionTime, boolean isBlocking) {
        this.submissionTime = submissionTime;
        this.isBlocking = isBlocking;
    }
}
