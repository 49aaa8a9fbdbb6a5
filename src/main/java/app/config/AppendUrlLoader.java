/*
 * Loads the asset appendUrls/appendUrlList.json once into a JSONObject held by a single shared
 * instance that getInstance creates lazily. Callers should check isLoaded before using
 * getAppendUrlJson. A missing file or a read or JSON error leaves loaded false and the JSON null,
 * and getInstance still returns that instance without trying again.
 */
package app.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AppendUrlLoader {
    private boolean loaded =false;
    public JSONObject getAppendUrlJson() {
        return appendUrlJson;
    }

    private JSONObject appendUrlJson;
    public boolean isLoaded() {
        return loaded;
    }
    public static AppendUrlLoader getInstance(Context context) {
        try {
            if (instance == null) {
                instance = new AppendUrlLoader();
                instance.loadAppendUrls(context);
            }
            return instance;
        }catch (Exception ex){
            return instance;
        }
    }


    /**
     * Returns false without reading when the file is absent from the appendUrls folder. Text is
     * read in 1024-character chunks using the platform default charset, and both the stream and
     * the reader are closed even when parsing throws.
     */
    public boolean loadAppendUrls(Context context) throws IOException, JSONException {

        if (!Arrays.asList(context.getAssets().list("appendUrls")).contains("appendUrlList.json")) {
            return false;
        }


        StringBuilder jsonStringBuilder = new StringBuilder();
        InputStream jsonFile=null;
        InputStreamReader JSONReader=null;
        try {
            jsonFile = context.getAssets().open("appendUrls/appendUrlList.json");
            JSONReader = new InputStreamReader(jsonFile);
            {// json読み出し
                char[] chars = new char[1024];
                int len;
                while ((len = JSONReader.read(chars)) >= 0) {
                    jsonStringBuilder.append(chars, 0, len);
                }
            }
            // JSONオブジェクト
            appendUrlJson = new JSONObject(jsonStringBuilder.toString());

            loaded=true;
        } finally {
            if (jsonFile != null) {
                jsonFile.close();
            }
            if (JSONReader != null) {
                JSONReader.close();
            }
        }
        return true;
    }
    private static AppendUrlLoader instance;
}
