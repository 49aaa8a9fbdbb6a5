/*
 * Tests the stamp card screen, opened from the top screen's Stamp button, against a server seeded
 * separately for each test. The first test uses the default seed. The others pass startServer a
 * string that adds six stamps, and two of them pass further strings as well. After each test the
 * server is handed to CouponScreens.reset. The tests check slot counts per rank, the stamp count
 * text and the complete_stamp action. They also check whether a full card turns into a coupon with
 * a rank-up, keeps its rank, or stays as it is.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class StampFragmentTest {
    /** Six more stamps: the regular card (3×3) is full. */
    private static final String STAMP = "<resource id=\"%1$d\" users_id=\"1\" name=\"normal\" value=\"1/1%1$d\""
            + " created=\"2026-01-1%1$d 10:00:00\" modified=\"2026-01-1%1$d 10:00:00\"/>";
    private PalletServer server;

    @After
    public void stopServer() {
        CouponScreens.reset(server);
    }

    /**
     * Builds the opening stamps tag followed by stamp elements for ids 4 through 9, six in all,
     * with no closing tag appended. Added to the three stamps of the default seed, this makes
     * nine, which fills the nine-slot regular card.
     */
    private static String fullCard() {
        StringBuilder stamps = new StringBuilder("<stamps>");
        for (int id = 4; id <= 9; id++) {
            stamps.append(String.format(STAMP, id));
        }
        return stamps.toString();
    }

    private static StampFragment openStampCard(RootActivityImpl activity) {
        // Every button on the top frame titled "Stamp" is clicked. The card is then taken from
        // CouponScreens, and the wait holds while its stampCountView is still null.
        for (Button button : ScreenViews.find(activity.findViewById(R.id.top_frame), Button.class)) {
            if (button.getText().toString().equals("Stamp")) {
                button.performClick();
            }
        }
        StampFragment card = CouponScreens.screen(activity, StampFragment.class);
        AppTestSupport.waitFor(() -> card.stampCountView != null);
        return card;
    }

    @Test
    public void stampCardShowsTheUsersStampsOnTheCardOfTheRank() throws Exception {
        server = AppTestSupport.startServer();
        RootActivityImpl activity = CouponScreens.launchAsUser();
        StampFragment card = openStampCard(activity);

        // The regular card has nine slots and three stamps. The second stamp's text is its value
        // "1/12", and there is no view for a third stamp.
        assertEquals(9, card.slotCount);
        assertEquals("3", card.stampCountView.getText().toString());
        assertEquals("1/12", ((TextView) card.rootView.findViewWithTag("STAMP_TEXT_2")).getText().toString());
        assertNull(card.rootView.findViewWithTag("STAMP_3"));
        assertEquals("One stamp per visit; a full card gives a free coffee.", card.explainView.getText().toString());
        // Opening the card logs unread_stamp_update and leaves three unread stamps on the shared
        // stamp card.
        CouponScreens.assertLastAction("StampFragment unread_stamp_update");
        assertEquals(3, RootActivityImpl.stampCard.getUnreadCount());
    }

    @Test
    public void fullCardTurnsIntoItsCouponAndTheUserRanksUp() throws Exception {
        server = AppTestSupport.startServer("<stamps>", fullCard());
        RootActivityImpl activity = CouponScreens.launchAsUser();
        openStampCard(activity);
        AppTestSupport.waitFor(() -> ScreenViews.actions().contains("StampFragment complete_stamp"));

        // the rank-up is shown, and the card is the new rank's, empty
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("Your stamp card is now: bronze",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The new card starts once the shared stamp total drops to 0. The bronze card then shows
        // 16 slots and a count of 0.
        AppTestSupport.waitFor(() -> RootActivityImpl.stampData.getStampTotal() == 0);
        StampFragment bronze = CouponScreens.screen(activity, StampFragment.class);
        AppTestSupport.waitFor(() -> bronze.stampCountView != null);
        assertEquals(16, bronze.slotCount);
        assertEquals("0", bronze.stampCountView.getText().toString());

        // the card's coupon is the user's now
        activity.findViewById(R.id.coupon_frame).performClick();
        CouponListFragment list = CouponScreens.screen(activity, CouponListFragment.class);
        AppTestSupport.waitFor(() -> list.pageText != null);
        // The coupon list's page text reports six coupons with the first four shown, and the list
        // table exists.
        assertEquals("1\uff5e4\uff08of 6\uff09", list.pageText.getText().toString());
        assertNotNull(list.table);
    }

    @Test
    public void fullCardBeforeTheRanksCountKeepsTheRank() throws Exception {
        // With these extra strings the full card does not change the rank. The new card is again
        // the nine-slot regular one, and no dialog appears.
        server = AppTestSupport.startServer("<stamps>", fullCard(), "rankup_count=\"1\" next=\"bronze\"", "rankup_count=\"2\" next=\"bronze\"");
        RootActivityImpl activity = CouponScreens.launchAsUser();
        openStampCard(activity);
        AppTestSupport.waitFor(() -> ScreenViews.actions().contains("StampFragment complete_stamp"));
        AppTestSupport.waitFor(() -> RootActivityImpl.stampData.getStampTotal() == 0);
        StampFragment card = CouponScreens.screen(activity, StampFragment.class);
        AppTestSupport.waitFor(() -> card.stampCountView != null);
        assertEquals(9, card.slotCount);
        assertEquals("regular", RootActivityImpl.stampCard.getStampType());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void cardTheServerDoesNotCountFullStaysAsItIs() throws Exception {
        // With these strings the same StampFragment instance stays on screen and the total stays
        // 9. complete_stamp is logged exactly once, even after settle.
        server = AppTestSupport.startServer("<stamps>", fullCard(), "quantity=\"9\"", "quantity=\"10\"");
        RootActivityImpl activity = CouponScreens.launchAsUser();
        StampFragment card = openStampCard(activity);
        AppTestSupport.waitFor(() -> ScreenViews.actions().contains("StampFragment complete_stamp"));
        AppTestSupport.settle();
        assertEquals(card, CouponScreens.screen(activity, StampFragment.class));
        assertEquals(9, RootActivityImpl.stampData.getStampTotal());
        assertEquals(1, java.util.Collections.frequency(ScreenViews.actions(), "StampFragment complete_stamp"));
    }
}
