package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;

/**
 * Singleton holding the current language's texts, the language and country lists, and localized
 * commands and items.
 */
public final class Localizer{
	
	/** The instance of the class */
	private static Localizer instance = null;
	/** The user defined texts loaded from the jar file */
	private final PropertiesFile texts = new PropertiesFile();
	/** Default texts in case one text isn't defined */
	private final PropertiesFile defaults = new PropertiesFile();
	/** Listeners to notify when the language is changed */
	private final Vector listeners = new Vector();
	/** Vector of countries */
	private final Vector countries = new Vector();
	/** Country name and code*/
	private Country country;
	/** Language codes */
	private String[] langCodes;
	/** Language name and code*/
	public StringPair languageEntries[];
	/** System instance logger */
	private final Logger log = Logger.getLogger(this.getClass().getName());
	/** Width of the space character */
	private int spaceWidth = 3;
	/** Current language */
	private String currentLang;
		
	private Localizer(){
		// Countries load before languages. The font's space width replaces the default of 3.
		this.loadCountries();
		this.loadLanguages();
		this.spaceWidth = Font.getDefaultFont().stringWidth(" ");
		final String platform = System.getProperty("microedition.platform");
		// On platforms whose name contains "SDK", the first country is saved. An empty list makes
		// firstElement throw, which is swallowed.
		if (platform != null && platform.indexOf("SDK") != -1) {
			try{
				this.setCountry((Country) this.loadCountries().firstElement());
			}catch(Exception e){
				// Nothing to do here...
			}
		}
	}
	
	public static synchronized Localizer getInstance(){
		if (instance == null){
			instance = new Localizer();
		}
		return instance;
	}
	
	/** Builds the language list from the ui properties
		(lang_disp is the name of the language, lang_code the
		ISO two letter language code), determines the current
		language and loads its texts */
	private void loadLanguages(){
		Config cf = Config.getInstance();
		this.langCodes = cf.getValues("langs",",");
		this.languageEntries = new StringPair[this.langCodes.length];
		for(int i=0;i<this.langCodes.length;i++){
			// Pairs are (display name from "<code>_disp", code); LanguageChooser relies on this
			// order.
			this.languageEntries[i] = new StringPair(displayName(this.langCodes[i]),this.langCodes[i]);
		}
		// Order of choice: stored "lang", then the locale's part before "-" if listed in "langs"
		// (e.g. "es-MX" gives "es"), then "def_lang".
		this.currentLang = cf.getValue("lang");
		if (this.currentLang == null) {
			this.currentLang = System.getProperty("microedition.locale");
			if (this.currentLang != null) {
				int i = this.currentLang.indexOf("-");
				if (i != -1)
					this.currentLang = this.currentLang.substring(0, i);
				boolean found = false;
				for (i=0; !found && i<this.langCodes.length; i++) {
					if (this.currentLang != null && this.currentLang.equals(this.langCodes[i])) {
						found = true;
					}
				}
				if (!found) {
					this.currentLang = cf.getValue("def_lang");
				}
			} else {
				this.currentLang = cf.getValue("def_lang");				
			}			
		}
		
		// The def_lang file is loaded first, and the current language's file is then loaded into
		// the same texts.
		try{
			InputStream is = this.getClass().getResourceAsStream("/lang/"+
				cf.getValue("def_lang")+"_text.txt");
			this.texts.load(is);
		}catch(Exception e){
			if (log.warningEnabled) log.warningError("Couldn't load text from jar file, path: /lang/"+
				cf.getValue("def_lang")+"_text.txt",e);
		}
		// Skipped when the current language is def_lang, which was just loaded.
		if (!this.currentLang.equals(cf.getValue("def_lang"))) {
			try{
				InputStream is = this.getClass().getResourceAsStream("/lang/"+
					this.currentLang+"_text.txt");
				this.texts.load(is);
			}catch(Exception e){
				log.warningError("Couldn't load text from jar file, path: /lang/"+
					this.currentLang+"_text.txt",e);
			}			
		}
		
	}
	
	/** Returns the defined text corresponding to the key.
		Returns defaults.getValue (key) or null if no value */
	public final String getString(String key){
		// Texts are checked first, then defaults; null when neither has the key.
		String value = this.texts.getValue(key);
		if (value == null){
			value = this.defaults.getValue(key);
		}
		return value;
	}

	public final String get(String key){ return getString(key); }
	
