/*
 * StringItem with no label that shows its text as a hyperlink.
 */
package unnamed;

import javax.microedition.lcdui.StringItem;

public final class TextStringItem extends StringItem {
	
	public TextStringItem(String s) {
		super(null, s, HYPERLINK);
	
	}
}
