package unnamed;

import java.util.Vector;

public interface BlogListener {
    void onBlogsRemoved(Vector buddys);

    void onBlogsLoaded(Vector buddys);

    void onBlogAdded(BuddyEntry buddy);

    void onBlogUpdated(BuddyEntry buddy);

    void onBlogRemoved(BuddyEntry buddy);

    void onChanged();
}
