package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Clase para la programación de tareas que se repiten cada cierto intervalo
 * hasta ser canceladas.
 */
public final class Scheduler {
    private SchedulerHandler callback;

    private static Worker worker;
    private static volatile boolean running;
    private static final Object lock = new Object();

    /**
     * One worker thread is shared by all schedulers; the lock stops two constructors from each
     * starting one, and a new one is made only when the old thread has ended.
     */
    public Scheduler(final SchedulerHandler hook) {
        callback = hook;
        synchronized (lock) {
            // Obtener un hilo de programador de trabajos, que pueden ser
            // pedidos para otras tareas similares concurrentes
            if (worker == null || !worker.thread.isAlive()) worker = new Worker(this);
        }
    }

    /**
     * Each call adds a new entry; the worker keys its table by scheduler, so a later call replaces
     * the earlier one.
     */
    public synchronized void schedule(final long delay) {
        worker.schedule(this, callback, delay);
    }

    /**
     * Cancels pass through the same queue as schedules, so they take effect in call order.
     */
    public synchronized void cancel() {
        worker.cancel(this);
    }

    /**
     * Cambiar el estado de ejecución del programador.
     */
    public static boolean setRunning(final boolean state) {
        // The flag is shared, so clearing it ends the loop of the current worker.
        return running = state;
    }

    public static boolean isRunning() {
        return running;
    }

    // -------------------------------------------------------

    /** Este objeto administra la planificación de las tareas. */
    private static final class Worker implements Runnable {
        private final Hashtable table;
        private final MessageQueue queue;
        private final Thread thread;
        private final Scheduler owner;

        private Worker(final Scheduler sch) {
            owner = sch;
            table  = new Hashtable();
            queue = new MessageQueue();
            thread = new Thread(this);
            thread.start();
        }

        public void schedule(final Scheduler sch, final SchedulerHandler hook,
                             final long delay) {
            final TimerEntry entry = new TimerEntry(sch, hook, delay);
            queue.put(entry);
        }

        public void cancel(final Scheduler sch) {
            // Incluir en la cola para que el hilo de trabajo retire la tarea
            queue.put(sch);
        }

        /**
         * An entry adds or replaces the task of its owner; any other object removes the task of
         * that scheduler.
         */
        private void processNext() {
            final Object entry = queue.get();
            if (entry instanceof TimerEntry) {
                table.put(((TimerEntry) entry).owner, entry);
            } else {
                table.remove(entry);
            }
        }

        public void run() {
            long now;
            TimerEntry task;
            // Activar el hilo de ejecucion
            Scheduler.setRunning(true);
            // Monitorear la tabla para invocar las tareas vencidas
            while (Scheduler.isRunning()) {
                try {
                    Thread.sleep(500);
                } catch (final InterruptedException exc) {
                    // El hilo fue interrumpido; detener el programador
                    Scheduler.setRunning(false);
                }
                // Verificar primero cualquier operacion incluida en esta cola
                while (!queue.isEmpty()) processNext();
                now = System.currentTimeMillis();
                final Enumeration enume = table.elements();
                while (enume.hasMoreElements()) {
                    task = (TimerEntry) enume.nextElement();
                    // A due task is queued again with a fresh deadline, so it repeats every delay;
                    // the 500 ms sleep can make it fire up to about half a second late.
                    if (now > task.deadline) {
                        // Reprogramar la tarea para el siguiente intervalo
                        schedule(task.owner, task.callback, task.delay);
                        // Invocar la retrollamada de la tarea
                        try {
                            // A RuntimeException from one callback is printed and the loop goes on
                            // with the other tasks.
                            task.callback.handle(task.owner);
                        } catch (final RuntimeException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                // Sin tareas en la tabla, procesar la siguiente operacion
                // de la cola
                if (table.size() == 0) processNext();
            }
        }

    }

    private static final class TimerEntry {
        SchedulerHandler callback;
        Scheduler owner;
        long deadline;
        long delay;

        /**
         * The deadline is absolute: a delay of 5000 set at time 1000 gives 6000, and the task
         * fires on the first pass after that.
         */
        TimerEntry(final Scheduler sched, final SchedulerHandler hook, final long delay) {
            callback = hook;
            this.delay = delay;
            owner = sched;
            // Establecer el tiempo absoluto de ejecucion
            deadline = System.currentTimeMillis() + delay;
        }

    }

}
