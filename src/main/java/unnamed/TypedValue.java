/*
 * Holds a string value together with a byte tag.
 */
package unnamed;

final public class TypedValue {
    public byte tag;

    public String value;

    public TypedValue(String label, byte lineType) {
        this.value = label;
        this.tag = lineType;
    }
}
