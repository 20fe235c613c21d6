/*
 * Settings list whose entries are ListItemSource objects, each giving a name, image, order and the
 * screen to open. The single instance adds its entries at construction; each addItem and each
 * refresh rebuild the list sorted by getOrder, and a selection opens the entry whose name matches
 * the chosen text. It also shows a ticker and an extra command for a pending notice until that
 * command is used or another notice arrives.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Ticker;

public final class SettingsMenu extends List 
        implements ScreenController, CommandListener, Refreshable 
{
    private final Logger log = Logger.getLogger(getClass().getName());
    private static SettingsMenu instance;
    
    private Command backCommand;
    private Command cancelCommand;
    private Command exitCommand;
    private ScreenController parent;

    private final Vector items = new Vector();
    private Notice pendingMessage;

    private SettingsMenu() {
        super("", List.IMPLICIT);
        log.setLevel(Logger.INFO);

        /* UI flags */
        if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
            setFitPolicy(TEXT_WRAP_OFF);
        } else {
            setFitPolicy(TEXT_WRAP_ON);
        }

        Localizer.getInstance().addListener(this);
        DisplayController.getInstance().addListener(this);
        setCommandListener(this);
        // Title and back command are set before any entries exist; each addItem below then
        // rebuilds the list.
        refreshMenu();

	    addItem(SettingsScreen.getInstance());
	    addItem(LanguageChooser.getInstance());
        addItem(ItemListScreen.getInstance());
		addItem(StatusSelectList.getInstance());
		
		addItem(UpdateAlert.getInstance());
		// License entry only for app type 39, created new here rather than through a getInstance
		// call.
		if (AppConfig.getAppType() == 39) addItem(new LicenseScreen());
		addItem(AboutScreen.getInstance());

    }

    public static synchronized SettingsMenu getInstance() {
        if (null == instance) {
            instance = new SettingsMenu();
        }

        return instance;
    }

    private void refreshMenu() {
        final Localizer strings = Localizer.getInstance();
        setTitle(strings.getString("settings"));

        reloadItems();

        try {
            // The back command from the last refresh is removed before a new one is fetched, so
            // repeated refreshes leave one; on the first call it is still null and the exception
            // is ignored.
            removeCommand(backCommand);
        } catch (NullPointerException e1) {
        }

            setSelectCommand(SELECT_COMMAND);
            backCommand = strings.getCommand(Command.BACK);
            addCommand(backCommand);
    }

    private synchronized void addItem(ListItemSource item) {
        items.addElement(item);
        reloadItems();
    }

    public final void commandAction(Command command, Displayable displayable) {
        DisplayController.getInstance().resetTimer();
        if (command == SELECT_COMMAND) {
            int i = getSelectedIndex();

            if (-1 != i) {
                Enumeration values = items.elements();
                boolean found = false;
                String selected = getString(i);

                // Matches by displayed text and stops at the first hit, searching in insertion
                // order, so of two entries with the same name the one added first opens.
                while (values.hasMoreElements() && !found) {
                    ListItemSource item = (ListItemSource) values.nextElement();
                    if (selected.equals(item.getName())) {
                        item.getAction().pushScreen(this, null);
                        found = true;
                    }

                }
            }
        } else if (command == exitCommand) {
			ApplicationController.getInstance().exit();
        } else if (command == backCommand) {
            if (null != parent) {
                parent.popScreen(this,  null);
            } else {
                DisplayController.getInstance().storeItem(this, null);
            }
        } else if (command == cancelCommand) {
            DisplayController.getInstance().storeItem(this, null);
        } else if (null != pendingMessage 
		        && command == pendingMessage.command) 
        {
            pendingMessage.command.screen.pushScreen(this, pendingMessage);
            clearPendingMessage();
        }
    }

    public final void pushScreen(ScreenController parent, Object params) {
        this.parent = parent;
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final void popScreen(ScreenController caller, Object params) {
        DisplayController.getInstance().requestDisplay(this, this, true);
    }

    public final Displayable getDisplayable() {
        return this;
    }

    public final void setMenu(Notice notice) {
        clearPendingMessage();
        // Only type 111 shows its text as a ticker, plus its command if it has one; every other
        // type clears the ticker. The previous notice's command is removed in both cases.
        if (notice.type == 111) {
            setTicker(new Ticker(notice.text));
            if (notice.command != null) {
                pendingMessage = notice;
                addCommand(pendingMessage.command);
            }
        } else {
            setTicker(null);
        }
    }

    private void clearPendingMessage() {
        if (null != pendingMessage && null != pendingMessage.command) {
            removeCommand(pendingMessage.command);
        }
        pendingMessage = null;
    }

    /**
     * Returns its argument and changes nothing.
     */
    public final boolean setBusy(boolean b) {
        return b;
    }

    public final void refresh() {
        refreshMenu();
    }

	private void reloadItems() {
		deleteAll();

		Vector sortedItems = sortedItems();
		Enumeration values = sortedItems.elements();

		while (values.hasMoreElements()) {
		    ListItemSource item = (ListItemSource) values.nextElement();
		    append(item.getName(), item.getImage());
		}
	}

	/**
	 * Copies the entries and bubble-sorts them by ascending getOrder; only a strictly lower order
	 * swaps, so equal orders keep insertion order. Each pass moves the largest to the end, so
	 * count shrinks the range: orders 3, 1, 2 become 1, 2, 3 in the first pass, and the second
	 * pass finds nothing to swap and stops.
	 */
	private Vector sortedItems() {
		Enumeration elements = items.elements();
		Vector sortedVector = new Vector();
		Object o = null;
		long count = 0;	
		
		
		while(elements.hasMoreElements()) {
			sortedVector.addElement(elements.nextElement());
		}
		
		// bubble sort by type
		while(true) {
			boolean done = true;
			
			for ( int i = 1; i < (sortedVector.size() - count); i++) {
			    ListItemSource oldElement = (ListItemSource)sortedVector.elementAt(i);
			    ListItemSource newElement = (ListItemSource)sortedVector.elementAt(i-1);	    		
			    		
			    if(oldElement.getOrder() < newElement.getOrder()) {
			    	o = sortedVector.elementAt(i);
			    	sortedVector.setElementAt(sortedVector.elementAt(i-1), i);
			    	sortedVector.setElementAt(o, i-1);
			    	done = false;			    	
			    }
			}
			count++;		
			if( done == true) {
				break;			
			}		
		}
		 return sortedVector; 
	}	
}
