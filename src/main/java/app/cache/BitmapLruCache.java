/*
 * Keeps one app-wide in-memory cache of bitmaps keyed by string, bounded by total kilobytes rather
 * than by entry count. Callers store with putBitmap and read with getBitmap, which returns a
 * mutable ARGB_8888 copy instead of the cached instance. containsBitmap goes through getBitmap,
 * and clearCache empties the whole static cache.
 */
package app.cache;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class BitmapLruCache
{
    private static int maxCacheKilobytes = 1024 * 6;
    
    /**
     * The limit and sizeOf are both in kilobytes, so the cache holds 6144 KB in total. For
     * example, a 100x100 ARGB_8888 bitmap has 400 row bytes, or 40000 bytes, and counts as 39 KB;
     * integer division counts anything under 1024 bytes as 0.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(maxCacheKilobytes){
        
    	@Override
        protected int sizeOf(String key, Bitmap value)
        {
    		// 単位kByte
    		return (value.getRowBytes()*value.getHeight())/1024;
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue)
        {
            if(oldValue != null && !oldValue.isRecycled()){
            	// ここではBitmapを解放しない
            }
        }
    };
    
    public static void clearCache()
    {
        if(bitmapCache.size() > 0)
        {
        	bitmapCache.evictAll();
        }
    }
    
    public static Bitmap getBitmap(String key)
    {
        Bitmap bm = bitmapCache.get(key);
        
        if(bm != null && !bm.isRecycled()){
            // Because a copy is returned, callers can change or recycle the result without
            // affecting the cached entry.
            bm = bm.copy(Bitmap.Config.ARGB_8888, true);
        }
        if(bm != null && bm.isRecycled()) {
        	bm = null;
        }
        return bm;
    }
    
    public static boolean containsBitmap(String key)
    {
        Bitmap bmChk = getBitmap(key);
        
        return bmChk != null;
    }
    
    public static void putBitmap(String key, Bitmap value)
    {
        int size = value.getRowBytes()*value.getHeight();
        
    	// Here size is in bytes and is converted to kilobytes, the unit of sizeOf, before being
    	// compared with maxCacheKilobytes (6144). An existing key is never replaced.
    	if(size / 1024 > maxCacheKilobytes)
        {
    		return;
        }
        
    	if(!containsBitmap(key) && size > 0)
        {
            bitmapCache.put(key, value);
        }
    }
}
