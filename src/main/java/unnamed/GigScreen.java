/*
 * Displays one gig item as a form: its title, an optional image, its text, and then either a text
 * image or a labelled source line. A More command is added when the item carries a link. setGig
 * stores the item and alerts with a sound and a short vibration. Items not flagged direct are
 * announced through a ticker whose command reopens this screen, while direct items are rendered at
 * once. pushScreen rebuilds the whole form from the stored item each time the screen is shown.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class GigScreen extends BaseForm {

  private static GigScreen instance;
  private GigItem gig;
  private Command moreCommand;

  public GigScreen() {
    super("");
    setCommandListener(this);
    super.context.addListener(this);
    DisplayController.getInstance().addListener(this);
    buildForm();
  }

  public static synchronized GigScreen getInstance() {
    if (instance == null) instance = new GigScreen();
    return instance;
  }

  public void buildForm() {
    deleteAll();
    setTitle(super.context.getString("GIG.title"));
    try {
      removeCommand(super.backCommand);
    } catch (NullPointerException e) {}
    super.backCommand = super.context.getCommand(Command.BACK);
    addCommand(super.backCommand);
    // The More command is only created here, and pushScreen adds it when the current gig has a
    // link.
    moreCommand = new Command(super.context.getString("GIG.more"), Command.ITEM, 1);
  }

  public void commandAction(Command command, Displayable displayable) {
    if (command == moreCommand) {
      TextStringItem textItem = new TextStringItem(gig.link);
      new ItemActionHandler().handleAction(textItem);
      return;
    } else if (command == super.backCommand) {
      // The check against this keeps the screen from popping back onto itself. Without a usable
      // parent the screen is handed to storeItem.
      if (super.parentScreen != null && super.parentScreen != this) super.parentScreen.popScreen(this, null);
      else DisplayController.getInstance().storeItem(this, null);
    } else if (super.pendingMessage != null 
        && command == super.pendingMessage.command) {
      super.pendingMessage.command.screen.pushScreen(this,
          super.pendingMessage);
      clearPendingMessage();
    }
  }

  public void pushScreen(ScreenController newTop, Object data) {
    // Drops the ticker if this screen owns it, since the gig is about to be shown in full.
    if (DisplayController.getInstance().getTickerOwner() == this) 
        DisplayController.getInstance().removeTicker(this);
    deleteAll();
    try {
      // Removing More first means it appears only for a gig with a link and is not left over from
      // an earlier gig.
      removeCommand(moreCommand);
    } catch (Exception e) {}
    if (gig != null) {
      if (gig.link != null) addCommand(moreCommand);
      StringItem stringItem = new StringItem(null, gig.title);
      {
        stringItem.setFont(Font.getFont(Font.FONT_INPUT_TEXT));
        stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
      }
      append(stringItem);
      if (gig.image != null) {
        ImageItem imageItem = new ImageItem(null, gig.image, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER, "");
        append(imageItem);
      }
      append("\n");
      stringItem = new StringItem(null, gig.text);
      {
        stringItem.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
        stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER);
      }
      append(stringItem);
      append("\n");
      if (gig.textImage != null) {
        ImageItem imageItem = new ImageItem(null, gig.textImage, Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER, "");
        append(imageItem);
      } else if (gig.source != null) {
        stringItem = new StringItem(super.context.getString("GIG.source")+" ", gig.source);
        { 
          stringItem.setFont(Font.getFont(Font.FONT_STATIC_TEXT));
          stringItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
        }
        append(stringItem);
      }
      append("\n");
      // The parent is updated only when a gig is shown, so with no gig the earlier parent is kept.
      super.parentScreen = newTop;
    } else {
      append(super.context.getString("GIG.nothing"));
    }
    DisplayController.getInstance().requestDisplay(this, this, true);
  }

  public void setGig(GigItem gigging) {
    this.gig = gigging;

    // Play gig sound and vibrate.
    AlertManager.getInstance().playSoundType("gig");
    AlertManager.getInstance().vibrateShort();

    // Show ticker with more link.
    if (!gigging.direct) {   
      String title = "";
      // Example: source "News" and title "Hi" give "News: Hi", and the ticker command reads ">
      // News: Hi". Without a source the title is used alone.
      if (gigging.source != null) title = gigging.source + ":" + " " + title;
      title = title + gigging.title;
      Notice ticker = new Notice((byte) 111, this, title);
      ticker.command = new NoticeCommand("> "+title, this);      
      ticker.priority = 5;
      DisplayController.getInstance().setTicker(ticker);  
    } else {
      // Uses the DisplayController's current owner as the parent, so Back returns to whatever was
      // on screen.
      pushScreen(DisplayController.getInstance().owner, null);
    }
   
  }
  
}
