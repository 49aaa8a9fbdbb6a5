package app.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Dates the app stores as text ("yyyy/MM/dd").
 */
public class DateUtils {
    public static final String FORMAT = "yyyy/MM/dd";

    /** Today as "yyyy/MM/dd". */
    public static String today() {
        return new SimpleDateFormat(FORMAT).format(new Date());
    }

    /**
     * True when the stored day is over, i.e. the value is a "yyyy/MM/dd" date before today; a
     * date of today or later, or text that is no such date, is not.
     */
    public static boolean isValidDate(String value) {
        SimpleDateFormat format = new SimpleDateFormat(FORMAT);
        format.setLenient(false);
        try {
            Date day = format.parse(value);
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return day.before(today.getTime());
        } catch (ParseException e) {
            return false;
        }
    }
}
