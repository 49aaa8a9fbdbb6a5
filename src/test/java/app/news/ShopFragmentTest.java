/*
 * Tests the shop list reached from the search tab, with a multi-shop app config turned on. Setup
 * turns the flag on, launches the activity, sets a customer id, and clears the shared favorite ids
 * and the log. Teardown turns the flag off and clears the customer id, since this static state
 * outlives a single test. Stars are told apart by the class of their click listener: a
 * FavoriteClickListener star adds the shop and an UnfavoriteClickListener star removes it. Each
 * server round trip is awaited until the listeners swap.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
public class ShopFragmentTest {
    /**
     * Config key passed with the "APP_CUSTOMIZE" group to ScreenViews.config; stop turns the same
     * key off again.
     */
    static final String MULTI_SHOP = "sh\u01a1w_multi_shop";
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        ScreenViews.config("APP_CUSTOMIZE", MULTI_SHOP, true);
        activity = AppTestSupport.launch();
        RootActivityImpl.userSession.customerId = "7";
        RootActivityImpl.favoriteManager.getFavoriteIds().clear();
        ShadowLog.clear();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        ScreenViews.config("APP_CUSTOMIZE", MULTI_SHOP, false);
        RootActivityImpl.userSession.customerId = null;
    }

    /** Search tab, list button, then the category: the shop list of that category. */
    static void openCafeShops(RootActivityImpl activity) {
        activity.findViewById(R.id.access_frame).performClick();
        // Waiting for exactly three children ensures the search frame has built its header, button
        // row and logo before the list button is reached by position.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.main_search_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.main_search_frame)).getChildCount() == 3);
        // the header text, then the row of the list and map buttons, then the logo
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_search_frame)).getChildAt(1)).getChildAt(0).performClick();
        // The category row shows its shop count in its title, and the two shops match the two
        // stars counted later.
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Café (2)") != null);
        ScreenViews.tap(ScreenViews.text(activity, "Café (2)"));
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") != null);
    }

    @Test
    public void starsAddAndRemoveTheShopThroughTheServerAndARowOpensItsAccess() {
        openCafeShops(activity);
        assertEquals("Café", ((android.widget.TextView) activity.findViewById(R.id.titlecate)).getText().toString());
        // Both shops start as not favorite, because setup cleared the favorite ids.
        List<ImageView> offStars = stars(FavoriteClickListener.class);
        assertEquals(2, offStars.size());
        assertTrue(stars(UnfavoriteClickListener.class).isEmpty());

        // Tapping the second star favors shop 2. The favorite ids become just [2], and one star
        // flips to a removing listener.
        offStars.get(1).performClick();
        assertTrue(ScreenViews.lastAction().startsWith("ShopFragment FAVORITE_CHANGE"));
        AppTestSupport.waitFor(() -> stars(UnfavoriteClickListener.class).size() == 1);
        assertEquals(Arrays.asList(2), RootActivityImpl.favoriteManager.getFavoriteIds());
        assertEquals(1, stars(FavoriteClickListener.class).size());

        stars(UnfavoriteClickListener.class).get(0).performClick();
        AppTestSupport.waitFor(() -> stars(FavoriteClickListener.class).size() == 2);
        assertTrue(RootActivityImpl.favoriteManager.getFavoriteIds().isEmpty());

        // Tapping the shop's name row logs the access move with shop_id 2 and then shows the
        // shop's address.
        ScreenViews.tap(ScreenViews.text(activity, "Corner Café Park"));
        assertEquals("ShopFragment move_access_shop Bundle[{shop_id=2}]", ScreenViews.lastAction());
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "4-5 Park Avenue\nHarbour Town") != null);
    }

    /** The shown stars whose tap is handled by the given listener. */
    private List<ImageView> stars(Class<?> listener) {
        // Only shown ImageViews are checked. isInstance is false for a null listener, so views
        // with no click listener are skipped.
        List<ImageView> stars = new ArrayList<>();
        for (ImageView view : ScreenViews.findShown(ScreenViews.content(activity), ImageView.class)) {
            View.OnClickListener click = shadowOf(view).getOnClickListener();
            if (listener.isInstance(click)) {
                stars.add(view);
            }
        }
        return stars;
    }
}
