package unnamed;

/**
 * Clase auxiliar que centraliza el acceso a los indicadores de presencia de la
 * lista de contactos.
 */
public final class PresenceLabels {

    /**
     * Codes other than 36 to 39, including 40, get the same "online" label as 36.
     */
    public static String getPresenceLabel(final byte op) {
        final Localizer localizer = Localizer.getInstance();
        String desc = null;
        switch (op) {
        case 36:
            desc = localizer.getString("online");
            break;
        case 37:
            desc = localizer.getString("busy");
            break;
        case 38:
            desc = localizer.getString("away");
            break;
        case 39:
            desc = localizer.getString("offline");
            break;
        default:
            desc = localizer.getString("online");
            break;
        }
        return desc;
    }

}
