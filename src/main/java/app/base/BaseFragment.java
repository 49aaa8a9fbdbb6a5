package app.base;

import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import jp.gartador.briocaffe.RootActivityImpl;

/**
 * Base of the app's screens. Every action a screen sends, under whichever name it uses, goes to
 * the activity's one action handler; the fields below all point at the activity once attached.
 */
public class BaseFragment extends Fragment {
    /** Sender name passed with each action. */
    protected String tag = "";
    public String screenName = "";
    protected String fragmentName = "";
    protected String fragmentTag = "";

    protected RootActivityImpl navigator;
    protected RootActivityImpl tracker;
    protected RootActivityImpl listener;
    protected RootActivityImpl fragmentListener;
    protected RootActivityImpl callback;
    protected RootActivityImpl eventBus;
    protected RootActivityImpl eventListener;
    protected RootActivityImpl AnalyticsTracker;
    public RootActivityImpl analytics;
    protected RootActivityImpl analyticsTracker;
    protected RootActivityImpl controller;
    protected String pageName = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RootActivityImpl) {
            navigator = (RootActivityImpl) context;
            tracker = navigator;
            listener = navigator;
            fragmentListener = navigator;
            callback = navigator;
            eventBus = navigator;
            eventListener = navigator;
            AnalyticsTracker = navigator;
            analytics = navigator;
            analyticsTracker = navigator;
            controller = navigator;
        }
    }

    /** An action without payload. */
    protected void notifyEvent(String from, String action) {
        navigator.onAction(from, action, null);
    }

    protected void trackEvent(String from, String action) {
        navigator.onAction(from, action, null);
    }

    protected void sendAction(String from, String action, Object payload) {
        navigator.onAction(from, action, payload);
    }

    protected void sendEvent(String from, String action, Object payload) {
        navigator.onAction(from, action, payload);
    }

    protected void navigate(String from, String action, Object payload) {
        navigator.onAction(from, action, payload);
    }

    /** Analytics: an action of this screen, logged under its screen name. */
    protected void logEvent(String action) {
        Log.i(screenName, action);
    }
}
