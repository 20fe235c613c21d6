package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Menu of contact actions. There are two instances: block mode, which is opened for a single
 * contact, and general mode.
 */
public final class BuddyList extends BaseListForm implements ListItemSource {
    private static BuddyList instance;
    private static BuddyList blockInstance;
    private Command closeCommand;
    private Command exitCommand;
    private Hashtable actions; // String -> ScreenController
    private Buddy selectedBuddy;
    private boolean blockMode;

    private BuddyList(final boolean block) {
        super("", List.IMPLICIT);
        new Vector();
        actions = new Hashtable();
        // Activar el modo de bloqueo de contactos, en oposicion al uso
        // de otro contacto
        blockMode = block;
        log.setLevel(Logger.INFO);
        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            setFitPolicy(List.TEXT_WRAP_OFF);
        } else {
            setFitPolicy(List.TEXT_WRAP_ON);            
        }
        Localizer.getInstance().addListener(this);
        DisplayController.getInstance().addListener(this);
        setCommandListener(this);
        refresh();
    }

    /** Generar una instancia reutilizable */
    public static synchronized BuddyList getInstance(final boolean block) {
        // One cached instance per mode, each built only once and refreshed afterwards.
        BuddyList result = null;
        if (block) {
            if (blockInstance == null) blockInstance = new BuddyList(block);
            result = blockInstance;
        } else {
            if (instance == null) instance = new BuddyList(block);
            result = instance;
        }
        return result;
    }

    public void refresh() {
        final Localizer localizer = Localizer.getInstance();
        // Cambiar el titulo de la pantalla segun el modo de funcionamiento
        if (blockMode) {
            setTitle(localizer.getString("handle_buddy"));
        } else {
            setTitle(localizer.getString("handle_buddies"));
        }
        // All rows and actions are rebuilt. actions is keyed by the localized row text, so two
        // entries with the same text would share one action.
        deleteAll();
        // Quitar el comando de regreso para garantizar la operación normal
        try {
            // The catch covers the case where no back command exists yet.
            removeCommand(backCommand);
        } catch (final NullPointerException exc) { }
        setSelectCommand(List.SELECT_COMMAND);

        String text = null;
        ScreenController action;

        // Construir la lista de entradas definida por el sistema
        if (!blockMode) {
            // Block mode offers neither the add entry nor the unblock entry.
            text = localizer.getString("AddB.title");
            action = AddBuddyForm.getInstance();
            actions.put(text, action);
            append(text, null);
        }
        text = localizer.getString("CoBuL.block_title");
        action = new BlockListScreen(1);
        actions.put(text, action);
        append(text, null);
        if (!blockMode) {
            // La opcion de desbloquear solo se ofrece fuera del modo de
            // contacto individual
            text = localizer.getString("CoBuL.unblock_title");
            action = new BlockListScreen(2);
            actions.put(text, action);
            append(text, null);
        }
        text = localizer.getString("CoBuL.remove_title");
        action = new BlockListScreen(3);
        actions.put(text, action);
        append(text, null);
        text = localizer.getString("CoBuL.edit_title");
        action = new BlockListScreen(4);
        actions.put(text, action);
        append(text, null);
        // Restablecer el comando de regreso
        backCommand = localizer.getCommand(Command.BACK);
        // Recreated from the localizer on every refresh, so its label follows the current
        // language.
        addCommand(backCommand);
    }

    public void commandAction(final Command cmd, final Displayable disp) {
        DisplayController.getInstance().resetTimer();
        if (cmd == List.SELECT_COMMAND) {
            final int index = getSelectedIndex();
            if (index != -1) {
                final String choice = getString(index);
                // The row text is the key into actions. selectedBuddy is null unless a Buddy was
                // passed to pushScreen.
                final ScreenController action = (ScreenController)
                    actions.get(choice);
                action.pushScreen(this, selectedBuddy);
            }
        } else if (cmd == exitCommand) {
            ApplicationController.getInstance().exit();
            return;
        } else if (cmd == backCommand) {
            // Regresar a la pantalla anterior
            if (returnTo != null) {
                returnTo.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (cmd == closeCommand) {
            // Cerrar el displayable actual
            DisplayController.getInstance().storeItem(this, null);
        } else if (currentMessage != null && cmd == currentMessage.command) {
            // Mostrar la notificacion actual
            currentMessage.command.screen.pushScreen(this, currentMessage);
            clearMessage();
        }
    }

    public void pushScreen(final ScreenController screen, final Object item) {
        // Guardar el controlador dado
        returnTo = screen;
        // Any item that is not a Buddy clears selectedBuddy, so the chosen action then receives
        // null.
        if (item != null && item instanceof Buddy) {
            selectedBuddy = (Buddy) item;
            // Modificar el titulo de la interfaz con el nombre del contacto
            setTitle(selectedBuddy.displayName);
        } else {
            selectedBuddy = null;
        }
        // Finalmente, hacer visible esta instancia modificada de List
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public Image getImage() {
        return null;
    }

    public String getName() {
        return Localizer.getInstance().getString("handle_buddies");
    }

    public int getOrder() {
        return 10;
    }

}
