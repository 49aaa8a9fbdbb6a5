package app.news;

/**
 * The header's button calls under the name some screens use; the header is NavigationFragment.
 * Modes: left 0 none, 1 back; right 2 none.
 */
public interface ToolbarController {
    void updateLeftButton(int mode);

    void bindLeftClick(int mode);

    void updateRightButton(int mode);

    void bindRightClick(int mode);
}
