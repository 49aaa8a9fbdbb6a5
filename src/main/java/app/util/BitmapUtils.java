package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.TextView;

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

    /** A copy of bitmap scaled to width × height pixels; the names the screens use. */
    public static Bitmap resize(Bitmap bitmap, double width, double height) {
        return MemberNumberDialog.resizeBitmap(bitmap, (float) width, (float) height);
    }

    public static Bitmap scale(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, double width, double height) {
        return resize(bitmap, width, height);
    }

    public static int dpToPx(Context context, int dp) {
        return ImageUtils.dpToPx(context, dp);
    }

    /** Shows at most maxLines of the text, ending it with an ellipsis. */
    public static void ellipsizeLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
    }

    public static void ellipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
        ellipsizeLines(view, maxLines, where);
    }
}
