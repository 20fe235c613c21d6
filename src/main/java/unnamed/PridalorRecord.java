/*
 * Holds a pridalor's id, label and name plus its Emoticon entries keyed by Integer id.
 */
package unnamed;

import java.util.Hashtable;

public final class PridalorRecord
{
    public Integer pridalorId;
    public String label;
    public String name;
    public final Hashtable entries = new Hashtable();
    
    /**
     * A missing id yields a fresh Emoticon that is not stored; only putEntry adds to the table.
     */
    public final Emoticon getEntry(Integer id)
    {
        Emoticon emoticon;

        if ((emoticon = (Emoticon) this.entries.get(id)) == null)
        {
            emoticon = new Emoticon(id);
        }
        return emoticon;
    }
    
    public final void putEntry(Emoticon entry)
    {
        this.entries.put(new Integer(entry.id), entry);
    }
    
    public final String describe()
    {
        String description = null;
        // Returns null while pridalorId is unset.
        if (this.pridalorId != null)
        {
            description = "Pridalor " + this.pridalorId.intValue();
        }
        return description;
    }
}
