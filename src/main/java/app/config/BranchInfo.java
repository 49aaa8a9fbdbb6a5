package app.config;

import app.base.PalletXmlParser;

/**
 * The main shop's record, read from the "info" element of the basis data.
 */
public class BranchInfo extends PalletXmlParser {
    private String homepageUrl = "";

    public String getHomepageUrl() {
        return homepageUrl;
    }

    @Override
    protected void onText(String tag, String key, String value) {
        if (tag.equals("info") && key.equals("homepage_url")) {
            homepageUrl = value;
        }
    }
}
