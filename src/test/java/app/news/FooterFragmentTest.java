/*
 * Tests the footer tab bar. Clicking a tab selects that tab alone and logs "FooterFragment" with
 * its action under the RootActivityImpl tag. The coupon badge shows the unread count only when a
 * customer id is set and INSTALL_TAG is "INSTALL_END". Teardown clears the static customer id and
 * coupon list.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class FooterFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
        ShadowLog.clear();
    }

    @After
    public void stop() {
        server.stop();
        RootActivityImpl.userSession.customerId = null;
        RootActivityImpl.userSession.couponList.clear();
    }

    @Test
    public void tappedTabIsSelectedAndSendsItsAction() {
        int[] frames = {R.id.home_frame, R.id.coupon_frame, R.id.access_frame, R.id.menu_frame, R.id.setting_frame};
        String[] actions = {"move_home", "move_coupon", "move_access", "move_menu_category", "move_setting"};
        // Goes from the last tab back to home, so each click moves the selection away from the tab
        // selected before it.
        for (int i = frames.length - 1; i >= 0; i--) {
            activity.findViewById(frames[i]).performClick();
            for (int frame : frames) {
                // Exactly one tab, the one just clicked, is selected.
                assertEquals(frame == frames[i], activity.findViewById(frame).isSelected());
            }
            java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RootActivityImpl");
            // The newest log line under the RootActivityImpl tag is the footer's message for that
            // tab's action.
            assertEquals("FooterFragment " + actions[i], logs.get(logs.size() - 1).msg);
        }
    }

    @Test
    public void couponBadgeCountsTheUnreadCouponsFromTheStartForARegisteredCustomer() {
        TextView badge = activity.findViewById(R.id.navi_badge);
        // on the top screen the badge counts the user's unread coupons: of 7 issued, one is used and one expired
        AppTestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && badge.getText().toString().equals("5"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);

        RootActivityImpl.userSession.couponList.clear();
        // The badge is hidden by hand first, so the check can tell whether updateBadge showed it.
        badge.setVisibility(View.INVISIBLE);
        RootActivityImpl.userSession.customerId = "1024";
        RootActivityImpl.userSession.couponList.add("welcome");
        RootActivityImpl.userSession.couponList.add("birthday");
        activity.getSharedPreferences("cornercafe_1", Context.MODE_PRIVATE).edit().remove("INSTALL_TAG").commit();
        // A customer id and two coupons are set, but INSTALL_TAG is missing, so the badge stays
        // hidden.
        activity.footerBar.updateBadge();
        assertEquals(View.INVISIBLE, badge.getVisibility());

        activity.getSharedPreferences("cornercafe_1", Context.MODE_PRIVATE).edit().putString("INSTALL_TAG", "INSTALL_END").commit();
        // With INSTALL_END stored, the badge shows the size of the coupon list, here 2.
        activity.footerBar.updateBadge();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        RootActivityImpl.userSession.customerId = "";
        badge.setVisibility(View.INVISIBLE);
        // An empty customer id keeps the badge hidden even with coupons in the list.
        activity.footerBar.updateBadge();
        assertTrue(badge.getVisibility() == View.INVISIBLE);
    }
}
