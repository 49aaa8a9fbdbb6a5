package app.util;

import android.graphics.Bitmap;

/**
 * Bitmap sizing used by the image pager.
 */
public class MemberNumberDialog {

    /** A copy of source scaled to width × height pixels. */
    public static Bitmap resizeBitmap(Bitmap source, float width, float height) {
        return Bitmap.createScaledBitmap(source, (int) width, (int) height, true);
    }
}
