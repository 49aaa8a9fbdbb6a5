package app.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small static helpers shared by the parsers and screens.
 */
public class BitmapUtils {

    /** Parses value with the pattern; null when it doesn't match. */
    public static Date parseDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (ParseException | NullPointerException e) {
            return null;
        }
    }

    /** The bitmap scaled to width × height pixels (rounded down, at least 1). */
    public static Bitmap resize(Bitmap bitmap, double width, double height) {
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
