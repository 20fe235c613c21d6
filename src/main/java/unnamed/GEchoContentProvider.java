/*
 * Plain data holder for a content provider: identifiers, a code that goes with the useCode flag,
 * an enabled flag that starts false, and a Vector of Category objects filled through
 * addCategory().
 */
package unnamed;

import java.util.Vector;

/**
 * Content provider with its list of categories
 */
public final class GEchoContentProvider{
    /** String */
    public String providerId;

    /** String */
    public String contentProvider;

    /** String */
    public String categoryId;

    /** Boolean */
    public boolean useCode;

    /** String */
    public String code;

    /** Boolean */
    public boolean enabled = false;

    /** Category*/
    public Vector categoryList = new Vector();
    
    /**
     * Add category 
     */
    public final void addCategory(final Category category) {
        // Appends in insertion order; duplicates and null are accepted, as Vector allows.
        categoryList.addElement(category);
    }

    /** Convert field to string*/
    public final String toString(){
        // Includes Object.toString() of this instance and the Vector's own string form of the
        // categories; enabled is not printed.
        final StringBuffer result = new StringBuffer("GEchoContentProvider ( ")
        .append(super.toString()).append("    ")
        .append("providerId = ").append(this.providerId).append("    ")
        .append("contentProvider = ").append(this.contentProvider).append("    ")
        .append("categoryId = ").append(this.categoryId).append("    ")
        .append("useCode = ").append(this.useCode).append("    ")
        .append("code = ").append(this.code).append("    ")
        .append("categoryList = ").append(this.categoryList).append("    ")
        .append(" )");

        return result.toString();
    }
}
