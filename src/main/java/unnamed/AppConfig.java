package unnamed;

import java.util.Hashtable;

/**
 * Loads and stores the pieces of data that are setup in the
 * application.
 */
public final class AppConfig {

    /**
     * Created lazily by getInstance under the class lock, so only one instance is ever built.
     */
    private static AppConfig instance;
    public String[] modules;

    private AppConfig() {
        super();

        new Hashtable();
        Logger.getLogger(getClass().getName());

        // read the enabled modules
        modules = Config.getInstance().getValues("modules", ",");

        // prefix the log output with the application version
        Logger.setPrefix(getAppVersion());
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }

        return instance;
    }

    /**
     * Returns the empty string if the lookup throws for any reason.
     */
    public static String getAppVersion() {
        Object value = null;
        String version = "";

        try {
            // Get the version from the MIDlet
            version = ApplicationController.getInstance().getMidlet().getAppProperty("MIDlet-Version");
        } catch (Exception e) {
            // Ignore
        }

        return version;
    }

    /**
     * Returns 0 if app_type is missing or not a number. The cast keeps only the low 8 bits, so 300
     * becomes 44.
     */
    public static byte getAppType() {
        byte type = 0x00;

        try {
            type = (byte)Integer.parseInt(Config.getInstance().getValue("app_type"));
        } catch (Exception e) {
            // Ignore
        }

        return type;
    }

}