	/** Returns the name and code Strings of the current language */
	public final StringPair getCurrentLanguage(){
		// Returns a new pair each call, so compare fields, not references. The display name is
		// null when "<code>_disp" is not configured.
		return new StringPair(Config.getInstance().getValue(this.currentLang+"_disp"),
			this.currentLang);		
	}
			
	/** Returns an Item with " \n" as its value */
	public final static Item newLine() {
		return new StringItem(null," \n");
	}
		
	/** Returns an Item with " \r\n" as its value */
	public final static Item newLineCrLf() {
		return new StringItem(null," \r\n");
	}
	
	/** Sends a normal spacer, depending on configuration
		returns either a spacer or a string item with
		a single space */
	public final Item spacer() {
		Item item = null;
		if (Config.getInstance().isEnabled(Config.SPACER)) {
			// One pixel high and one space wide.
			item = new Spacer(this.spaceWidth,1);
		}else{
			item = new StringItem(null," ");
		}
		return item;
	}
	
	/** Creates a text item with/without linebreak according
		to the configuration. If LINE_BREAK is enabled a
		newline is appended to the text, otherwise the item
		is laid out with a newline after it */
	public final static TextStringItem textItem (final String value, final boolean carriage) {
		TextStringItem item = null;
		if (carriage) {
			if (Config.getInstance().isEnabled(Config.LINE_BREAK)) {
				item = new TextStringItem(value+"\n");
			}else{
				item = new TextStringItem(value);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			}
		} else {
			item = new TextStringItem(value);
		}
		item.setFont(Fonts.normal);
		return item;
	}
	
	/** Creates a label item with/without linebreak according
		to the configuration. If LINE_BREAK is enabled a
		newline is appended to the text, otherwise the item
		is laid out with a newline after it */
	public static final Item labelItem (final String text, final boolean carriage) {
		StringItem item = null;
		if (carriage) {
			if (Config.getInstance().isEnabled(Config.LINE_BREAK)) {
				item = new TextLabel(text+"\n"); //includes a line brake
			}else{
				item = new TextLabel(text);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			}
		} else {
			item = new TextLabel(text);
		}
		item.setFont(Fonts.normal);
		return item;
	}
	
	/** Enables showing info from the bottom of screen. If the
		configuration value is set the font size is small
		and no label => no bold font to take as little room
		as possible; otherwise a label text is created */
	public static final StringItem infoItem (final String param) {
		StringItem item = null;
		if (Config.getInstance().isEnabled(Config.SMALL_FONT)) {
			if (Config.getInstance().isEnabled(Config.LINE_BREAK)) {
				item = new StringItem(null,param+"\n");
			}else{
				item = new StringItem(null,param);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			}
			item.setFont(Fonts.small);
		} else {
			if (Config.getInstance().isEnabled(Config.LINE_BREAK)) {
				item = new StringItem(param+"\n",null);
			}else{
				item = new StringItem(param,null);
				item.setLayout(Item.LAYOUT_NEWLINE_AFTER);
			}
		}
		return item;
	}
	
	/**
	 * Unlike textItem, the newline is appended whatever LINE_BREAK says.
	 */
	public static final StringItem plainItem (final String param, final boolean newLine) {
		StringItem item = new StringItem(null, param);
		if (newLine) {
			item = new StringItem(null, param+"\n");
		} 
		item.setFont(Fonts.normal);
		return item;
	}

	private static String displayName(String langCode){
		Config cf = Config.getInstance();
		return cf.getValue(langCode+"_disp");
	}	
	
	public final void setLanguage(StringPair lang){
		this.applyLanguage(lang.value);
	}
	
	/** Sets the language of the client to the new language,
		reloads the texts and notifies the listeners. */
	private void applyLanguage(String langCode){
		// Must be stored first, because loadLanguages reads "lang" to pick the current language.
		Config.getInstance().setValue("lang", langCode);
		this.loadLanguages();
		// Notify listeners
		Refreshable listener = null;
		// Listeners run after the reload so they see new texts. One listener's failure is logged
		// and does not stop the rest.
		Enumeration listenerEnum = this.listeners.elements();
		while (listenerEnum.hasMoreElements()) {
			try {
				listener = (Refreshable)listenerEnum.nextElement();
				listener.refresh();
			} catch (Throwable t) {
				if (log.warningEnabled) log.warningError(
					"langChanged call-back: Got exception in call-back", t);
			}
		}
		System.gc();
	}

