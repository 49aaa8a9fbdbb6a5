/*
 * Walks an XML string with a pull parser and reports events to subclass hooks while tracking a
 * list of open element names. A start tag's name is held as pending until the next event and is
 * listed only if another start tag follows and the name is not resource, so elements holding just
 * text are never listed. onText receives the innermost listed name (or empty), the pending name
 * and the text.
 */
package app.base;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class PalletXmlParser {

    /**
     * Package-visible map for subclasses; parse itself never writes to it.
     */
    HashMap<String, Object> values = new HashMap<>();

    public PalletXmlParser() {

    }

    public void parse(String webXmlResponse) throws XmlPullParserException, IOException {

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(webXmlResponse.toString()));

        int eventType = parser.getEventType();
        ArrayList<String> tagList = new ArrayList<>();
        String text = "";

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                case XmlPullParser.END_DOCUMENT:
                    break;

                case XmlPullParser.START_TAG:
                    if (!text.equals("") && !text.equals("resource")) {
                        tagList.add(text);
                    }

                    // A start tag right after a resource start tag reports the innermost listed
                    // name as the opened resource.
                    if (text.equals("resource")) {
                        onResourceOpened(tagList.get(tagList.size() - 1));
                    }
                    text = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    // onEndTag fires when the closing name matches the innermost listed name or is
                    // resource, and in both cases gets the innermost listed name.
                    if (tagList.size() != 0 && (tagList.get(tagList.size() - 1).equals(parser.getName()) || parser.getName().equals("resource"))) {
                        onEndTag(tagList.get(tagList.size() - 1));
                    }
                    if (!tagList.isEmpty()) {
                        if (tagList.contains(parser.getName()))
                            tagList.remove(parser.getName());
                    }
                    // Clearing the pending name keeps a just-closed element from being listed by
                    // the next start tag.
                    text = "";
                    break;

                case XmlPullParser.TEXT:
                    if (!tagList.isEmpty()) {
                        onText(tagList.get(tagList.size() - 1), text, parser.getText());
                    } else {
                        onText("", text, parser.getText());
                    }
                    break;
            }
            eventType = parser.next();
        }
    }

    protected void onResourceOpened(String tag){}

    protected void onEndTag(String tag){}

    protected abstract void onText(String currentTag, String text, String value);

}
