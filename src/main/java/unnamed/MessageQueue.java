/*
 * Thread-safe FIFO queue in which consumers block until an item arrives. put links a node at the
 * tail and wakes one waiter. The get methods wait, take the head and pass the wake-up on while
 * items and waiters remain. A pool of spare nodes is shared by all queues.
 */
package unnamed;

/**
 * Just a simple FIFO queue. Filled by the listener and the consumer blocks until data is available
 */
public final class MessageQueue {

    public QueueNode head;
    public QueueNode tail;
    /**
     * Number of threads currently blocked in wait() on this queue.
     */
    public int waiting;

    /**
     * Free list of spare nodes. Because it is static, every MessageQueue takes nodes from it and
     * returns nodes to it.
     */
    public static QueueNode pool;

    public final synchronized void put(Object o) {
        if (head == null) {
            tail = obtainNode(o);
            head = tail;
        } else {
            tail.next = obtainNode(o);
            tail = tail.next;
        }

        // notify wakes only one thread, which is enough because one item was added.
        if (waiting != 0) {
            notify();
        }
    }

    public final synchronized Object get()  {
        QueueNode node;
        Object element;

        // A new caller waits while others are already waiting, even if an item exists. This stops
        // it from jumping ahead of threads that arrived earlier.
        if (head == null || waiting != 0) {
            do {
                try {
                    waiting++;
                    wait();
                    waiting--;
                } catch (InterruptedException e) {
                    // Passes the wake-up on before giving up, so a notify meant for this thread
                    // reaches another waiter.
                    notify();
                    waiting--;
                    throw new ThreadInterruptedError();
                }
            } while (head == null);
        }

        node = head;
        element = head.value;
        head = head.next;
        recycleNode(node);

        // Another item and another waiter remain, so the chain of wake-ups continues.
        if (waiting != 0 && head != null) {
            notify();
        }

        return element;
    }

    /**
     * Same as get, but returns null if nothing arrives within timeInMillis. A timeout of 0 returns
     * at once instead of blocking.
     */
    public final synchronized Object get(long timeInMillis) {
        QueueNode node;
        Object element;

        if (head == null || waiting != 0) {
            // if zero, we should return immediately, waiting.wait(0) will wait until an event happens
            if (timeInMillis == 0) {
                return null;
            }

            long start = System.currentTimeMillis();
            long elapsed;

            do {
                // make sure that nobody messed up with the clock...otherwise we could wait for ever
                elapsed = System.currentTimeMillis();

                // Treats a clock set backwards as no time passed, so the remaining wait cannot
                // grow.
                if (elapsed < start) {
                    elapsed = start;
                }

                // Once the full timeout has passed, null is returned even if threads are still
                // waiting.
                if ((elapsed - start) >= timeInMillis) {
                    return null;
                }

                try {
                    waiting++;
                    // Waits only for the time left. Example: timeout 10000, start 1000, now 4000
                    // waits 7000. The check above keeps this positive, so it never becomes an
                    // endless wait(0).
                    wait((timeInMillis - elapsed) + start);
                    waiting--;
                } catch (InterruptedException e) {
                    notify();
                    waiting--;
                    throw new ThreadInterruptedError();
                }
            } while (head == null);
        }

        node    = head;
        element = head.value;
        head    = head.next;

        recycleNode(node);

        if (waiting != 0 && head != null) {
            notify();
        }

        return element;
    }

    public final boolean isEmpty() {
        return (head == null);
    }

    /**
     * Static synchronized, so this locks the class and not the queue. Every queue's access to the
     * shared pool is serialized this way.
     */
    private static synchronized QueueNode obtainNode(Object value) {
        QueueNode node;

        if (pool == null) {
            node = new QueueNode();
        } else {
            node = pool;
            pool = pool.next;
        }

        node.value = value;
        node.next  = null;

        return node;
    }

    private static synchronized void recycleNode(QueueNode node) {
        node.next = pool;
        pool      = node;
    }

}
