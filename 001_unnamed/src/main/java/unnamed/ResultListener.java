package unnamed;

public interface ResultListener {

	void onResult(BytePair aResult);
}
