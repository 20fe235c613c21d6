package unnamed;

import java.util.Vector;

/**
 * Listens on incoming contact messages
 * and updates the ContactStore and the ContactList accordingly.<br>
 * <br>It also tries to optimize the number of refreshes of the
 * ContactList, it does so by batching up all buddies that need
 * to be updated and does the update in one step, after a certain
 * time has passed.
 */
public final class ContactBatcher implements MessageHandler, SchedulerHandler, Runnable {

    private final Logger       log = Logger.getLogger(getClass().getName());

    private Vector     pending = new Vector();
    private long       lastReceived;

    private boolean           active;

    private final StubFormListener loadingIndicator = new StubFormListener();

    private final StubFormListener alertListener = new StubFormListener();

    private boolean           running;

    private Scheduler         timer   = new Scheduler(this);

    public final short getMessageId() {
        return 78;
    }

    public final void deactivate() {
        this.active = false;
    }

    /**
     * Adds the buddy that is given by the message to the
     * pending buddies vector and re-schedules the timer.
     */
    public final void dispatch(MsnService svc, Element bpr) {

        try {
            Buddy buddy;

            String id = bpr.getAttribute((short) 77).readString();

            // A new buddy carries the service and id from this message. It reaches the store only
            // through the direct update or the batch below.
            if ((buddy = ContactStore.getInstance().findByKey(id)) == null) {
                buddy = new Buddy();

                buddy.service = svc;
                buddy.id = id;
                buddy.type = 34;

                buddy.setStatus((byte) 39);
            }

            if (bpr.getAttribute((short) 84) != null) {
                buddy.alias = bpr.getAttribute((short) 84).readString();
            }

            if (bpr.getAttribute((short) 83) != null) {
                String txt = bpr.getAttribute((short) 83).readString();
                boolean queueChanged = buddy.messageQueue.update(new TimestampedString(txt));

                // The ticker appears only after batching has ended and only when the message text
                // actually changed, so the initial contact flood stays silent.
                if (queueChanged && active) {
                    // This reads the status from before this message, because the status attribute
                    // is applied further down.
                    if (buddy.status != 39
                            && buddy.status != 40) {

                        // instead of flooding, remove the old one
                        if (DisplayController.getInstance().getTickerOwner() == alertListener) {
                            DisplayController.getInstance().removeTicker(alertListener);
                        }

                        // only show the content if there is something found,
                        // otherwise it will show only the colon ":"
                        if (txt.length() > 0) {
                            Notice msg = new Notice(
                                            (byte) 111,
                                            alertListener,
                                            (Localizer.getInstance().getString("GIM.n_status")
                                            + ":" + " " + buddy.displayName
                                            + " - " + txt));
                            msg.priority = 1;
                            DisplayController.getInstance().setTicker(msg);
                        }
                    }
                }
            }

            if (bpr.getAttribute((short) 85) != null) {
                buddy.setStatus((byte)bpr.getAttribute((short) 85).readInt());
            }

            // Once batching is over, each message updates the store on its own.
            if (active) {
                if (DisplayController.getInstance().getTickerOwner() == loadingIndicator) {
                   DisplayController.getInstance().removeTicker(loadingIndicator);
                }
                ContactStore.getInstance().update(buddy);
            } else {
                // The same buddy can be queued more than once if several messages for it arrive
                // during batching.
                pending.addElement(buddy);
                lastReceived = System.currentTimeMillis();

                // retrigger the timer on every incoming buddy
                // this means that "active" will be set after
                // the last buddy was added after 2 seconds
                timer.cancel();
                // Example: with buddies arriving at 0, 500 and 1200 ms, the batch is flushed at
                // about 3200 ms.
                timer.schedule(2000);

                // only show ticker once
                if (DisplayController.getInstance().getTickerOwner() != loadingIndicator) {
                    DisplayController.getInstance().showTicker(
                    loadingIndicator,
                    Localizer.getInstance().getString("GIM.loading_contacts"), 20000);
                }
            }

        } catch (ProtocolException e) {
            if (log.warningEnabled) {
                log.warningError("dispatch:", e);
            }
        }

    }

    /**
     * Puts the pending buddies to the ContactStore
     * and sets the active flag, indicating that we are
     * finished with "batching"
     */
    public final void handle(Scheduler event) {
        // This is set before the flush, so buddies dispatched from now on skip the queue.
        active = true;

        event.cancel();

        ContactStore.getInstance().updateAll(pending);

        // remove the loading ticker form the screen
        if (DisplayController.getInstance().getTickerOwner() ==  loadingIndicator) {
            DisplayController.getInstance().removeTicker(loadingIndicator);
        }

        // The queue is cleared only after the store has taken the whole batch.
        pending.removeAllElements();
    }

    /**
     * Polling variant of the timer. It checks every 250 ms and flushes once nothing has arrived
     * for more than 2000 ms, then stops. While nothing is pending it keeps polling.
     */
    public final void run() {
        running = true;

        while (running) {
            if (pending.size() > 0) {
                if (System.currentTimeMillis() - lastReceived > 2000) {
                    running = false;
                    active = true;

                    ContactStore.getInstance().updateAll(pending);

                    // remove the loading ticker form the screen
                    if (DisplayController.getInstance().getTickerOwner() ==  loadingIndicator) {
                        DisplayController.getInstance().removeTicker(loadingIndicator);
                    }

                    pending.removeAllElements();
                }

            }

            try {
                Thread.sleep(250);
            } catch (InterruptedException ie) {
                ;
            }

        }

    }

}
