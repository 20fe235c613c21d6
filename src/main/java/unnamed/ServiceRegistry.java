/*
 * Builds one shared registry on first use. Its constructor reads the module names from the app
 * configuration and, for each recognised name (msn, gecho, gig, tafs), adds that module's
 * getInstance() result to the list. Names it does not recognise are skipped. Lookup by name walks
 * the list in that order. The static getters only hand back other shared instances.
 */
package unnamed;

import java.util.Vector;

/**
 * Creates the services named by the <code>modules</code> setting
 * and finds them by name.
 */
public final class ServiceRegistry {

    private static ServiceRegistry instance;

    /** The GService instances, in the order of the setting */
    public Vector services = new Vector();

    public SmsSendFlow smsFlow = null;

    private ServiceRegistry() {
        String[] modules = AppConfig.getInstance().modules;
        for (int i = 0; i < modules.length; i++) {
            String name = modules[i].trim();
            // Each name is trimmed first, so a spaced list such as "msn, gecho" still matches. A
            // name listed twice is added twice.
            if ("msn".equals(name)) {
                services.addElement(MsnService.getInstance());
            } else if ("gecho".equals(name)) {
                services.addElement(Roster.getInstance());
            } else if ("gig".equals(name)) {
                services.addElement(GigModule.getInstance());
            } else if ("tafs".equals(name)) {
                services.addElement(TellAFriend.getInstance());
            }
        }
    }

    public static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    public static void init() {
    }

    public static ApplicationController getHost() {
        return ApplicationController.getInstance();
    }

    public static ConnectionManager getNetwork() {
        return ConnectionManager.getInstance();
    }

    public final AlertManager getAlertManager() {
        return AlertManager.getInstance();
    }

    /** Returns the service whose getName() is the name, or null */
    public final GService getService(String name) {
        for (int i = 0; i < services.size(); i++) {
            GService s = (GService) services.elementAt(i);
            // The first service in setting order whose name matches is returned. When nothing
            // matches, the loop ends and null comes back.
            if (s.getName().equals(name)) {
                return s;
            }
        }
        return null;
    }
}
