package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.ui.SettingsSpinner;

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

    /** A copy with corners rounded by the radii. */
    public static Bitmap roundCorners(Bitmap bitmap, int rx, int ry) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rx, ry, paint);
        return out;
    }

    /** Shows at most maxLines of the text, ending it with an ellipsis. */
    public static void ellipsizeLines(TextView view, int maxLines, TextUtils.TruncateAt where) {
        view.setMaxLines(maxLines);
        view.setEllipsize(where);
    }

    public static void ellipsize(TextView view, int maxLines, TextUtils.TruncateAt where) {
        ellipsizeLines(view, maxLines, where);
    }

    /** A copy of source scaled to width × height pixels (int, float and double sizes all fit). */
    public static Bitmap resizeBitmap(Bitmap source, double width, double height) {
        return Bitmap.createScaledBitmap(source, Math.max(1, (int) width), Math.max(1, (int) height), true);
    }

    /** A choice spinner over the items; it opens its own list dialog when tapped. */
    public static SettingsSpinner createSpinner(Context context, ArrayList<String> items) {
        SettingsSpinner spinner = new SettingsSpinner(context);
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items));
        return spinner;
    }

    public static SettingsSpinner createSettingsSpinner(Context context, ArrayList<String> items) {
        return createSpinner(context, items);
    }

    /** The view's text, "" when it has none. */
    public static String getTextString(TextView view) {
        return view.getText().toString();
    }

    /** Pixels of one design unit (the art is drawn 640 across for density 2): density / 2. */
    public static float getUnitSize(Context context) {
        return context.getResources().getDisplayMetrics().density / 2f;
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
