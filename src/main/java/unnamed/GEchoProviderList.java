/*
 * Shows the roster's content providers as a selectable implicit list and opens the chosen entry in
 * the entry list screen. reloadList turns each provider into one row, or into one row per category
 * when it has categories, and skips any name already shown. It maps each row index to its object
 * in providerItems, and commandAction reads that map back on selection. The search command asks
 * the Roster singleton for a fresh provider list and shows a waiting alert. refresh rebuilds the
 * title and commands from the current Localizer strings and then reloads the rows.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class GEchoProviderList extends BaseListForm {

	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls still build
	 * only one screen.
	 */
	private static GEchoProviderList instance;
	private Command searchCommand;
	private Roster manager;

	/**
	 * Maps the decimal string of a list row index to the GEchoContentProvider or Category shown in
	 * that row; reloadList clears it together with the rows so keys always match current indexes.
	 */
	private final Hashtable providerItems = new Hashtable();

	private Object selectedItem;

	public static synchronized GEchoProviderList getInstance() {
		if (instance == null) {
			instance = new GEchoProviderList();
		}
		return instance;
	}

	private GEchoProviderList() {
		// The title stays empty until refresh sets the localized one; IMPLICIT makes choosing a
		// row fire the select command handled in commandAction.
		super("", List.IMPLICIT);
		manager = Roster.getInstance();

		log.setLevel(Logger.INFO);
		
		// With the FIT_POLICY option enabled, long provider names are not wrapped onto extra
		// lines.
		if (Config.getInstance().isEnabled(Config.FIT_POLICY)) {
			this.setFitPolicy(Choice.TEXT_WRAP_OFF);
		} else {
			this.setFitPolicy(Choice.TEXT_WRAP_ON);
		}

		// attach the various listener objects
		Localizer.getInstance().addListener(this);
		DisplayController.getInstance().addListener(this);
		this.setCommandListener(this);

		refresh();
	}

	public final void refresh() {
		Localizer localization = Localizer.getInstance();
		this.setTitle(localization.getString("GEchoProviderL.sources"));
		// On the first call, from the constructor, searchCommand is still null; a
		// NullPointerException from removing the old commands is ignored so the rebuild goes on.
		// Removing before re-adding keeps repeated calls from stacking duplicate commands.
		try {
			this.removeCommand(backCommand);
			this.removeCommand(searchCommand);
		} catch (NullPointerException e) {
			// do nothing;
		}
		backCommand = localization.getCommand(Command.BACK);
		this.addCommand(backCommand);
	
		this.setSelectCommand(SELECT_COMMAND);

		searchCommand = new Command(localization.getString("GEchoProviderL.search"),
				Command.ITEM, 5);
		this.addCommand(searchCommand);
		reloadList();
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == SELECT_COMMAND) {
			int selected = this.getSelectedIndex();
			// getSelectedIndex gives -1 on an empty list, so nothing is pushed. Otherwise row 2
			// looks up key "2", the same key reloadList stored when append returned 2.
			if (selected != -1) {
				selectedItem = providerItems.get(String.valueOf(selected));
				EntryListScreen.getInstance().pushScreen(this, selectedItem);
			}
		} else if (c == backCommand) {
			// Goes back to the screen that pushed this one, or, with none recorded, hands this
			// screen to the display controller.
			if (returnTo != null) {
				returnTo.popScreen(this, null);
			} else {
				DisplayController.getInstance().storeItem(this, null);
			}
		} else if (currentMessage != null && c == currentMessage.command) {
			currentMessage.command.screen.pushScreen(this, currentMessage);
			clearMessage();
		} else if (c == searchCommand) {
			// The rows are emptied at once; setConnectionState(1) empties the roster's provider
			// vector and sends a new list request, and the alert has no timeout so it stays until
			// replaced or dismissed.
			this.deleteAll();
			manager.setConnectionState(1);
			showSearchAlert();
		}
	}

	private void showSearchAlert() {

		Alert searchAlert = new Alert(strings.getString("GEchoProviderL.search"), strings
				.getString("GEchoProviderL.searching_providers"), null,
				AlertType.INFO);
		searchAlert.setTimeout(Alert.FOREVER);
		DisplayController.getInstance().requestDisplay(this, searchAlert, true);
	}

	/**
	 * Compares name with every object already mapped, using the provider name for providers and
	 * the category name for categories; reloadList uses it so only the first of several equal
	 * names gets a row.
	 */
	private boolean containsProvider(String name) {
		Enumeration e = providerItems.elements();
		Object ele = null;
		while (e.hasMoreElements()) {
			ele = e.nextElement();
			if (ele instanceof GEchoContentProvider) {
				String providerName = ((GEchoContentProvider) ele).contentProvider;
				if (providerName.equals(name)) {
					return true;
				}
			} else {
				if (ele instanceof Category) {
					String feedName = ((Category) ele).name;
					if (feedName.equals(name)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Uses the subscriber image for an enabled provider or a subscribed category and the
	 * non-subscriber image otherwise, each found by the image name stored in Config; any other
	 * object gives null, so the row shows no icon.
	 */
	private static Image iconFor(Object obj) {
		Image icon = null;
		if (obj instanceof GEchoContentProvider) {
			if (((GEchoContentProvider) obj).enabled) {
				icon = SmileyCache.getInstance().getImage(
						Config.getInstance().getValue("provider_subscriber"));
			} else {
				icon = SmileyCache
						.getInstance()
						.getImage(
								Config.getInstance().getValue(
										"provider_not_subscriber"));
			}
		} else if (obj instanceof Category) {
			if (((Category) obj).subscribed) {
				icon = SmileyCache.getInstance().getImage(
						Config.getInstance().getValue("provider_subscriber"));
			} else {
				icon = SmileyCache
						.getInstance()
						.getImage(
								Config.getInstance().getValue(
										"provider_not_subscriber"));
			}
		}
		return icon;
	}

	public final void reloadList() {

		// Rows and map are cleared together so the indexes append returns start again at 0 and
		// each key names its row.
		this.deleteAll();
		providerItems.clear();
		// add in elements from gecho
		Enumeration providersEnum = manager.providers.elements();
		GEchoContentProvider providerTemp;
		while (providersEnum.hasMoreElements()) {
			providerTemp = (GEchoContentProvider) providersEnum.nextElement();
			String item;
			String key;
			Image icon;
			int index;
			// A provider with categories appears only through them; one without appears under its
			// own name. Example: a provider with categories A and B yields rows A and B and no row
			// for the provider.
			if (providerTemp.categoryList.size() > 0) {
				Enumeration c = providerTemp.categoryList.elements();

				while (c.hasMoreElements()) {
					Category cat = (Category) c.nextElement();
					item = cat.name;
					boolean contains = containsProvider(item);
					if (!contains) {
						icon = iconFor(cat);				
						index = append(item, icon);
						try {
							key = String.valueOf(index);
							providerItems.put(key, cat);
						} catch (NullPointerException e) {

						}
					}
				}
			} else {
				item = providerTemp.contentProvider;
				boolean contains = containsProvider(item);
				if (!contains) {
					icon = iconFor(providerTemp);
					index = append(item, icon);
					try {
						key = String.valueOf(index);
						providerItems.put(key, providerTemp);
					} catch (NullPointerException e) {

					}
				}
			}

		}

	}
}
