package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.TextView;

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
}
