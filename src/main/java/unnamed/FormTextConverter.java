/*
 * Inserts a string into an LCDUI Form as a run of items, turning link-like words, smileys and long
 * phone-style numbers into separate items. insertText hands the work to insertConverted, which
 * uses isSpecial to decide the path. Plain text becomes one item, a single special word goes
 * through createItem, and text with spaces is split into words by insertLines. insertLines
 * collects ordinary words in a ConvertState buffer, and flushText writes them out as one plain
 * item just before each special item and at the end, keeping the original word order. Each method
 * returns the form index just past what it inserted, so the caller can keep appending there.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Used to add smileys/hyperlinks etc in forms.
 *
 */
public final class FormTextConverter {

    /**
     * Link markers: createItem and insertLines require a word to start with one, while isSpecial
     * accepts one anywhere in the text.
     */
    private static final String[] PREFIXES =
        {"www.", "http:", "wap."};

    private static FormTextConverter instance = null;

    private final Logger log =
        Logger.getLogger(getClass().getName());

    /**
     * Pixel width of one space in the default font, measured in the constructor; it holds 3 only
     * until then.
     */
    private int spaceWidth = 3;

    /**
     * Constructor.
     */
    private FormTextConverter() {
        spaceWidth = Font.getDefaultFont().stringWidth(" ");
        if (log.finestEnabled) {
            log.finest("spaceWidth: " + spaceWidth);
        }
    }


    /**
     * Singleton. Get FormTextConverter instance.
     * @return FormTextConverter
     */
    public static synchronized FormTextConverter getInstance() {
        if (instance == null) {
            instance = new FormTextConverter();
        }
        return instance;
    }


    /**
     * Insertion position and pending plain text while converting.
     */
    private static class ConvertState {
        public StringBuffer text = new StringBuffer();
        /**
         * Next form position to insert at; advanced by one for every inserted item.
         */
        public int index;
    }


    /**
     * Inserts the string into the supplied form.
     * Parses for special stuff like urls.
     *
     * @return the form index after the inserted items
     */
    public final int insertText(final String str,
                                final Form form,
                                final int offset,
                                final ItemCommandListener cmdListener) {
        // A layout of -1 means no layout is set on the created items.
        return insertConverted(str, form, offset, cmdListener, -1);
    }


    private int insertConverted(final String str,
                                final Form form,
                                final int dest,
                                final ItemCommandListener cmdListener,
                                final int layout) {
        Item item;
        int index = dest;

        log.finest("convert: " + index);

        if (isSpecial(str)) {
            // A special string without spaces is a single word; with spaces it is split and each
            // word is checked on its own.
            if (str.indexOf(" ") != -1) {
                Tokenizer st =
                    new Tokenizer(str, " ");

                if (st.countTokens() > 0) {
                    index = insertLines(form, st, index, cmdListener, layout);
                    // A line break follows the converted words so later content starts on a new
                    // line; non-special strings get no such break.
                    form.insert(index++, Localizer.newLine());
                }
            }
            else {
                item = createItem(str, cmdListener, layout);

                form.insert(index++, item);
                form.insert(index++, Localizer.newLine());
            }
        }
        else {
            item = Localizer.plainItem(str, true);
            if (layout != -1) {
                item.setLayout(layout);
            }
            form.insert(index++, item);
        }

        return index;
    }


    private Item createItem(
        final String line,
        final ItemCommandListener cmdListener,
        final int layout) {
        String str = null;
        Image image;
        Item item = null;
                
        str = line.trim();
        for (int i = 0;
            i < PREFIXES.length && (item == null);
            ++i) {

            if (str.startsWith(PREFIXES[i])) {
                // A link gets a command labelled with the localized IC.open text plus the address;
                // its action goes to cmdListener.
                item = Localizer.textItem(str + ' ', false);
                ((TextStringItem) item).setFont(Fonts.text);
                item.addCommand(
                    new Command(
                        Localizer.getInstance().getString("IC.open") + " " + str,
                        Command.ITEM, 3));
                item.setItemCommandListener(cmdListener);
                if (log.finestEnabled) {
                    log.finest("Found hyperlink item: " + item);
                }
            }
        }

        if (item == null
            && (image = SmileyCache.getInstance().getSmiley(str)) != null) {

            item = new ImageItem(null, image, 0, null);

            if (log.finestEnabled) {
                log.finest("Found image item: " + item);
            }
        }

        if (item == null) {
            byte[] buf = str.getBytes();
            boolean numberFound = true;

            // A number is any string made only of ASCII digits, '+' and '-'; e.g. "+4912345678"
            // qualifies while "12-34a" fails on the 'a'.
            for (int i = 0; i < buf.length && numberFound; ++i) {
                if (!((buf[i] >= 0x30 && buf[i] <= 0x39)
                    || buf[i] == 0x2B
                    || buf[i] == 0x2D)) {

                    numberFound = false;
                }
            }

            // More than 7 characters are needed, so "1234567" stays plain while "12345678" becomes
            // a number item with the IC.use command.
            if (numberFound && (str.length() > 7)) {
                item = Localizer.labelItem(
                    str + ' ',
                    false);
                item.addCommand(new Command(
                    Localizer.getInstance().getString("IC.use") + " "
                        + str,
                    Command.ITEM,
                    3));
                item.setItemCommandListener(cmdListener);
                if (log.finestEnabled) {
                    log.finest("Found number: " + item);
                }
            }
        }
        if (item == null) {
            // Unmatched words get a trailing space so consecutive items read as separate words.
            item = Localizer.plainItem(str + ' ', false);
            if (log.finestEnabled) {
                log.finest("Found no special item: " + item);
            }
        }
        if (item != null && layout != -1) {
            item.setLayout(layout);
        }

        return item;
    }


