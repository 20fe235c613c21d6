/*
 * Runs posted Deferred tasks one at a time on a single background thread. The thread starts when
 * the singleton is first created. post wraps each task and an optional payload in a PendingAction
 * and queues it. The worker takes each action from the MessageQueue and calls execute with its
 * payload.
 */
package unnamed;

public final class AsyncDispatcher implements Runnable {

    private static AsyncDispatcher instance;

    private MessageQueue q = new MessageQueue();
    private Thread t;
    private boolean running;

    private AsyncDispatcher() {
        t = new Thread(this);
        t.start();
    }

    public static synchronized AsyncDispatcher getInstance() {
        if (instance == null) {
            instance = new AsyncDispatcher();
        }
        return instance;
    }

    public void post(Deferred task) {
        post(task, null);
    }

    public void post(Deferred task, Object payload) {
        PendingAction pa = new PendingAction(task, payload);
        q.put(pa);
    }

    public void run() {
        running = true;
        PendingAction pa;
        while (running) {
            pa = (PendingAction)q.get();
            try {
                pa.target.execute(pa.payload);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
