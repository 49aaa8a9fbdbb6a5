/*
 * Shared helpers for the coupon tests. launchAsUser launches the activity and waits for the
 * footer. reset undoes the static state after each test. screen waits for a fragment type in the
 * content frame. assertLastAction compares the newest entry of ScreenViews.actions.
 */
package app.news;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

/** Starts the app as user 1 (registration done) for the coupon and stamp tests. */
final class CouponScreens {
    private CouponScreens() {
    }

    static RootActivityImpl launchAsUser() {
        return launchAsUser(Robolectric.buildActivity(RootActivityImpl.class));
    }

    static RootActivityImpl launchAsUser(ActivityController<RootActivityImpl> controller) {
        RootActivityImpl activity = AppTestSupport.launch(controller);
        // The tests click footer tabs and read the footer badge, so this waits for the footer view
        // to exist.
        AppTestSupport.waitFor(() -> activity.footerBar != null && activity.footerBar.getView() != null);
        // Clearing the log after launch leaves only entries written by the test itself.
        ShadowLog.clear();
        return activity;
    }

    /**
     * Must run after each test, because the customer id, the coupon list and the stamp count are
     * static and would carry over.
     */
    static void reset(PalletServer server) {
        server.stop();
        RootActivityImpl.userSession.customerId = null;
        RootActivityImpl.userSession.couponList.clear();
        RootActivityImpl.stampData.setSeenCount(0);
    }

    /** The screen in the content area once it is of the type. */
    static <T extends Fragment> T screen(RootActivityImpl activity, Class<T> type) {
        AppTestSupport.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        // Once the wait has passed, the content fragment is of the type, so the cast succeeds.
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    static void assertLastAction(String expected) {
        List<String> actions = ScreenViews.actions();
        // Compares only the newest action; an empty action list throws instead of failing the
        // assert.
        assertEquals(expected, actions.get(actions.size() - 1));
    }
}
