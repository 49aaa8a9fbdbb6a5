package app.base;

import android.content.Context;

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
    protected String fragmentTag = "";

    protected RootActivityImpl navigator;
    protected RootActivityImpl tracker;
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
}
