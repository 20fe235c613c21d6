/*
 * Shows the details of one received echo record in a single shared form. postEcho stores the
 * record, plays a sound, vibrates, and puts up a ticker Notice whose command is labelled with the
 * group and display name. pushScreen marks an unread record as read, updates the echo list and
 * roster counts, then rebuilds the form's items from the record. The layout depends on the
 * wide-fit setting read once at construction. commandAction handles Back, the "more" action on the
 * sender's address, and a pending notice command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the details of a single received echo.
 */
public final class EchoForm extends BaseForm implements ItemCommandListener {
    private static EchoForm instance;

    /**
     * Set by postEcho, or by pushScreen when that call's context is a MessageRecord. Any other
     * context shows the record already held here.
     */
    private MessageRecord echo;

    /**
     * Created in buildForm but added to the form only by pushScreen, and only for a record with an
     * address.
     */
    private Command moreCommand;

    /**
     * Read once in the constructor. When true, spacers separate the items. When false, the items
     * use newline layout and line breaks.
     */
    private boolean wideLayout = false;

    public EchoForm() {
        super("");
        this.setCommandListener(this);
        context.addListener(this);
        DisplayController.getInstance().addListener(this);

        if (Config.getInstance().isEnabled(Config.WIDE_FIT)) {
            wideLayout = true;
        }

        buildForm();
    }

    public static synchronized EchoForm getInstance() {
        if (instance == null) {
            instance = new EchoForm();
        }
        return instance;
    }

    /**
     * Can run more than once. It clears the form and swaps in new commands, so the localized title
     * and labels are rebuilt.
     */
    public final void buildForm() {
        this.deleteAll();
        this.setTitle(context.getString("GEchoF.title"));

        // On the first run both command fields are still null, and the catch covers that case.
        try {
            this.removeCommand(backCommand);
            this.removeCommand(moreCommand);
        } catch (NullPointerException npe) {
        }

        // The Back command is re-added at once, but moreCommand is only created here.
        backCommand = context.getCommand(Command.BACK);
        this.addCommand(backCommand);
        moreCommand = new Command(context.getString("GEchoF.more"), Command.ITEM, 1);
    }

    /**
     * Item commands reset the display timer and pass the selected item to ItemActionHandler.
     */
    public final void commandAction(final Command command, final Item item) {
        DisplayController.getInstance().resetTimer();
        new ItemActionHandler().handleAction(item);
    }

    /**
     * "More" hands the record's address, wrapped as a TextStringItem, to ItemActionHandler.
     */
    public final void commandAction(final Command c, final Displayable s) {
        if (c == moreCommand) {
            new ItemActionHandler().handleAction(new TextStringItem(echo.address));
        } else if (c == backCommand) {
            // The parentScreen != this check keeps the form from popping back onto itself. With no
            // usable parent, control goes to storeItem.
            if ((parentScreen != null) && (parentScreen != this)) {
                parentScreen.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if ((pendingMessage != null) && (c == pendingMessage.command)) {
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            this.clearPendingMessage();
        }
    }

    /**
     * Picks the record, updates the read state, clears the old items, appends new ones and asks to
     * be displayed. The display request happens even when no record is held.
     */
    public final void pushScreen(final ScreenController controller, final Object context) {
        if(context !=null && context instanceof MessageRecord){
            echo = (MessageRecord)context;
        }
        // State 2 becomes 1 before the counts change, so showing the same record again does not
        // decrement the roster's echo count a second time.
        if (echo != null && echo.state == 2) {
            echo.state = 1;
            EchoListScreen.getInstance().updateEcho(echo);
            Roster.getInstance().decrementEchoCount();
            Roster.getInstance().syncFeeds();
        }
        // Showing the details takes down any ticker this form owns, such as the one postEcho put
        // up.
        if (DisplayController.getInstance().getTickerOwner() == this) {
            DisplayController.getInstance().removeTicker(this);
        }
        this.deleteAll();
        // Removes the previous record's "more" command and pending notice before it is re-added
        // for the new record.
        try {
            this.removeCommand(moreCommand);
            this.clearPendingMessage();
        } catch (Exception e) {
        }
        if (echo != null) {
            // A record marked as a copy shows only the loading text.
            if (!echo.isCopy) {
                if (echo.address != null) {
                    this.addCommand(moreCommand);
                }
                StringItem title = new StringItem(null, echo.displayName);
                title.setFont(Font.getFont(Font.FACE_SYSTEM|Font.STYLE_BOLD));
                title.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                this.append(title);
                // Spacers when wideLayout is true, line breaks when it is false, each time after
                // the title, the image and the status.
                if (wideLayout) {
                    this.append(Localizer.getInstance().spacer());
                } else {
                    this.append(Localizer.newLine());
                }
                if (echo.imageData != null) {
                    final Image img = Image.createImage(echo.imageData, 0, echo.imageData.length);
                    if (wideLayout) {
                        final ImageItem ii = new ImageItem(null, img, ImageItem.LAYOUT_CENTER, "");
                        this.append(ii);
                        this.append(Localizer.getInstance().spacer());
                    } else {
                        final ImageItem ii = new ImageItem(null, img, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE, "");
                        this.append(ii);
                        this.append(Localizer.newLine());
                    }
                }
                StringItem status = new StringItem(null, echo.statusText);
                status.setFont(Font.getFont(Font.FACE_SYSTEM));
                status.setLayout(Item.LAYOUT_CENTER);
                this.append(status);
                if (wideLayout) {
                    this.append(Localizer.getInstance().spacer());
                } else {
                    this.append(Localizer.newLine());
                }
                // Key image data takes precedence, and the group text is shown only when there is
                // no key image.
                if (echo.keyData != null) {
                    final Image img = Image.createImage(echo.keyData, 0, echo.keyData.length);
                    final ImageItem ii = new ImageItem(null, img, ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, "");
                    this.append(ii);
                } else if (echo.group != null) {
                    StringItem group = new StringItem(null, echo.group);
                    group.setFont(Font.getFont(Font.FACE_SYSTEM));
                    group.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
                    this.append(group);
                }
            } else {
                this.append(super.context.getString("GEchoF.loading"));
            }
            // parentScreen is updated only when a record is shown, so the "nothing" screen keeps
            // the previous parent for Back.
            parentScreen = controller;
        } else {
            this.append(super.context.getString("GEchoF.nothing"));
        }
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    /**
     * Runs when a new echo arrives. It replaces the held record before the user opens it.
     */
    public final void postEcho(final MessageRecord echo) {
        this.echo = echo;
        AlertManager.getInstance().playSoundType("gecho");
        AlertManager.getInstance().vibrateShort();
        // For example, group "Team" and name "Ann" give "Team: Ann" and the command label "> Team:
        // Ann". With no group, the text is just "Ann".
        String item = "";
        if (echo.group != null) {
            item = echo.group + ":" + " ";
        }
        item += echo.displayName;
        final Notice message = new Notice((byte) 111, this, item);
        message.command = new NoticeCommand("> " + item, this);
        message.priority = 4;
        // Any older ticker owned by this form is removed before the new notice is set.
        if (DisplayController.getInstance().getTickerOwner() == this) {
            DisplayController.getInstance().removeTicker(this);
        }
        DisplayController.getInstance().setTicker(message);
    }
}
