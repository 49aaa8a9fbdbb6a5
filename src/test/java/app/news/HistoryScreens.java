package app.news;

import static app.news.ScreenViews.find;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/** Steps the history tests share: the user's way to the calendar and the views they look for. */
final class HistoryScreens {
    private HistoryScreens() {
    }

    /** The seed records' dates moved into this month: the reservation today, the posts on the 1st and 2nd. */
    static String[] seedThisMonth() {
        Calendar now = Calendar.getInstance();
        String month = new SimpleDateFormat("yyyy-MM").format(now.getTime());
        return new String[] {"2026-12-24", new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()),
                "2026-12-03", month + "-01", "2026-12-05", month + "-02"};
    }

    /** From the top screen's History button (the start read user 1) to the built calendar. */
    static HistoryFragment openHistory(RootActivityImpl activity) {
        for (Button button : find(activity.findViewById(R.id.top_frame), Button.class)) {
            if (button.getText().toString().equals("History")) {
                button.performClick();
            }
        }
        AppTestSupport.waitFor(() -> content(activity) instanceof HistoryFragment
                && ((HistoryFragment) content(activity)).dateText != null && !activity.loading);
        return (HistoryFragment) content(activity);
    }

    static Fragment content(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The calendar cell (0..41) of a day of the shown month. */
    static int cell(HistoryFragment history, int day) {
        Calendar first = (Calendar) history.calendar.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        return first.get(Calendar.DAY_OF_WEEK) - 1 + day - 1;
    }

    static boolean markerShown(HistoryFragment history, String kind, int day) {
        View marker = history.root.findViewWithTag(kind + "_" + cell(history, day));
        return marker != null && marker.getVisibility() == View.VISIBLE;
    }

    /** A tap on the day's cell of the calendar. */
    static void tapDay(RootActivityImpl activity, HistoryFragment history, int day) {
        int cell = cell(history, day);
        float size = activity.getScreenWidth() / 7f;
        float f = activity.getDensity() * activity.getScale();
        history.calendarBackground.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN, (cell % 7) * size + size / 2, 125 * f + (cell / 7) * size + size / 2, 0));
    }

    /** The calendar's buttons in order: previous, next, reserve, timeline. */
    static ImageButton button(HistoryFragment history, int index) {
        return find(history.root, ImageButton.class).get(index);
    }
}
