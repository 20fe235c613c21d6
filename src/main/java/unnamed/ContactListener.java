/*
 * Receives contact changes: vectors updated or stored, single buddies added, updated, removed, or
 * any change.
 */
package unnamed;

import java.util.Vector;

public interface ContactListener {
    void onContactsUpdated(Vector buddies);

    void onContactsStored(Vector buddies);

    void onContactAdded(Buddy buddy);

    void onContactUpdated(Buddy buddy);

    void onContactRemoved(Buddy buddy);

    void onChanged();
}
