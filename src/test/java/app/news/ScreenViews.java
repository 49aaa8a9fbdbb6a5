package app.news;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.config.AppConfig;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

/** Finds the views of the screen in the content area, and the actions the screens sent. */
final class ScreenViews {
    private ScreenViews() {
    }

    /** The shown views of the type in the tree, those inside a match too. */
    static <T> List<T> findShown(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findShown(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The views of the type in the tree, in order; a match's own children are not searched. */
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

    static View content(RootActivityImpl activity) {
        return activity.findViewById(R.id.content_frame);
    }

    /** The shown text view of the content area whose text is the given one. */
    static TextView text(RootActivityImpl activity, String text) {
        for (TextView view : findShown(content(activity), TextView.class)) {
            if (view.getText().toString().equals(text)) {
                return view;
            }
        }
        return null;
    }

    /** The actions the activity handled, oldest first, without the screen names and analytics events. */
    static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RootActivityImpl")) {
            if (!item.msg.startsWith("screen ") && !item.msg.startsWith("event ")) {
                actions.add(item.msg);
            }
        }
        return actions;
    }

    /** Taps the view, or the nearest of its parents that takes taps. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Sets a key of the configuration as loaded, as if the asset gave it (null removes it). */
    static void config(String section, String key, Object value) throws Exception {
        AppConfig.init(RuntimeEnvironment.getApplication());
        Field settings = AppConfig.class.getDeclaredField("settings");
        settings.setAccessible(true);
        JSONObject group = ((JSONObject) settings.get(AppConfig.getInstance())).getJSONObject(section);
        if (value == null) {
            group.remove(key);
        } else {
            group.put(key, value);
        }
    }

    static String lastAction() {
        List<String> actions = actions();
        return actions.get(actions.size() - 1);
    }
}
