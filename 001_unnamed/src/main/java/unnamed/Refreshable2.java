package unnamed;

public interface Refreshable2 {
    public void refresh();
}
