/*
 * Named loggers that print levelled messages to standard output and, when debugOutput is set, also
 * to LoggerForm. Each logger keeps a level and boolean flags derived from it, so callers can test
 * a flag such as warningEnabled before building a message. getLogger always makes a new logger at
 * the current global level and records it. setGlobalLevel can then reset every logger made so far,
 * as well as the default for later ones. A message is written only when the logger's level is at
 * least that message's severity.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class Logger {

    /**
     * A higher number means more output: a level lets through every severity at or below its
     * value. For example, INFO (3) passes severe, warning and info messages but not fine or
     * finest.
     */
    public static final byte SEVERE = 1;
    public static final byte WARNING = 2;
    public static final byte INFO = 3;
    public static final byte FINE = 5;
    public static final byte FINEST = 7;

    /**
     * Recomputed by setLevel; there is no flag for SEVERE.
     */
    public boolean warningEnabled;
    public boolean infoEnabled;
    public boolean fineEnabled;
    public boolean finestEnabled;

    /**
     * Every logger ever created is added here and none is removed.
     */
    private static final Vector loggers = new Vector();

    private String name;
    /**
     * Shared by all loggers and inserted after the level tag in each line.
     */
    private static String prefix;
    private byte level;
    /**
     * The starting level for new loggers; only setGlobalLevel changes it.
     */
    private static byte globalLevel = WARNING;
    private final LoggerForm form;

    /**
     * Gates the on-screen copy in write.
     */
    private static boolean debugOutput;

    private Logger(String name) {
        this.name = name;
        setLevel(globalLevel);
        form = LoggerForm.getInstance();
    }

    /**
     * Each call creates and records a new logger, even when the name was used before.
     */
    public static Logger getLogger(String name) {
        Logger l = new Logger(name);
        loggers.addElement(l);
        return l;
    }

    public void fineError(String message, Throwable e) {
        if (level >= FINE) {
            write("Fine", message, e);
        }
    }

    public void warningError(String message, Throwable e) {
        if (level >= WARNING) {
            write("** Warning", message, e);
        }
    }

    public void severeError(String message, Throwable e) {
        if (level >= SEVERE) {
            write("** Severe", message, e);
        }
    }

    public void infoError(String message, Throwable e) {
        if (level >= INFO) {
            write("Info", message, e);
        }
    }

    public void finest(String message) {
        if (level >= FINEST) {
            write("Finest", message, null);
        }
    }

    public void fine(String message) {
        if (level >= FINE) {
            write("Fine", message, null);
        }
    }

    public void warning(String message) {
        if (level >= WARNING) {
            write("** Warning", message, null);
        }
    }

    public void severe(String message) {
        if (level >= SEVERE) {
            write("** Severe", message, null);
        }
    }

    public void info(String message) {
        if (level >= INFO) {
            write("Info", message, null);
        }
    }

    /**
     * All flags are cleared first so that lowering the level turns them off again. For example,
     * level 5 sets warning, info and fine to true and leaves finest false.
     */
    public void setLevel(byte level) {
        this.level = level;
        warningEnabled = false;
        infoEnabled = false;
        fineEnabled = false;
        finestEnabled = false;

        if (this.level >= WARNING) {
            warningEnabled = true;
        }
        if (this.level >= INFO) {
            infoEnabled = true;
        }
        if (this.level >= FINE) {
            fineEnabled = true;
        }
        if (this.level >= FINEST) {
            finestEnabled = true;
        }
    }

    /**
     * Overrides levels set earlier on single loggers through setLevel, such as the INFO level
     * EntryListScreen gives its logger.
     */
    public static void setGlobalLevel(byte level) {
        Enumeration l = loggers.elements();
        while (l.hasMoreElements()) {
            Logger logger = (Logger) l.nextElement();
            if (logger != null) {
                logger.setLevel(level);
            }
        }
        globalLevel = level;
    }

    public static void setPrefix(String prefix) {
        Logger.prefix = prefix;
    }

    /**
     * For example, tag "Info", prefix "app", name "X" and message "m" print "Info: app: X", then a
     * newline and "    m". Without a prefix, the ": app" part is left out.
     */
    private void write(String level, String message, Throwable e) {
        StringBuffer buf = new StringBuffer();
        buf.append(level);
        if (prefix != null) {
            buf.append(": ");
            buf.append(prefix);
        }
        buf.append(": ");
        buf.append(name);
        buf.append("\n    ");
        buf.append(message);
        if (e != null) {
            buf.append("\n    ");
            buf.append(e.toString());
        }
        System.out.println(buf.toString());

        try {
            // The on-screen copy switches the display to LoggerForm, pauses briefly, and logs both
            // the bare message and the full line. Any Exception there is dropped, so it does not
            // reach the caller.
            if (debugOutput) {
                DisplayController.getInstance()
                .display.setCurrent(form);
                Thread.sleep(10);
                LoggerForm.log(message);
                LoggerForm.log(buf.toString());
            }
        }
        catch(Exception exc) {}
    }

}
