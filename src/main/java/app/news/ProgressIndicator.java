package app.news;

/**
 * The tab bar under the name the member screens use; the tab bar is FooterFragment.
 */
public interface ProgressIndicator {
    void clearSelection();
}
