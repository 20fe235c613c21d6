/*
 * Turns received elements into roster data and updates the echo screens. parseFeed builds one
 * GEchoContentProvider, with its categories and provider entries, and adds it to the roster; it
 * sets roster.hasSubscription when any level is marked subscribed. parseEntry fills a
 * MessageRecord. When the roster already holds a record of the same version, parseEntry replaces
 * that record and shows it. storeEntries orders new records oldest first and adds each to both the
 * roster and EchoListScreen. showStatusAlert reacts once to the roster's connectionState.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class MessageDispatcher {

    private static MessageDispatcher instance;

    /**
     * Fetched once when the singleton is created; every method works on this same Roster.
     */
    private Roster roster = Roster.getInstance();

    private final Logger log = Logger.getLogger(this.getClass().getName());

    private MessageDispatcher() {}

    public synchronized static MessageDispatcher getInstance() {
        if (instance == null) {
            instance = new MessageDispatcher();
        }
        return instance;
    }

    /**
     * A ProtocolException or any other exception stops the parse and is only logged, so a partly
     * read provider is never added to the roster.
     */
    public final void parseFeed(Element payload) {
        try {
            GEchoContentProvider entry = new GEchoContentProvider();
            if (payload.getAttribute((short) 65) != null) {
                entry.providerId = payload.getAttribute((short) 65).readString();
            }
            if (payload.getAttribute((short) 44) != null) {
                entry.contentProvider = payload.getAttribute((short) 44).readString();
            }
            if (payload.getAttribute((short) 66) != null) {
                entry.categoryId = payload.getAttribute((short) 66).readString();
            }
            // Attributes 76 and 82 count as set only when they read as exactly 1; any other value
            // leaves the default.
            if (payload.getAttribute((short) 76) != null
                    && payload.getAttribute((short) 76).readInt() == 1) {
                entry.useCode = true;
            }
            if (payload.getAttribute((short) 72) != null) {
                entry.code = payload.getAttribute((short) 72).readString();
            }
            if (payload.getAttribute((short) 77) != null) {
                payload.getAttribute((short) 77).readString();
            }
            if (payload.getAttribute((short) 82) != null) {
                if (payload.getAttribute((short) 82).readInt() == 1) {
                    entry.enabled = true;
                    roster.hasSubscription = true;
                }
            }
            if (payload.getElementsByType((short) 36) != null) {
                ElementList cats = payload.getElementsByType((short) 36);
                for (int i = 0; i < cats.size(); i++) {
                    // A category is added only if at least one of its known attributes is present.
                    boolean isValid = false;

                    Element cat = (Element) cats.get(i);
                    Category category = new Category();
                    if (cat.getAttribute((short) 45) != null) {
                        category.name = cat.getAttribute((short) 45).readString();
                        isValid = true;
                    }
                    if (cat.getAttribute((short) 76) != null) {
                        if (cat.getAttribute((short) 76).readInt() == 1) {
                            category.useCode = true;
                        }
                        isValid = true;
                    }
                    if (cat.getAttribute((short) 66) != null) {
                        category.categoryId = cat.getAttribute((short) 66).readString();
                        isValid = true;
                    }

                    if (cat.getAttribute((short) 77) != null) {
                        category.code = cat.getAttribute((short) 77).readString();
                        isValid = true;
                    }
                    if (cat.getAttribute((short) 82) != null) {
                        if (cat.getAttribute((short) 82).readInt() == 1) {
                            category.subscribed = true;
                            roster.hasSubscription = true;
                        }
                        isValid = true;
                    }
                    if (isValid) {
                        entry.addCategory(category);
                    }
                    // Provider entries are attached to the category object even when that category
                    // was not added to the provider.
                    if (cat.getElementsByType((short) 41) != null) {
                        ElementList subcats = cat.getElementsByType((short) 41);
                        for (int j = 0; j < subcats.size(); j++) {
                            isValid = false;
                            Element provData = (Element) subcats.get(j);
                            ProviderEntry providerEntry = new ProviderEntry();

                            if (provData.getAttribute((short) 81) != null) {
                                providerEntry.id = provData.getAttribute((short) 81).readString();
                                isValid = true;
                            }
                            if (provData.getAttribute((short) 72) != null) {
                                provData.getAttribute((short) 72).readString();
                                isValid = true;
                            }
                            if (provData.getAttribute((short) 82) != null) {
                                if (provData.getAttribute((short) 82).readInt() == 1) {
                                    // At this level, subscription is recorded only through the
                                    // roster flag.
                                    roster.hasSubscription = true;
                                }
                                isValid = true;
                            }
                            if (provData.getAttribute((short) 80) != null) {
                                providerEntry.name = provData.getAttribute((short) 80).readString();
                                isValid = true;
                            }
                            if (isValid) {
                                category.addEntry(providerEntry);
                            }
                        }
                    }
                }
            }

            roster.addProvider(entry);
        } catch (ProtocolException e) {
            if (log.warningEnabled) {
                log.warning(e.getMessage());
            }
        } catch (Exception e) {
            if (log.warningEnabled) {
                log.warning(e.getMessage());
            }
        }
    }

    /**
     * Handles connectionState once. State 1 reloads and shows the provider list. States 2 and 3
     * show a 1500 ms info alert with the removed or added text over the reloaded list. Any value
     * other than 4 is then set to 4, so a later call does nothing. Example: state 3 shows the
     * added alert and leaves the state at 4.
     */
    public final void showStatusAlert() {
        if (roster.connectionState != 4) {

            if (roster.connectionState == 1) {
                GEchoProviderList.getInstance().reloadList();
                DisplayController.getInstance().requestDisplay(GEchoProviderList.getInstance(),
                        GEchoProviderList.getInstance().getDisplayable(), true);

            } else if (roster.connectionState == 2) {
                Alert alert = new Alert(Localizer.getInstance().get("GEchoEditProviderL.sources"), Localizer
                        .getInstance().get("GEchoEditProviderL.removed_sub"), null, AlertType.INFO);
                alert.setTimeout(1500);
                GEchoProviderList.getInstance().reloadList();
                DisplayController.getInstance().requestAlert(GEchoProviderList.getInstance(), alert,
                        GEchoProviderList.getInstance().getDisplayable(), true);

            } else if (roster.connectionState == 3) {
                Alert alert = new Alert(Localizer.getInstance().get("GEchoEditProviderL.sources"), Localizer
                        .getInstance().get("GEchoEditProviderL.added_sub"), null, AlertType.INFO);
                alert.setTimeout(1500);
                GEchoProviderList.getInstance().reloadList();
                DisplayController.getInstance().requestAlert(GEchoProviderList.getInstance(), alert,
                        GEchoProviderList.getInstance().getDisplayable(), true);
            }
            roster.connectionState = 4;
        }
    }

    /**
     * Returns true only when the needed name and status attributes were read, no roster record has
     * the same version, and no exception occurred. With entries true, both 40 and 41 must be
     * present; otherwise either one is enough. Example: entries false, only 41 present and no
     * matching version gives true.
     */
    public final boolean parseEntry(Element payload, MessageRecord entry, boolean entries) {
        boolean isValid = false;

        try {
            if (entries) {
                if (payload.getAttribute((short) 40) != null
                        && payload.getAttribute((short) 41) != null) {
                    entry.displayName = payload.getAttribute((short) 40).readString();
                    entry.statusText = payload.getAttribute((short) 41).readString();
                    isValid = true;
                }
            } else {
                if (payload.getAttribute((short) 40) != null) {
                    entry.displayName = payload.getAttribute((short) 40).readString();
                    isValid = true;
                }
                if (payload.getAttribute((short) 41) != null) {
                    entry.statusText = payload.getAttribute((short) 41).readString();
                    isValid = true;
                }
            }
            // Image bytes come from attribute 42 but are read only when 43 is present; a failure
            // there leaves imageData unchanged.
            if (payload.getAttribute((short) 43) != null) {
                payload.getAttribute((short) 43).readString();
                try {
                    entry.imageData = payload.getAttribute((short) 42).readBytes();
                } catch (Exception ie) {}
            }
            if (payload.getAttribute((short) 44) != null) {
                entry.group = payload.getAttribute((short) 44).readString();
            }
            if (payload.getAttribute((short) 45) != null) {
                payload.getAttribute((short) 45).readString();
            }
            if (payload.getAttribute((short) 46) != null) {
                payload.getAttribute((short) 46).readString();
            }
            // Likewise, key bytes come from 47 only when 48 is present, and a failure leaves
            // keyData unchanged.
            if (payload.getAttribute((short) 48) != null) {
                payload.getAttribute((short) 48).readString();
                try {
                    entry.keyData = payload.getAttribute((short) 47).readBytes();
                } catch (Exception ie) {}
            }
            if (payload.getAttribute((short) 49) != null) {
                payload.getAttribute((short) 49).readString();
            }
            if (payload.getAttribute((short) 50) != null) {
                // An empty address does not overwrite the value already in the record.
                if (payload.getAttribute((short) 50).readString().length() != 0) {
                    entry.address = payload.getAttribute((short) 50).readString();
                }
            }
            if (payload.getAttribute((short) 74) != null) {
                payload.getAttribute((short) 74).readString();
            }
            if (payload.getAttribute((short) 51) != null) {
                entry.timestamp = payload.getAttribute((short) 51).readLong();
            }
            if (payload.getAttribute((short) 52) != null) {
                payload.getAttribute((short) 52).readString();
            }
            if (payload.getAttribute((short) 83) != null) {
                entry.version = payload.getAttribute((short) 83).readInt();
            }
            if (payload.getAttribute((short) 220) != null) {
                entry.state = payload.getAttribute((short) 220).readInt();
            }
            if (payload.hasAttribute((short) 84)) {
                int flag = payload.getAttribute((short) 84).readInt();
                if (flag == 1) {
                    entry.isCopy = true;
                }
            }

            // A record with the same version replaces the stored one but keeps its state and
            // timestamp. It is pushed onto EchoForm, and the method then returns false.
            MessageRecord existing = roster.getFeed(entry.version);
            if (existing != null) {
                isValid = false;
                roster.removeFeed(entry.version);
                entry.state = existing.state;
                entry.timestamp = existing.timestamp;
                roster.putFeed(entry);
                EchoForm.getInstance().pushScreen(EchoListScreen.getInstance(), entry);
            }
        } catch (ProtocolException e) {
            isValid = false;
            if (log.warningEnabled) {
                log.warning(e.getMessage());
            }
        } catch (Exception e) {
            isValid = false;
            if (log.warningEnabled) {
                log.warning(e.getMessage());
            }
        }
        return isValid;
    }

    /**
     * Sorting and then reversing gives oldest first: timestamps 5, 9, 2 become 9, 5, 2 and then 2,
     * 5, 9. The given Vector is sorted in place and then emptied by reverse, so callers must use
     * the returned Vector.
     */
    public final Vector storeEntries(Vector echoes) {
        echoes = sortNewestFirst(echoes);
        echoes = reverse(echoes);

        EchoListScreen list = EchoListScreen.getInstance();
        for (Enumeration en = echoes.elements(); en.hasMoreElements();) {
            MessageRecord adding = (MessageRecord) en.nextElement();
            roster.putFeed(adding);
            list.insertEcho(adding);
        }
        return echoes;
    }

    /**
     * Bubble sort by descending timestamp. After each pass j grows, because the smallest remaining
     * timestamp has settled at the end. Equal timestamps keep their order, since only a strictly
     * greater timestamp moves forward.
     */
    private static Vector sortNewestFirst(Vector feeds) {
        long j = 0L;
        boolean swapped = true;
        Object temp;
        while (swapped) {
            swapped = false;
            for (int i = 1; i < (feeds.size() - j); i++) {
                if (((MessageRecord) (feeds.elementAt(i))).timestamp > ((MessageRecord) (feeds.elementAt(i - 1))).timestamp) {
                    temp = feeds.elementAt(i);
                    feeds.setElementAt(feeds.elementAt(i - 1), i);
                    feeds.setElementAt(temp, i - 1);
                    swapped = true;
                }
            }
            j++;
        }
        return feeds;
    }

    /**
     * Moves elements from the back of source into a new Vector, leaving source empty.
     */
    private static Vector reverse(Vector source) {
        Vector dest = new Vector();
        while (!source.isEmpty()) {
            Object temp = source.lastElement();
            dest.addElement(temp);
            source.removeElement(temp);
        }
        return dest;
    }
}
