/*
 * Reads and writes the application settings. A lookup tries values stored in the "config" record
 * store, then the MIDlet's application properties, then the bundled /config.txt, and returns the
 * first non-null one. The stored values are read once when the singleton is built and kept in
 * local, alongside each key's record id. setValue writes through to the store, replacing that
 * key's record or adding a new one. Load and store errors are ignored, so a missing or unreadable
 * source simply yields no value.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The settings. A value is looked up in the values stored on the phone
 * (record store "config"), then in the JAD/manifest, then in /config.txt.
 */
public final class Config {

    /**
     * Setting keys for getValue and isEnabled.
     */
    public static final String FIT_POLICY = "fit_policy";
    public static final String AUTO_UPDATE = "auto_update";
    public static final String HIDE_TICKER = "no_ticker";
    public static final String WIDE_FIT = "wide_fit";
    public static final String HIDE_MINI = "hide_mini";
    public static final String CONFIRM_EXIT = "confirm_exit";
    public static final String TOP_SPACER = "top_spacer";
    public static final String KEEP_THREADS = "keep_threads";
    public static final String KEEP_STREAMS = "keep_streams";
    public static final String NO_BROWSER = "no_browser";
    public static final String NO_LINKS = "no_links";
    public static final String SINGLE_PLAYER = "single_player";
    public static final String NO_BACKLIGHT = "no_backlight";
    public static final String KEEP_PLAYERS = "keep_players";
    public static final String REDUCED_VOLUME = "reduced_volume";
    public static final String SPACER = "spacer";
    public static final String LINE_BREAK = "line_break";
    public static final String SMALL_FONT = "small_font";

    private static final String STORE = "config";

    private static Config instance;

    /**
     * Defaults loaded from /config.txt; this stays empty if the resource is missing or fails to
     * load.
     */
    private final PropertiesFile bundled = new PropertiesFile();
    /** stored values */
    private final Hashtable local = new Hashtable();
    /** record ids of the stored values */
    private final Hashtable recordIds = new Hashtable();

    private Config() {
        try {
            InputStream is = getClass().getResourceAsStream("/config.txt");
            if (is != null) {
                bundled.load(is);
            }
        } catch (Exception e) {
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            RecordEnumeration en = rs.enumerateRecords(null, null, false);
            while (en.hasNextElement()) {
                int id = en.nextRecordId();
                // Each record holds a key and a value as two writeUTF strings. If two records
                // share a key, the later one read wins in both tables.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                String key = in.readUTF();
                local.put(key, in.readUTF());
                recordIds.put(key, new Integer(id));
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    public static synchronized Config getInstance() {
        if (instance == null) {
            instance = new Config();
        }
        return instance;
    }

    /** Stored value, else JAD/manifest value, else bundled value, else null */
    public final String getValue(String key) {
        String value = getLocalValue(key);
        if (value == null) {
            MIDlet midlet = ApplicationController.getInstance().getMidlet();
            // Application properties are consulted only once a MIDlet has been set on
            // ApplicationController.
            if (midlet != null) {
                value = midlet.getAppProperty(key);
            }
        }
        if (value == null) {
            value = bundled.getValue(key);
        }
        return value;
    }

    /** The value stored on the phone, or null */
    public final String getLocalValue(String key) {
        return (String) local.get(key);
    }

    /** Stores the value on the phone */
    public final synchronized void setValue(String key, String value) {
        // The in-memory value is set first, so it holds for this run even when the write to the
        // store fails.
        local.put(key, value);
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] data = bos.toByteArray();
            rs = RecordStore.openRecordStore(STORE, true);
            // A known key overwrites its own record; a new key adds a record and remembers its id.
            Integer id = (Integer) recordIds.get(key);
            if (id != null) {
                rs.setRecord(id.intValue(), data, 0, data.length);
            } else {
                recordIds.put(key, new Integer(rs.addRecord(data, 0, data.length)));
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /** The value split at the delimiters; empty if there is no value */
    public final String[] getValues(String key, String delim) {
        String value = getValue(key);
        // A missing value gives an empty array, never null.
        if (value == null) {
            return new String[0];
        }
        return splitValue(value, delim);
    }

    public final String[] splitValue(String value, String delim) {
        Tokenizer tokens = new Tokenizer(value, delim);
        Vector v = new Vector();
        while (tokens.hasMoreTokens()) {
            v.addElement(tokens.nextToken());
        }
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }

    /** True if the flag's value is "on" or "true" */
    public final boolean isEnabled(String flag) {
        String value = getValue(flag);
        // Exact, case-sensitive match: "TRUE" or "1" count as off, and so does a missing value.
        return "on".equals(value) || "true".equals(value);
    }

    private static void close(RecordStore rs) {
        // Errors while closing are swallowed, as are the read and write errors that lead here.
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
