package unnamed;

import java.util.Vector;

public interface BlogListener {
    void onBlogsRemoved(Vector buddys);

    void onBlogsLoaded(Vector buddys);

    void onBlogAdded(Buddy buddy);

    void onBlogUpdated(Buddy buddy);

    void onBlogRemoved(Buddy buddy);

    void onChanged();
}
