/*
 * Tests the coupon tab for user 1. It checks the paging of four coupons per page, the footer badge
 * that matches the coupon count, and that opening a coupon sends move_coupon_detail and lowers the
 * badge. CouponScreens.reset stops the server and clears the static state after the test.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class CouponListFragmentTest {
    private PalletServer server;

    @After
    public void stopServer() {
        CouponScreens.reset(server);
    }

    @Test
    public void couponTabListsTheUsersValidCouponsFourAPageAndOpensTheDetail() throws Exception {
        server = AppTestSupport.startServer();
        RootActivityImpl activity = CouponScreens.launchAsUser();
        activity.findViewById(R.id.coupon_frame).performClick();
        CouponListFragment list = CouponScreens.screen(activity, CouponListFragment.class);
        // pageText is set only once the list has been filled.
        AppTestSupport.waitFor(() -> list.pageText != null);

        // 7 issued: one used and one expired are left out; newest first
        assertEquals("1\uff5e4\uff08of 5\uff09", list.pageText.getText().toString());
        assertEquals(4, list.table.getChildCount());
        // The next button is enabled because a fifth coupon is left for the next page.
        assertTrue(list.nextButton.isEnabled());
        TextView badge = activity.findViewById(R.id.navi_badge);
        // The footer badge shows the same count of 5 as the list.
        assertEquals("5", badge.getText().toString());

        list.nextButton.performClick();
        // The second page holds only the fifth coupon.
        assertEquals(1, list.table.getChildCount());
        assertEquals("5\uff5e5\uff08of 5\uff09", list.pageText.getText().toString());

        // The one row on the last page is coupon 1, the oldest, because the list is newest first.
        list.table.getChildAt(0).performClick();
        CouponScreens.screen(activity, CouponDetailFragment.class);
        assertTrue(ScreenViews.actions().contains("CouponFragment move_coupon_detail Bundle[{COUPON_ID=1}]"));
        // opening it marks it read
        AppTestSupport.waitFor(() -> badge.getText().toString().equals("4"));
    }
}
