package imagecache;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileNotFoundException;

import app.cache.BitmapLruCache;
import app.cache.FileBitmapCache;

/**
 * Stamp images by stamp key ("StampPlus", "qr,12", "beacon.5"): the memory cache first, then the
 * file cache, so a downloaded stamp shows at once on the next visit.
 */
public class StampImageCache {

    public static Bitmap get(Context context, String key) {
        Bitmap bitmap = BitmapLruCache.getBitmap("stamp." + key);
        if (bitmap == null) {
            bitmap = new FileBitmapCache(context).loadBitmap("stamp." + key);
        }
        return bitmap;
    }

    public static void put(Context context, String key, Bitmap bitmap) {
        BitmapLruCache.putBitmap("stamp." + key, bitmap);
        try {
            new FileBitmapCache(context).saveBitmap("stamp." + key, bitmap);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
