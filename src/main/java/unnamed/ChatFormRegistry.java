package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds ChatForm instances that were initiated by any
 * of the buddies in the ContactStore.
 */
public final class ChatFormRegistry {

    /**
     * Keyed by buddy id, so there is at most one ChatForm per buddy.
     */
    private final Hashtable chatForms = new Hashtable();
    private static ChatFormRegistry instance;
    private final Logger log = Logger.getLogger(getClass().getName());

    private ChatFormRegistry() {
    }

    public static synchronized ChatFormRegistry getInstance() {
        if (instance == null) {
            instance = new ChatFormRegistry();
        }

        return instance;
    }

    /**
     * Creates a new ChatForm for the given buddy and adds it to the list.
     */
    public final ChatForm createChatForm(MsnService service, AccountSettings user, Buddy buddy) {
        ChatForm chatForm;

        // An existing form for this buddy is returned as is and never replaced.
        if ((chatForm = (ChatForm)chatForms.get(buddy.id)) == null) {

            chatForm = new ChatForm(service, user, buddy);

            // The enumeration is taken before the new form is stored, so the new form is not told
            // about itself.
            Enumeration e = chatForms.elements();

            // call-back other chatforms to inform them that a new user connected
            while (e.hasMoreElements()) {

                // Each call-back is guarded separately, so one failing form does not stop the
                // others from being notified.
                try {
                    ChatForm cf = (ChatForm)e.nextElement();
                    cf.onUserJoined(chatForm);
                } catch (Throwable t) {
                    if (log.warningEnabled) {
                        log.warningError("chatCreated "
                            + "call-back: Chatform: " + chatForm, t);
                    }
                }

            }

            // Stored only after the other forms were notified.
            chatForms.put(buddy.id, chatForm);

            // tell contactlist that a new chatform was added
            buddy.refreshIcon();
            ContactStore.getInstance().update(buddy);

        } else {
             if (log.fineEnabled) {
                 log.fine("createdChatForm: Tried to create a ChatForm, but a chatform already connected "
                     + "to the buddy.Returning old chatform");
             }
         }

        return chatForm;
    }

    /**
     * Returns the ChatForm that is connected to the
     * buddy or null.
     */
    public final ChatForm getChatForm(Buddy buddy) {
        return (ChatForm)chatForms.get(buddy.id);
    }

    /**
     * Returns the ChatForm that is connected to the
     * given id or null.
     */
    public final ChatForm getChatForm(String id) {
        return (ChatForm)chatForms.get(id);
    }

    /**
     * Removes the ChatForm of the buddy from the internal
     * hashtable
     */
    public final ChatForm removeChatForm(Buddy buddy) {
        ChatForm form;

        // The form is removed before the call-backs run, so the leaving form never gets onUserLeft
        // for itself. A null result means nothing was registered for this buddy.
        if ((form = (ChatForm)chatForms.remove(buddy.id)) != null) {

            // refresh the buddy's icon
            form.buddy.refreshIcon();
            // The icon is refreshed on the stored form's buddy, but the passed buddy is the one
            // handed to the ContactStore.
            ContactStore.getInstance().update(buddy);

            Enumeration e = chatForms.elements();

            // call-back other chatforms to inform them that a user disconnected
            while (e.hasMoreElements()) {

                try {
                    ChatForm cf = (ChatForm)e.nextElement();
                    cf.onUserLeft(form);
                } catch (Throwable t) {
                    if (log.warningEnabled) {
                        log.warningError("chatRemoved "
                             + "call-back: Chatform: " + form, t);
                    }
                }

            }
        }

        return form;
    }

    /**
     * Returns the buddies of all ChatForms except the given
     * buddy. If buddy is null, all currently connected
     * buddies will be returned.
     */
    public final Vector getOtherChatForms(Buddy me) {
        // Order follows the hashtable and is not defined.
        Vector buddies = new Vector();

        Enumeration e = chatForms.elements();

        while (e.hasMoreElements()) {
            ChatForm cf = (ChatForm)e.nextElement();
            Buddy buddy = cf.buddy;

            // Buddies are compared by id, not by reference.
            if (me == null || !buddy.id.equals(me.id)) {
                buddies.addElement(buddy);
            }

        }

        return buddies;
    }

    /**
     * Returns all currently active ChatForms
     */
    public final Vector getAllChatForms() {
        // A new Vector every call, so changing it does not change the registry.
        Vector chatFormsList = new Vector();

        Enumeration e = chatForms.elements();

        while (e.hasMoreElements()) {
            chatFormsList.addElement(e.nextElement());
        }

        return chatFormsList;
    }

}
