package app.pallet.image;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.FileNotFoundException;
import java.util.HashMap;

import app.cache.BitmapLruCache;
import app.cache.FileBitmapCache;
import app.config.AppConfig;
import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Loads a server image: the memory cache first, then the file cache, then a POST of the body
 * (e.g. "id=12") to base_url + image_request. The listener gets the bitmap with the caller's key,
 * on the main thread; while the server reports maintenance it gets (null, "maintenance").
 */
public class ImageLoader implements LoaderManager.LoaderCallbacks<Bitmap> {

    public interface ImageLoadListener {
        void onBitmapLoaded(Bitmap bitmap, String key);
    }

    public static final String MAINTENANCE = "maintenance";
    private static int nextLoaderId = 1000;

    private final FragmentActivity activity;
    private ImageLoadListener listener;
    private final HashMap<Integer, Bundle> requests = new HashMap<Integer, Bundle>();

    public ImageLoader(FragmentActivity activity) {
        this.activity = activity;
    }

    public void setListener(ImageLoadListener listener) {
        this.listener = listener;
    }

    public void load(FragmentActivity activity, String postBody, String key) {
        if (RootActivityImpl.maintenanceData.isMaintenance()) {
            listener.onBitmapLoaded(null, MAINTENANCE);
            return;
        }
        Bitmap bitmap = BitmapLruCache.getBitmap(postBody);
        if (bitmap == null) {
            bitmap = new FileBitmapCache(activity).loadBitmap(postBody);
        }
        if (bitmap != null) {
            listener.onBitmapLoaded(bitmap, key);
            return;
        }
        Bundle args = new Bundle();
        args.putString("body", postBody);
        args.putString("key", key);
        LoaderManager.getInstance(activity).initLoader(nextLoaderId++, args, this);
    }

    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        AppConfig config = AppConfig.getInstance();
        String url = args.containsKey("url") ? args.getString("url") : config.getBaseUrl() + config.getImageRequest();
        Loader<Bitmap> loader = new PalletBitmapLoader(activity, url,
                args.getString("body"), config.getUserId(), config.getUserPass(), false);
        requests.put(id, args);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        int id = loader.getId();
        Bundle args = requests.remove(id);
        String body = args.getString("body");
        if (bitmap != null && !body.equals("")) {
            BitmapLruCache.putBitmap(body, bitmap);
            try {
                new FileBitmapCache(activity).saveBitmap(body, bitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onBitmapLoaded(bitmap, args.getString("key"));
        }
        LoaderManager.getInstance(activity).destroyLoader(id);
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
    }

    /** Loads the map picture of the url (no body, not cached); the listener gets it under the key "request_map". */
    public void loadMapImage(FragmentActivity activity, String url, int requestId) {
        Bundle args = new Bundle();
        // "|" (the map markers' separator) is not allowed in a URL as sent; it goes percent-encoded.
        args.putString("url", url.replace("|", "%7C"));
        args.putString("body", "");
        args.putString("key", "request_map");
        LoaderManager.getInstance(activity).initLoader(nextLoaderId++, args, this);
    }
}
