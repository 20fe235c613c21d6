package unnamed;

/**
 * Turns account names into display names and checks email syntax; all members are static.
 */
public final class NameFormatter {
    private static final char[] separators = new char[] {'.', '_', '-'};

    /**
     * Obtener un nombre con formato desde el nombre de cuenta, buddy, etc. del
     * usuario final.
     */
    public static String formatName(final String account) {
        int prefix;
        String displayName = account;
        // Verificar si la cadena contiene un @
        if ((prefix = displayName.indexOf("@")) != -1) {
            // Extraer el prefijo
            displayName = displayName.substring(0, prefix);
            // Sustituir los separadores pre-definidos por espacios
            for (int i = 0; i < separators.length; i++) {
                // Separators are replaced only in the part before the first @. A name without @
                // keeps them and is only capitalized.
                displayName = displayName.replace(separators[i], ' ');
            }
        }
        // Colocar en mayusculas la primera letra y la que sigue al primer
        // espacio
        displayName = capitalize(displayName);
        return displayName;
    }

    /**
     * Verificar la sintaxis de una direccion de correo electronico.
     */
    public static boolean isValidEmail(final String email) {
        boolean correct = false;
        int at;
        String part;
        int dot;
        // Verificar si el nombre de cuenta suministrado cuenta con todos los
        // elementos obligatorios
        if (email != null && (at = email.indexOf("@")) != -1) {
            // Existe un @; verificar que la parte izquierda no sea
            // completamente vacia
            if (at > 0) {
                // La parte correspondiente al dominio debe contener un punto
                // (.) que no se incluya al inicio ni al final
                part = email.substring(at, email.length());
                // part keeps the @ at index 0, so dot > 1 needs at least one character between the
                // @ and the first dot.
                dot = part.indexOf(".");
                if (dot != -1 && dot > 1 && dot + 1 < part.length()) {
                    // Confirmar que este correctamente construido
                    if (part.lastIndexOf('.') + 1 < part.length()) correct = true;
                }
            }
        }
        return correct;
    }

    // ----------------------------------------------------------------

    private static String capitalize(final String nick) {
        // Empty input returns "". Only the first letter and the letter after the first space are
        // raised, so "a b c" becomes "A B c".
        StringBuffer name = new StringBuffer();
        int space;
        if (nick.length() > 0) {
            try {
                // Extraer primera letra
                name.append(nick.substring(0, 1).toUpperCase());
                // Procesar el resto de palabras existentes
                space = nick.indexOf(" ");
                if (space != -1 && nick.length() > space + 1) {
                    // Filtrar hasta colocar en mayusculas al primer caracter
                    // despues del espacio
                    name.append(nick.substring(1, space + 1));
                    name.append(nick.substring(space + 1, space + 2).
                                toUpperCase());
                    // Concatenar hacia derecha despues de este caracter
                    name.append(nick.substring(space + 2));
                } else {
                    // Agregar todo lo que sigue a la primera letra
                    name.append(nick.substring(1));
                }
            } catch (final Exception exc) {
                // On any exception the input is returned unchanged.
                name = new StringBuffer();
                name.append(nick);
            }
        }
        return name.toString();
    }

}
