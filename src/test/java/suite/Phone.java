package suite;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: a phone of MicroEmulator's headless device that starts one MIDlet of the suite, the way the
 * emulator's own Headless starter does, and records what the MIDlet asks of the device.
 */
public final class Phone implements EmulatorContext {
    /** URLs the MIDlet asked the device to open (platformRequest). */
    public final List<String> requests = new ArrayList<String>();
    /**
     * Volatile because notifyDestroyed sets it on the emulator's side while tests poll it.
     */
    public volatile boolean destroyed;
    private final DisplayComponent displayComponent = new NoUiDisplayComponent();
    private final InputMethod inputMethod = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fontManager = new J2SEFontManager();
    private final Common emulator;

    /** Starts the MIDlet class with the given record stores (null: a new, empty phone). */
    public Phone(String midletClass, RecordStoreManager records) {
        this(midletClass, records, null);
    }

    /**
     * Starts the MIDlet class with the given record stores (null: a new, empty phone) and application properties, as
     * the suite's JAD would give them (null: none).
     */
    public Phone(String midletClass, RecordStoreManager records, java.util.Properties jad) {
        emulator = new Common(this) {
            public void notifyDestroyed(MIDletContext context) {
                destroyed = true;
                super.notifyDestroyed(context);
            }
        };
        List<String> args = new ArrayList<String>();
        // Record stores kept in memory. A restart keeps data only when it gets records() of the
        // earlier phone; with null it starts empty.
        args.add("--rms");
        args.add("memory");
        args.add(midletClass);
        if (jad != null) {
            try {
                // Written as "key: value" lines in UTF-8 and deleted when the JVM exits.
                java.io.File file = java.io.File.createTempFile("suite", ".jad");
                file.deleteOnExit();
                StringBuilder text = new StringBuilder();
                for (String key : jad.stringPropertyNames()) {
                    text.append(key).append(": ").append(jad.getProperty(key)).append('\n');
                }
                java.nio.file.Files.write(file.toPath(), text.toString().getBytes("UTF-8"));
                args.add("--propertiesjad");
                args.add(file.getPath());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml",
                true, false), J2SEDevice.class);
        // This must come before initMIDlet, so the MIDlet starts on these stores.
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
    }

    public RecordStoreManager records() {
        return emulator.getRecordStoreManager();
    }

