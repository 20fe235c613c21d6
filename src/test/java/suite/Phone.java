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
        args.add("--rms");
        args.add("memory");
        args.add(midletClass);
        if (jad != null) {
            try {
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
        if (records != null) {
            emulator.setRecordStoreManager(records);
        }
        emulator.initMIDlet(true);
    }

    public RecordStoreManager records() {
        return emulator.getRecordStoreManager();
    }

    public MIDlet midlet() {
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
        throw new AssertionError("no command " + label + " on " + screen + ", only " + commands());
    }

    /** Waits up to ten seconds for what the user waits for on the phone. */
    public static void await(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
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

    public void key(int keyCode) {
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
        return false;
    }
}
