package app.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/** Steps the history tests share: the user's way to the calendar and the views they look for. */
final class HistoryScreens {
    private HistoryScreens() {
    }

    /** The seed records' dates moved into this month: the reservation today, the post on the 1st. */
    static String[] seedThisMonth() {
        Calendar now = Calendar.getInstance();
        String month = new SimpleDateFormat("yyyy-MM").format(now.getTime());
        return new String[] {"2026-12-24", new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()),
                "2026-12-03", month + "-01"};
    }

    /** From the top screen's History button as user 1 to the built calendar. */
    static HistoryFragment openHistory(RootActivityImpl activity) {
        RootActivityImpl.userSession.customerId = "1";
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

    static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
