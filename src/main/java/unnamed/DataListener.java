/*
 * Callback interface: onData receives a key with a MessageCache, onClose signals close.
 */
package unnamed;

public interface DataListener {

    public void onData(String key, MessageCache data);

    public void onClose();

}
