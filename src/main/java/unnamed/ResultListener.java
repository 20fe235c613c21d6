/*
 * Callback interface that receives a StatusEvent through onResult.
 */
package unnamed;

public interface ResultListener {

	void onResult(StatusEvent aResult);
}
