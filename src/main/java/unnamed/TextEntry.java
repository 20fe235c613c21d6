/*
 * Holds a short code, a number and a text, with a null text stored as empty.
 */
package unnamed;

public final class TextEntry {
    public short code;
    public String text;
    public int number;

    public TextEntry(short code, int number, String text) {
        this.code = code;
        if (text != null) {
            this.text = text;
        } else {
            this.text = "";
        }
        this.number = number;
    }
}
