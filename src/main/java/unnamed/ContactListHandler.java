/*
 * Turns a received contact list element into Buddy objects and merges them into ContactStore,
 * either incrementally through dispatch or as a full replacement. In incremental mode the document
 * is also handed to AsyncDispatcher together with this handler, whose execute saves a document
 * passed to it to the record store.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class ContactListHandler
    implements MessageHandler,
    Deferred {

    private final Logger log = Logger
        .getLogger(getClass().getName());


    /**
     * Fixed id 96 identifies the messages this handler takes.
     */
    public final short getMessageId() {
        return 96;
    }


    public final void dispatch(
        final MsnService msgService,
        final Element aDoc) {

        dispatchContacts(msgService, aDoc, false);
    }


    public final void dispatchContacts(
        final MsnService src,
        final Element xml, final boolean replaceAll) {

        String id;
        Buddy buddy;
        ElementList contacts;
        Element entry;
        final XmlDocument doc = ServiceFactory.getInstance().createContext();

        //wrap the received list in a document
        doc.setRoot(xml);
        // Only incremental updates are saved; a full replacement is not written back.
        if (!replaceAll) {
            //storing these contacts as a list to recordstore
            AsyncDispatcher.getInstance().post(this, doc);
        }

        contacts = xml.getElementsByType((short) 78);
        final Vector list = new Vector();

        for (int i = 0, size = contacts.size();
             i < size;
             ++i) {

            try {
                if ((entry = (Element) contacts.get(i))
                    .getAttribute((short) 77) != null) {

                    id = entry.getAttribute((short) 77).readString();
                    // A known contact is reused, so the stored object is updated in place and
                    // keeps fields this entry lacks; an unknown one starts with type 34 and status
                    // 39.
                    if ((buddy = ContactStore.getInstance().findByKey(id))
                        == null) {

                        buddy = new Buddy();
                        buddy.service = src;
                        buddy.id = id;
                        buddy.type = 34;
                        buddy.setStatus((byte) 39);
                    }

                    if (entry.getAttribute((short) 84) != null) {
                        buddy.alias =
                            entry.getAttribute((short) 84).readString();
                    }
                    if (entry.getAttribute((short) 83) != null) {
                        buddy.messageQueue.update(
                            new TimestampedString(
                                entry.getAttribute((short) 83)
                                    .readString()));
                    }
                    // Incremental updates take any status from attribute 85; a full replacement
                    // only accepts status 40 and otherwise keeps the stored or default status.
                    if (entry.getAttribute((short) 85) != null
                        && (!replaceAll
                        || entry.getAttribute((short) 85)
                        .readInt() == 40)) {

                        buddy.setStatus(
                            (byte) entry.getAttribute((short) 85)
                                .readInt());
                    }
                    list.addElement(buddy);
                }
                else {
                    // An entry without attribute 77 is logged and skipped; a ProtocolException
                    // likewise skips only the entry being read.
                    if (log.warningEnabled) {
                        log.warning("missing contact ID attr: ( "
                            + i + "):\n"
                            + doc);
                    }
                }
            }
            catch (ProtocolException e) {
                if (log.warningEnabled) {
                    log.warningError("dispatch:", e);
                }
            }
        }
        // Removes every stored contact still at type 34 status 39 before merging; those in the new
        // list are added back by the store call below, while any not in it stay removed.
        ContactStore.getInstance().removeByTypeAndState(
            (byte) 34,
            (byte) 39);

        // storeAll reports only newly added contacts in one onContactsStored call; updateAll
        // reports new ones one at a time and known ones in one onContactsUpdated call.
        if (replaceAll) {
            ContactStore.getInstance().storeAll(list);
        }
        else {
            ContactStore.getInstance().updateAll(list);
        }
    }

    /**
     * Saves the document under the key gim_c_list; any failure is dropped and the list simply
     * stays unsaved.
     */
    public final void execute(final Object param) {
        try {
            DocumentStore.save(
                "gim_c_list",
                (XmlDocument) param);
        }
        catch (ProtocolException pe) {
        }
        catch (RecordStoreException rse) {
        }
        catch (IOException io) {
        }
    }
}
