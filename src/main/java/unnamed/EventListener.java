/*
 * Callback interface whose single method receives a TextEntry.
 */
package unnamed;

public interface EventListener {

    public void onEvent(TextEntry l);

}
