/*
 * Reads config.json from the app's assets into a UTF-8 string, falling back to an empty JSON
 * object when the asset can't be opened or read.
 */
package app.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's configuration asset as UTF-8 text.
 */
public class AssetReader {
    public static final String CONFIG_ASSET = "config.json";

    public static String read(Context context) {
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "{}";
        }
    }
}
