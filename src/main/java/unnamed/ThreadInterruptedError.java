/*
 * Error subclass that always carries the message thread is interrupted.
 */
package unnamed;

public final class ThreadInterruptedError extends Error {
    public ThreadInterruptedError() {
        super("thread is interrupted");
    }
}
