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

    /** A copy of source scaled to width × height pixels (int, float and double sizes all fit). */
    public static Bitmap resizeBitmap(Bitmap source, double width, double height) {
        return Bitmap.createScaledBitmap(source, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    public static Bitmap resize(Bitmap source, double width, double height) {
        return resizeBitmap(source, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap source, double width, double height) {
        return resizeBitmap(source, width, height);
    }

    /** dp in pixels of the context's screen. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
