/*
 * Lists the languages known to the Localizer, marks the active one, and switches language when the
 * user selects a different entry. A selection stores the chosen StringPair, posts this object to
 * AsyncDispatcher and shows a confirmation alert with a running gauge. execute, the Deferred
 * callback, then applies the language, requests the account, pauses and returns to the calling
 * screen. rebuild recreates the entries, commands and alert; it runs at construction and on every
 * refresh. Notices from setMenu appear as a ticker with an optional extra command.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class LanguageChooser extends List
implements ScreenController, ListItemSource, CommandListener, Refreshable, Deferred {
    // ---------------------------------------------------------
    private  final Localizer localizer = Localizer.getInstance();
    // ---------------------------------------------------------
    private static LanguageChooser instance;
    /**
     * Screen that pushed this list. Back, reselecting the active language and execute all return
     * to it, or to the display controller when it is null.
     */
    private ScreenController parent;
    private Command backCommand;
    private Command dismissCommand = new Command("",Command.HELP,1);
    /**
     * Snapshot of localizer.languageEntries taken in rebuild; list entry i shows languages[i].key.
     */
    private StringPair[] languages;
    private Alert confirmAlert;
    /**
     * Set just before the deferred job is posted, and read by execute.
     */
    private StringPair pendingLanguage;
    private Notice pendingNotice;
    // ---------------------------------------------------------
    private final Logger log = Logger.getLogger(this.getClass().getName());
    // ---------------------------------------------------------

    private LanguageChooser() {
        // Inicializar interfaz
        super("", List.IMPLICIT);
        // Wrapping of long language names follows the FIT_POLICY configuration flag.
        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            setFitPolicy(List.TEXT_WRAP_OFF);
        } else {
            setFitPolicy(List.TEXT_WRAP_ON);
        }
        setCommandListener(this);
        localizer.addListener(this);
        DisplayController.getInstance().addListener(this);
        rebuild();
    }

    /** Generar una instancia reutilizable */
    public static synchronized LanguageChooser getInstance() {
        if (instance == null) instance = new LanguageChooser();
        return instance;
    }

    private void rebuild() {
        deleteAll();
        setTitle(getName());
        int selected;
        StringPair current;
        // The active entry is found here by comparing values, while commandAction compares the
        // shown keys.
        languages = localizer.languageEntries;
        current = localizer.getCurrentLanguage();
        // Construir las listas de idiomas
        for (int i = 0; i < languages.length; i++) {
            selected = append(languages[i].key, null);
            if (current.value.equals(languages[i].value)) {
                // Example: with entries whose values are a, b and c, and a current value of b,
                // only the second appended index is marked selected.
                setSelectedIndex(selected, true);
            }
        }
        // Reiniciar comandos
        try {
            // The old back command is removed before a new one is fetched, so a rebuild leaves a
            // single back command. The catch lets the rebuild go on if removal throws
            // NullPointerException.
            removeCommand(backCommand);
        } catch (final NullPointerException exc) { }
        setSelectCommand(List.SELECT_COMMAND);
        backCommand = localizer.getCommand(Command.BACK);
        addCommand(backCommand); 
        // Preparar la alerta de confirmación
        confirmAlert = new Alert(localizer.getString("LS.title"), "", null,
                                 AlertType.CONFIRMATION);
        confirmAlert.addCommand(dismissCommand);
        // With Alert.FOREVER the alert does not close by timer. It stays until another screen is
        // displayed, such as the one execute returns to.
        confirmAlert.setTimeout(Alert.FOREVER);
        // Preparar el indicador de progreso
        final Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE,
                                      Gauge.CONTINUOUS_RUNNING);
        try {
            // setIndicator throws IllegalArgumentException for a gauge it will not accept. The
            // catch keeps the alert usable without the indicator.
            confirmAlert.setIndicator(gauge);
        } catch (final IllegalArgumentException exc) {
            // MicroEmulator 2.0.4 refuses every gauge as an alert indicator: the alert goes without it
        }
    }

    // ---------------------------------------------------------
    // IMPLEMENTACION DE SCREENCONTROLLER
    // ---------------------------------------------------------

    public void pushScreen(final ScreenController screen, final Object data) {
        parent = screen;
        // Remembering the caller before displaying is what lets back and execute return to it.
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    /**
     * Coming back from a child screen only redisplays the list; parent stays as pushScreen set it.
     */
    public void popScreen(final ScreenController screen, final Object data) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public void setMenu(final Notice notice) {
        // Any earlier notice command is removed first, so at most one notice command is attached
        // at a time.
        clearNotice();
        if (notice.type == 111) {
            // Incluir un ticker para notificar al usuario
            setTicker(new Ticker(notice.text));
            // Anadir el comando especificado
            if (notice.command != null) {
                addCommand(notice.command);
                pendingNotice = notice;
            }
        } else {
            setTicker(null);
        }
    }

    private void clearNotice() {
        if (pendingNotice != null && pendingNotice.command != null) {
            removeCommand(pendingNotice.command);
        }
        pendingNotice = null;
    }

    public boolean setBusy(final boolean active) {
        return active;
    }

    public Displayable getDisplayable() {
        return this;
    }

    // ---------------------------------------------------------
    // IMPLEMENTACION DE LISTITEMSOURCE
    // ---------------------------------------------------------

    public String getName() {
        return localizer.getString("LS.title");
    }

    public Image getImage() { return null; }

    public int getOrder() { 
        return 5;
    }

    public ScreenController getAction() { return this; }

    // ---------------------------------------------------------
    // ACCIONES DE NAVEGACION
    // ---------------------------------------------------------

    public void commandAction(final Command cmd, final Displayable disp) {
        DisplayController.getInstance().resetTimer();

        if (cmd == List.SELECT_COMMAND) {
            final int index = getSelectedIndex();
            if (index != -1) {
                final String entry = getString(index);
                // The check avoids building the log string when fine logging is off.
                if (log.fineEnabled) {
                    log.fine(localizer.getCurrentLanguage().key +
                             ".equals(" + entry + ")");
                }
                // Verificar si el usuario escogio el mismo idioma que ya
                // estaba activo
                if (!localizer.getCurrentLanguage().key.equals(entry)) {
                    // The search stops at the first entry whose key matches, so duplicate keys
                    // resolve to the earliest language.
                    boolean found = false;
                    // Buscar el idioma seleccionado
                    for (int i = 0;
                         i < languages.length &&
                             found == false;
                         i++) {
                        if (entry.equals(languages[i].key)) {
                            // Guardar el idioma que se va a aplicar
                            pendingLanguage = languages[i];
                            confirmAlert.setString(localizer.getString("LS.chg_lang"));
                            // The language change runs later in execute through the dispatcher,
                            // not here; the alert requested next is shown meanwhile.
                            AsyncDispatcher.getInstance().post(this);
                            // Mostrar una pantalla de espera y proceder a
                            // cambiar el idioma
                            DisplayController.getInstance().requestAlert(this,
                                                                         confirmAlert,
                                                                         this,
                                                                         true);
                            found = true;
                        }
                    }
                } else {
                    // El usuario escogio el mismo idioma previamente
                    // seleccionado; regresar a la pantalla anterior
                    if (parent != null) {
                        // Invocar el ScreenController especificado
                        parent.popScreen(this, null);
                    } else {
                        // Invocar por defecto al gestor de pantalla
                        DisplayController.getInstance().storeItem(this, null);
                    }
                }
            }
        } else if (cmd == backCommand) {
            if (parent != null) {
                // Invocar el ScreenController especificado
                parent.popScreen(this, null);
            } else {
                // Invocar por defecto al gestor de pantalla
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (pendingNotice != null && cmd == pendingNotice.command) {
            pendingNotice.command.screen.pushScreen(this, pendingNotice);
            clearNotice();
        }
        // Actualizar los elementos seleccionados
        final String selKey = localizer.getCurrentLanguage().key;
        // After any command the marks are reset to the active language's key. If a new language
        // was just chosen but execute has not applied it yet, the mark goes back to the old entry.
        for (int i = 0; i < size(); i++) {
            if (selKey.equals(getString(i))) {
                setSelectedIndex(i, true);
            } else {
                setSelectedIndex(i, false);
            }
        }
    }

    /**
     * Rebuilds the entries, commands and confirmation alert from the localizer's current state.
     */
    public void refresh() {
        rebuild();
    }

    // ---------------------------------------------------------
    // IMPLEMENTACION DE DEFERRED
    // ---------------------------------------------------------

    public void execute(final Object data) {
        // pendingLanguage stays null until a different language is chosen, so a run without a
        // choice only pauses and returns.
        if (pendingLanguage != null) {
            localizer.setLanguage(pendingLanguage);
            Application.getInstance().requestAccount();
        }
        try {
            // The 1500 ms pause keeps the confirmation alert up briefly after the language has
            // been applied; an interruption just shortens it.
            Thread.sleep(1500);
        } catch (final InterruptedException exc) { }
        // Regresar a la pantalla anterior
        if (parent != null) {
            parent.popScreen(this, null);
        } else {
            DisplayController.getInstance().storeItem(this, null);
        }
    }

}