    public MIDlet midlet() {
        // MIDletBridge is static. Every Phone reads the most recently started MIDlet, so after a
        // restart only the new Phone should be used.
        return MIDletBridge.getCurrentMIDlet();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The labels of the commands on the current screen. */
    public List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Object c : commandsOf(current())) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Chooses the command with this label on the current screen, as the user does from the soft keys. */
    public void press(String label) {
        Displayable screen = current();
        for (Object c : commandsOf(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, screen);
                return;
            }
        }
        // The message lists the labels that were present, to show which screen the press hit.
        throw new AssertionError("no command " + label + " on " + screen + ", only " + commands());
    }

    /** Waits up to twenty seconds (a loaded machine is slow) for what the user waits for on the phone. */
    public static void await(String what, java.util.function.BooleanSupplier condition) {
        await(what, condition, 20000);
    }

    private static void await(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once, even after the deadline. Polling every 20 ms
        // keeps waits short.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Presses the command until it is done: a press that lands on a screen being replaced (the contact list is rebuilt
     * while MSN signs in) is lost, and the user presses again.
     */
    public void open(String command, java.util.function.BooleanSupplier done) {
        // Each round presses only if the command shows, then waits 2.5 s. Timeouts are swallowed
        // until the fourth in a row, about ten seconds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (commands().contains(command)) {
                press(command);
            }
            try {
                await(command, done, 2500);
            } catch (AssertionError e) {
                if (i == 3) {
                    throw new AssertionError(e.getMessage() + "; the screen shows:\n" + text());
                }
            }
        }
    }

    /** Presses the command until the screen shows the text. */
    public void open(String command, String shows) {
        open(command, () -> text().contains(shows));
    }

    /**
     * What the current screen shows, as text: title, ticker, then the strings of its list, form items, alert or text
     * box; of a canvas, the texts it holds to paint.
     */
    public String text() {
        Displayable screen = current();
        StringBuilder b = new StringBuilder();
        // A missing screen reads as "", so startsWith checks fail instead of throwing.
        if (screen == null) {
            return "";
        }
        // The title is always the first line, which is what title() and pick() rely on. A null
        // title appears as "null".
        b.append(screen.getTitle()).append('\n');
        if (screen.getTicker() != null) {
            b.append(screen.getTicker().getString()).append('\n');
        }
        if (screen instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen;
            for (int i = 0; i < list.size(); i++) {
                b.append(list.getString(i)).append('\n');
            }
        } else if (screen instanceof javax.microedition.lcdui.Form) {
            javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) screen;
            for (int i = 0; i < form.size(); i++) {
                b.append(itemText(form.get(i))).append('\n');
            }
        } else if (screen instanceof javax.microedition.lcdui.Alert) {
            b.append(((javax.microedition.lcdui.Alert) screen).getString()).append('\n');
        } else if (screen instanceof javax.microedition.lcdui.TextBox) {
            b.append(((javax.microedition.lcdui.TextBox) screen).getString()).append('\n');
        } else {
            // On a canvas, non-static String fields are collected from the MIDlet's own classes,
            // stopping at the first class whose name holds "microedition". Null fields appear as
            // "null".
            for (Class<?> c = screen.getClass(); c.getName().indexOf("microedition") < 0; c = c.getSuperclass()) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (f.getType() == String.class && !java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                        try {
                            f.setAccessible(true);
                            b.append(f.get(screen)).append('\n');
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
        }
        return b.toString();
    }

    private static String itemText(javax.microedition.lcdui.Item item) {
        // The label and the value are joined by a space, so a field labelled "Password" holding
        // "secret" reads "Password secret".
        String label = item.getLabel() == null ? "" : item.getLabel() + " ";
        if (item instanceof javax.microedition.lcdui.StringItem) {
            return label + ((javax.microedition.lcdui.StringItem) item).getText();
        }
        if (item instanceof javax.microedition.lcdui.TextField) {
            return label + ((javax.microedition.lcdui.TextField) item).getString();
        }
        if (item instanceof javax.microedition.lcdui.ChoiceGroup) {
            javax.microedition.lcdui.ChoiceGroup group = (javax.microedition.lcdui.ChoiceGroup) item;
            StringBuilder b = new StringBuilder(label);
            for (int i = 0; i < group.size(); i++) {
                // Selected choices show as "[x]", e.g. "[x] Busy [ ] Away ".
                b.append(group.isSelected(i) ? "[x] " : "[ ] ").append(group.getString(i)).append(' ');
            }
            return b.toString();
        }
        return label;
    }

    /** Waits until the current screen shows this text. */
    public void awaitText(String wanted) {
        try {
            await("\"" + wanted + "\" on the screen", () -> text().contains(wanted));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; it shows:\n" + text());
        }
    }

    /** Types into the text field of the current form whose label holds this text. */
    public void type(String label, String value) {
        // The current screen must be a Form. The first text field whose label contains the text
        // wins.
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) current();
        for (int i = 0; i < form.size(); i++) {
            javax.microedition.lcdui.Item item = form.get(i);
            if (item instanceof javax.microedition.lcdui.TextField && item.getLabel() != null
                    && item.getLabel().contains(label)) {
                ((javax.microedition.lcdui.TextField) item).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label + " in\n" + text());
    }

    /** Selects the list entry holding this text and chooses it, as the user does with the select key. */
    public void choose(String entry) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) {
            // The first entry containing the text wins, so "Bob" would also match "Bobby".
            if (list.getString(i).contains(entry)) {
                list.setSelectedIndex(i, true);
                try {
                    // selCommand is the List's private implicit select command. Handing it to the
                    // display's commandAction acts as the select key.
                    java.lang.reflect.Field select = javax.microedition.lcdui.List.class.getDeclaredField("selCommand");
                    select.setAccessible(true);
                    display().commandAction((Command) select.get(list), list);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in\n" + text());
    }

    /** The device pauses the MIDlet (a call comes in), as the host does through the MIDlet's access. */
    public void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** The device resumes the paused MIDlet. */
    public void resume() {
        try {
            MIDletBridge.getMIDletAccess().startApp();
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            throw new AssertionError(e);
        }
    }

    public void key(int keyCode) {
        // A press is followed by a release, like one tap of the key.
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    private static Vector<?> commandsOf(Displayable screen) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector<?>) m.invoke(screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public DisplayComponent getDisplayComponent() {
        return displayComponent;
    }

    public InputMethod getDeviceInputMethod() {
        return inputMethod;
    }

    public DeviceDisplay getDeviceDisplay() {
        return deviceDisplay;
    }

    public FontManager getDeviceFontManager() {
        return fontManager;
    }

    public InputStream getResourceAsStream(String name) {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
    }

    public synchronized boolean platformRequest(String url) {
        requests.add(url);
        // The URL is only recorded, never opened. Under MIDP, false means the MIDlet need not exit
        // for the request.
        return false;
    }
}
