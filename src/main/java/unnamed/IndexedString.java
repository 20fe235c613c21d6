/*
 * Holds a text label together with an integer index.
 */
package unnamed;

final public class IndexedString {
    public String label;

    public int index;

    public IndexedString(int index, String info) {
        this.label = info;
        this.index = index;
    }

}
