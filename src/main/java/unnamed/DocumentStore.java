/*
 * Keeps named XML documents in the "mdom" record store and mirrors them in a static in-memory
 * table keyed by name. The first call to get, save or delete reads every record through loadAll.
 * After that, reads come from the table and only save and delete touch the store. Each record is a
 * wrapper document whose root (element 5792) holds the name in attribute 5791, the record ID in
 * attribute 5793, and the caller's root as its child. get and delete unwrap this through
 * firstItem, so callers get their own content back, not the wrapper.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists xml documents in Recordstore.
 *
 */
public final class DocumentStore {

    /**
     * Maps each document name to its wrapper document as last read or saved; all methods share it
     * and loadAll fills it.
     */
    private static final Hashtable cache = new Hashtable();

    private final static Logger log = Logger.getLogger("MDOMStore");

    /**
     * Set only once loadAll finishes enumerating, so a loadAll that throws leaves it false and the
     * next call retries the load.
     */
    private static boolean loaded = false;


    private DocumentStore() {
    }

    /**
     * Removes the document stored under the given key.
     *
     * @param docKey
     * @return the content of the removed document, or null if none was stored
     * @throws RecordStoreException
     */
    public static XmlDocument delete(final String docKey)
        throws RecordStoreException {
        if (!loaded) {
            loadAll();
        }
        RecordStore store;
        XmlDocument oldDoc;

        // The record to delete is found through the ID held in the cached wrapper's attribute
        // 5793; a name that was never cached leaves the store untouched and the method returns
        // null.
        if ((oldDoc = (XmlDocument) cache.remove(docKey)) != null) {
            store = RecordStore.openRecordStore("mdom", true);
            try {
                store.deleteRecord(
                    oldDoc.getRoot()
                        .getAttribute((short) 5793)
                        .readInt());
            }
            catch (ProtocolException pe) {
                // Reached when the ID attribute can't be read: the cache entry is already removed
                // but the record stays in the store, and the content is still returned.
                if (log.warningEnabled) {
                    log.warningError(
                        "delete: Unable to retrieve attribute value: " + docKey,
                        pe);
                }
            }
            catch (RecordStoreException rse) {
                // The store is closed before rethrowing so every open is matched by a close; other
                // failures fall through to the close below.
                store.closeRecordStore();
                throw rse;
            }
            catch (Exception e) {
                if (log.warningEnabled) {
                    log.warningError(
                        "delete: Unexpected exeption, name: " + docKey,
                        e);
                }
            }
            store.closeRecordStore();
        }
        return firstItem(oldDoc);
    }


    public static XmlDocument get(final String docKey)
        throws RecordStoreException {
        if (!loaded) {
            loadAll();
        }
        return firstItem((XmlDocument) cache.get(docKey));
    }

    //returns a new document rooted at the first value element, or null if there is none
    private static XmlDocument firstItem(final XmlDocument doc) {
        XmlDocument newDoc = null;
        int count = 0;

        if (doc != null) {
            newDoc = ServiceFactory.getInstance().createContext();

            Element root = doc.getRoot();
            Element item;
            ElementList list = root.getElements();

            count = list.size();
            if (count > 0) {
                item = (Element) list.get(0);
                newDoc.setRoot(item);
            } else {
                // A wrapper with no child elements gives null, just as an unknown name does, so
                // callers can't tell the two cases apart.
                newDoc = null;
            }

        }
        return newDoc;
    }

    /**
     * Saves one document with non-binary data to recordstore.
     * New document version replaces the old one.
     *
     * @param fileName
     * @param aDoc
     * @throws ProtocolException
     * @throws RecordStoreException
     * @throws IOException
     */
    public static synchronized void save(
        final String fileName,
        final XmlDocument aDoc)
        throws ProtocolException, RecordStoreException, IOException {

        if (log.finestEnabled) {
            log.finest("set: name: " + fileName + '\n' + aDoc);
        }

        if (!loaded) {
            loadAll();
        }

        // Opened with create set to true, so the first save creates the store; the finally block
        // closes it whichever branch runs.
        RecordStore store = RecordStore
            .openRecordStore("mdom", true);
        try {
            Element root;
            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
            DocumentCodec model =
                ServiceFactory.getInstance().createModel();

            XmlDocument oldDoc;
            XmlDocument newDoc = ServiceFactory.getInstance().createContext();
            // The whole wrapper is built before the cache is checked, so both branches write the
            // same structure and differ only in where the ID comes from.
            root = newDoc.createElement((short) 5792);
            newDoc.setRoot(root);

            root.setAttribute((short) 5791, fileName);
            root.setChild(aDoc.getRoot());
            if ((oldDoc = ((XmlDocument) cache.get(fileName))) == null) {
                // For a new name the ID comes from getNextRecordID just before addRecord, which in
                // MIDP assigns that same ID, so the stored attribute matches the record; e.g. a
                // store whose next ID is 4 gets record 4, whose attribute 5793 reads 4.
                root.setAttribute(
                    (short) 5793,
                    store.getNextRecordID());
                model.write(newDoc, oStream);
                final byte[] image = oStream.toByteArray();

                store.addRecord(image, 0, image.length);
            }
            else {
                // An existing name reuses the old wrapper's ID and overwrites that record with
                // setRecord, so a document keeps one record across saves.
                root.setAttribute(
                    (short) 5793,
                    oldDoc.getRoot()
                        .getAttribute((short) 5793)
                        .readInt());
                model.write(newDoc, oStream);

                final byte[] image = oStream.toByteArray();

                store.setRecord(
                    oldDoc.getRoot()
                        .getAttribute((short) 5793)
                        .readInt(),
                    image, 0, image.length);
            }

            // The cache is updated only after the store write succeeds; if addRecord or setRecord
            // throws, the cached version stays the old one.
            cache.put(fileName, newDoc);
        }
        finally {
            store.closeRecordStore();
        }
    }

    private static synchronized void loadAll() throws RecordStoreException {
        RecordStore store =
            RecordStore.openRecordStore("mdom", true);
        RecordEnumeration enumer = null;
        try {
            // A null filter and comparator with keepUpdated false enumerate every record once, in
            // no set order.
            enumer =
                store.enumerateRecords(null, null, false);
            DocumentCodec model = ServiceFactory.getInstance().createModel();
            ByteArrayInputStream iStream = null;
            XmlDocument doc;

            while (enumer.hasNextElement()) {
                iStream = new ByteArrayInputStream(enumer.nextRecord());
                try {
                    doc = model.read(iStream);
                    // Keyed by attribute 5791, the name save wrote; if two records carry the same
                    // name, the one enumerated later wins.
                    cache.put(
                        doc.getRoot().getAttribute((short) 5791).readString(),
                        doc);
                }
                catch (ProtocolException pe) {
                    // A record that fails to parse is logged and skipped, so one damaged record
                    // doesn't stop the load.
                    if (log.warningEnabled) {
                        log.warningError("Unable to parse document from recordstore", pe);
                    }
                }
                catch (Exception e) {
                    if (log.warningEnabled) {
                        log.warningError("Unable to read document from recordstore", e);
                    }
                }
            }
            loaded = true;
        }
        finally {
            if (enumer != null) {
                // The enumeration is released before the store is closed.
                enumer.destroy();
            }
            store.closeRecordStore();
        }
    }
}