    private static boolean isSpecial(final String line) {
        boolean special;
        byte[] buf;
        int i, length;

        // Smileys count as special even when NO_LINKS is set; that setting turns off only the link
        // and digit checks.
        special = SmileyCache.getInstance().containsSmiley(line);

        if (Config.getInstance().isEnabled(Config.NO_LINKS)) {
            return special;
        }

        if (!special) {
            for (i = 0, length = PREFIXES.length;
                i < length && !special;
                 ++i) {

                if (line.indexOf(PREFIXES[i]) != -1) {
                    special = true;
                }
            }
        }

        if (!special) {
            buf = line.getBytes();
            for (i = 0; i < buf.length && !special; ++i) {
                // Any ASCII digit (0x30 to 0x39) makes the text special, so text like "room 5"
                // takes the word-by-word path even though no word becomes a number item.
                if (buf[i] > 0x2F && buf[i] < 0x3A) {
                    special = true;
                }
            }
        }

        return special;
    }


    private int insertLines(
        final Form form,
        final Tokenizer st,
        final int src,
        final ItemCommandListener cmdListener,
        final int layout) {

        ConvertState dest = new ConvertState();
        dest.index = src;
        String str = null;
        Image image;
        Item item = null;

        // Each word goes through the same link, smiley, number order as createItem; a match first
        // flushes the pending plain words so they land before it.
        while (st.hasMoreTokens()) {
            str = st.nextToken();
            item = null;

            str = str.trim();
            for (int i = 0;
                i < PREFIXES.length && (item == null);
                ++i) {

                if (str.startsWith(PREFIXES[i])) {
                    dest = flushText(form, dest, layout);
                    item = Localizer.textItem(str + ' ', false);
                    item.addCommand(
                        new Command(
                            Localizer.getInstance().getString("IC.open") + " " + str,
                            Command.ITEM, 3));
                    item.setItemCommandListener(cmdListener);
                    form.insert(dest.index++, item);
                }
            }

            if (item == null
                && (image = SmileyCache.getInstance().getSmiley(str)) != null) {
                
                dest = flushText(form, dest, layout);
                item = new ImageItem(null, image, 0, null);

                form.insert(dest.index++, item);
                // Within this loop, only smileys are followed by a line break.
                form.insert(dest.index++, Localizer.newLine());
            }

            if (item == null) {
                byte[] buf = str.getBytes();
                boolean numberFound = true;

                for (int i = 0; i < buf.length && numberFound; ++i) {
                    if (!((buf[i] >= 0x30 && buf[i] <= 0x39)
                        || buf[i] == 0x2B
                        || buf[i] == 0x2D)) {

                        numberFound = false;
                    }
                }

                if (numberFound && (str.length() > 7)) {
                    dest = flushText(form, dest, layout);
                    item = Localizer.labelItem(
                        str + ' ',
                        false);
                    item.addCommand(new Command(
                        Localizer.getInstance().getString("IC.use") + " "
                            + str,
                        Command.ITEM,
                        3));
                    item.setItemCommandListener(cmdListener);
                    form.insert(dest.index++, item);
                    if (log.finestEnabled) {
                        log.finest("Found number: " + item);
                    }
                }
            }

            if (item == null) {
                // Ordinary words are only buffered; a space follows each, so the flushed item
                // reads e.g. "hello there ".
                dest.text.append(str);
                if (dest.text.length() > 0) {
                    dest.text.append(' ');
                }
            }

            if (item != null && layout != -1) {
                item.setLayout(layout);
            }
        }

        // The final flush writes any words after the last special item; e.g. "call 12345678 now"
        // yields plain "call ", the number item, then plain "now ".
        dest = flushText(form, dest, layout);

        return dest.index;
    }



    private ConvertState flushText(final Form form, final ConvertState dest, final int layout) {

        if (log.finestEnabled) {
            log.finest("Str length: " + dest.text.length());
        }

        // With an empty buffer nothing is inserted and the index stays the same.
        if (dest.text.length() > 0) {
            if (log.finestEnabled) {
                log.finest("Inserting string[" + dest.index + "]: " + dest.text);
            }
            Item item = Localizer.plainItem(
                    dest.text.toString(),
                    false);
            if (layout != -1) {
                item.setLayout(layout);
            }
            form.insert(dest.index++, item);
            // A new buffer replaces the old one so the next words start fresh; the same
            // ConvertState object is returned.
            dest.text = new StringBuffer();
        }
        
        return dest;
    }
}