	/** Returns the localized command for the given command type
		or application command id */
	public final Command getCommand(int command){
		// Ids 4500–4504 map onto standard types. Any other id keeps the id as its type, an empty
		// label and priority 15. Example: Command.BACK gives "back", BACK type, priority 16.
		String cmd = "";
		int TYPE = command;
		int POSITION = 15;
		switch (command){
			case Command.HELP:
				cmd = getString("help");
				TYPE = Command.HELP;
				POSITION = 18;
				break;
			case Command.CANCEL:
				cmd = getString("cancel");
				TYPE = Command.CANCEL;
				POSITION = 10;
				break;
			case Command.OK:
				cmd = getString("ok");
				TYPE = Command.OK;
				POSITION = 1;
				break;
			case Command.STOP:
				cmd = getString("stop");
				TYPE = Command.STOP;
				POSITION = 3;
				break;
			case Command.EXIT:
				cmd = getString("exit");
				TYPE = Command.EXIT;
				POSITION = 21;
				break;
			case Command.BACK:
				cmd = getString("back");
				TYPE = Command.BACK;
				POSITION = 16;
				break;
			case 4500:
				cmd = getString("select");
				TYPE = Command.OK;
				POSITION = 1;
				break;
			case 4501:
				cmd = getString("home");
				TYPE = Command.ITEM;
				POSITION = 18;
				break;
			case 4502:
				cmd = getString("send");
				TYPE = Command.OK;
				POSITION = 4;
				break;
			case 4503:
				cmd = getString("save");
				TYPE = Command.OK;
				POSITION = 4;
				break;
			case 4504:
				cmd = getString("settings");
				POSITION = 14;
				TYPE = Command.ITEM;
				break;
		}
		return new Command(cmd, TYPE, POSITION);		
	}
	
	/** Adds the listener to the notification list */
	public final void addListener (Refreshable listener) {
		// No duplicate check; a listener added twice is refreshed twice.
		this.listeners.addElement(listener);
	}
	/** Removes the listener from the notification list */
	public final void removeListener (Refreshable listener) {
		this.listeners.removeElement(listener);
	}
	
	/** Gets the country from local store or from ui properties */
	public final Country getCountry() {
		// Checked in order: local store, then config, then an empty Country. The result is cached
		// after the first call.
		if (this.country == null) {
			String data = Config.getInstance().getLocalValue("country");
			this.country = Localizer.parseCountry(data);
			if (this.country == null) {
				data = Config.getInstance().getValue("country");
				this.country =  Localizer.parseCountry(data);
				if (this.country == null) {
					this.country = new Country();
				}
			}
		}
		return this.country;
	}
	
	/** Sets the country */
	public final void setCountry(final Country value) {
		this.country = value;
		// Saved as "code:name", the form parseCountry reads back.
		Config.getInstance().setValue("country", value.code+":"+value.name);
	}
	
	/** Returns a vector of valid countries (by reference) */
	public final Vector loadCountries() {
		// Loads only while the list is empty, so a failed load is retried on the next call. The
		// cached Vector itself is returned, so caller changes alter it.
		if (this.countries.size() == 0) {
			PropertiesFile pf = new PropertiesFile();
			try{
				Config cf = Config.getInstance();
				String path = cf.getValue("country_path");
				InputStream is = this.getClass().getResourceAsStream(path);
				pf.load(is);
				String countries = pf.getValue("country_list");
				Country country;
				Tokenizer tokens = new Tokenizer(countries, ","); 
				// With several comma tokens each is parsed; otherwise the whole string is. Entries
				// that fail to parse are skipped.
				if (tokens.countTokens() > 1) {
					while (tokens.hasMoreTokens()) {
						country = Localizer.parseCountry(tokens.nextToken());
						if (country != null) {
							this.countries.addElement(country);
						}
					}
				} else {
					country = Localizer.parseCountry(countries);
					if (country != null) {
						this.countries.addElement(country);
					}
				}
				for (int i=0; i < this.countries.size(); i++) {
					country = (Country)this.countries.elementAt(i);
				}
			}catch(Exception e){
				if (log.warningEnabled) log.warningError("Couldn't load countries from jar file, path: country_path",e);
			}
		}
		return this.countries;	
	}
	
	/** Parses country from data String */
	private static Country parseCountry (final String data) {
		Country country = null;
		if (data != null) {
			Tokenizer tokens = new Tokenizer(data, ":");
			if (tokens.countTokens() == 2) {
				country = new Country();
				country.code = tokens.nextToken();
				country.name = tokens.nextToken();
			}
		}
		return country;
			
	}
	
}
