/*
 * Builds a form with a logo and three centred text lines (about text, link text, and a version
 * line made from a localized label plus the configured application version), and handles its
 * commands. The constructor registers the screen with the localizer and the display controller and
 * then calls buildForm. buildForm can run again to replace all content. As a ListItemSource the
 * screen supplies a localized name, a fixed order of 16 and no icon.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * About screen with logo, description, link and version
 */
public final class AboutScreen extends BaseForm implements ListItemSource {

    /**
     * Created on the first getInstance call, but the constructor is public, so other instances can
     * also be made directly.
     */
    private static AboutScreen instance;

    public AboutScreen() {
        super("");
        setCommandListener(this);
        context.addListener(this);
        DisplayController.getInstance().addListener(this);

        buildForm();
    }

    /**
     * Synchronized so that two threads reaching the null check together cannot both create an
     * instance through this path.
     */
    public static synchronized AboutScreen getInstance() {
        if (instance == null) {
            instance = new AboutScreen();
        }
        return instance;
    }

    public void buildForm() {
        Localizer local = context;

        // The title comes from getName, so it follows the localized "AboutF.title" text.
        setTitle(getName());

        // Drops the back command from an earlier build before a newly localized one is added, so
        // repeated builds don't stack back commands; a NullPointerException here is ignored and
        // the build goes on.
        try {
            removeCommand(backCommand);
        } catch (NullPointerException e) {
        }
        backCommand = local.getCommand(Command.BACK);
        addCommand(backCommand);
        // Clears every item so a rebuild starts from an empty form instead of appending a second
        // copy of the content.
        deleteAll();

        Image logo = SmileyCache.getInstance().loadImage("/media/images/gw_logo.png");
        ImageItem logoitem = new ImageItem(null, logo, 
                                           ImageItem.LAYOUT_CENTER | 
                                           ImageItem.LAYOUT_DEFAULT, null);
        append(logoitem);


        // Each text line is preceded by a line-break item so the lines stack below the logo and
        // below each other.
        append(Localizer.newLine());
        Item item = Localizer.labelItem(local.get("AboutF.about"), true);
        // OR-ing in LAYOUT_CENTER keeps whatever layout labelItem set and only adds centring.
        item.setLayout(item.getLayout() | Item.LAYOUT_CENTER);
        append(item);

        append(Localizer.newLine());
        item = Localizer.labelItem(local.get("AboutF.link"), true);
        item.setLayout(item.getLayout() | Item.LAYOUT_CENTER);
        append(item);

        append(Localizer.newLine());
        // The label and version are joined with one space; for example, a label "Version" and an
        // app version "1.2" give "Version 1.2".
        item = Localizer.labelItem(local.get("AboutF.version") + " " + 
                                   AppConfig.getInstance().getAppVersion(), 
                                   true);
        item.setLayout(item.getLayout() | Item.LAYOUT_CENTER);
        append(item);
    }
    
    /**
     * Every command first resets the display controller's timer. Back returns to parentScreen when
     * there is one, and otherwise hands this screen to storeItem. A command that belongs to the
     * pending message opens that message's screen, with this screen as the return point.
     */
    public void commandAction(Command c, Displayable s) {
        DisplayController.getInstance().resetTimer();
        if (c == backCommand) {
            if (parentScreen != null) {
                parentScreen.popScreen(this, null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (pendingMessage != null && c == pendingMessage.command) {
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            // Cleared after pushing, so the same pending command is not handled twice.
            clearPendingMessage();
        }
    }

    public Image getImage() {
        Image icon = null;
        return icon;
    }

    public String getName() {
        String name = context.get("AboutF.title");
        return name;
    }

    /**
     * Fixed sort key for ListItemSource entries; ServiceItem, for comparison, returns 1.
     */
    public int getOrder() {
        return 16;
    }

}
