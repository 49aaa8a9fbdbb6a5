package app.util;

import android.content.Context;
import android.widget.ArrayAdapter;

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

    /** A choice spinner over the items; it opens its own list dialog when tapped. */
    public static SettingsSpinner createSpinner(Context context, ArrayList<String> items) {
        SettingsSpinner spinner = new SettingsSpinner(context);
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items));
        return spinner;
    }

    public static SettingsSpinner createSettingsSpinner(Context context, ArrayList<String> items) {
        return createSpinner(context, items);
    }
}
