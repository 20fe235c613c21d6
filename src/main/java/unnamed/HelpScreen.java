/*
 * Builds a single help form with a localized info label, a back command and a command that opens a
 * help page for the current language; buildForm can run again to rebuild it. The shared instance
 * registers with the localizer context and the display controller at construction. Back returns to
 * parentScreen when one is set, and otherwise hands the form to the display controller. A pending
 * notice command opens that notice's screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class HelpScreen extends BaseForm implements ListItemSource {
    private static HelpScreen instance;
    private Command webCommand;

    public HelpScreen() {
        super("");
        setCommandListener(this);
        context.addListener(this);
        DisplayController.getInstance().addListener(this);
        buildForm();
    }

    public static synchronized HelpScreen getInstance() {
        if (instance == null) instance = new HelpScreen();
        return instance;
    }

    public void buildForm() {
        setTitle(getName());
        // Reiniciar los comandos
        try {
            // Both commands are removed before new ones are created, so a repeated build replaces
            // them instead of adding a second back and web command.
            removeCommand(backCommand);
            removeCommand(webCommand);
        } catch (final NullPointerException exc) { }
        backCommand = context.getCommand(Command.BACK);
        addCommand(backCommand);
        // Construir el formulario
        deleteAll();
        append(Localizer.labelItem(context.getString("HelpF.info"), true));
        webCommand = new Command(context.getString("HelpF.goto"),
                                 Command.OK,4);
        addCommand(webCommand);
    }

    public void commandAction(final Command cmd, final Displayable disp) {
        DisplayController.getInstance().resetTimer();
        if (cmd == webCommand) {
            // The address ends with the current language's value, so the help page follows the
            // language chosen in the application. Returning here skips the back and notice checks.
            new ItemActionHandler().handleAction(new TextStringItem("http://www.imhelp.example/help?lang=" +
                                                                    context.getCurrentLanguage().value));
            return;
        }
        if (cmd == backCommand) {
            // Regresar a la pantalla anterior
            if (parentScreen != null) {
                parentScreen.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (pendingMessage != null && cmd == pendingMessage.command) {
            // El comando registrado en la notificacion es el activo;
            // mostrar esta notificacion con el metodo respectivo
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            clearPendingMessage();
        }
    }

    public String getName() {
        return context.getString("HelpF.title");
    }

    public Image getImage() {
        return null;
    }

    public int getOrder() {
        return 11;
    }

    public ScreenController getAction() {
        return this;
    }

}
