package app.util;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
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

    /** A copy of the bitmap scaled to width x height pixels. */
    public static Bitmap scaleBitmap(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    public static Bitmap resize(Bitmap bitmap, float width, float height) {
        return scaleBitmap(bitmap, width, height);
    }

    public static Bitmap scale(Bitmap bitmap, float width, float height) {
        return scaleBitmap(bitmap, width, height);
    }

    /** The short name of a Calendar.DAY_OF_WEEK (1 = Sunday .. 7 = Saturday). */
    public static String getWeekdayName(int dayOfWeek) {
        return new java.text.DateFormatSymbols().getShortWeekdays()[dayOfWeek];
    }

    /** The text URL-encoded in UTF-8 for a form body. */
    public static String encodeText(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }
}
