/*
 * Single-method callback that is handed a Scheduler instance.
 */
package unnamed;

public interface SchedulerHandler {
    public void handle(final Scheduler scheduler);
}
