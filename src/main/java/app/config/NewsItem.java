/*
 * Holds one pop-up item's text fields, and BeaconData fills the news of each beacon notice through
 * its setters. The image id is stored as text and turned into a number only when getContentId is
 * called.
 */
package app.config;

/**
 * One pop-up item: a start-up ad of the dialog-ad list, or the news a beacon notice carries.
 * The image id (image_files_id) is the content id the dialog loads.
 */
public class NewsItem {
    private String id = "";
    private String adName = "";
    private String title = "";
    private String content = "";
    private String linkTitle = "";
    private String linkUrl = "";
    private String imageFilesId = "";
    private String alwaysDisplayFlag = "";
    private String messageFlag = "";
    private String message = "";
    /**
     * False until setSelected is called; nothing else in this class changes it.
     */
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setAdName(String adName) {
        this.adName = adName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setImageFilesId(String imageFilesId) {
        this.imageFilesId = imageFilesId;
    }

    /** The image id; 0 when there is none. */
    public int getContentId() {
        try {
            // Trims and parses the stored text, e.g. " 15 " gives 15. Empty or non-numeric text
            // gives 0.
            return Integer.parseInt(imageFilesId.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isAlwaysDisplay() {
        // Comparing with "1".equals means only the exact text "1" counts, so the "" default means
        // the item is not always displayed.
        return "1".equals(alwaysDisplayFlag);
    }

    public void setAlwaysDisplayFlag(String alwaysDisplayFlag) {
        this.alwaysDisplayFlag = alwaysDisplayFlag;
    }

    public void setMessageFlag(String messageFlag) {
        this.messageFlag = messageFlag;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The item the pop-up dialog shows. */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
