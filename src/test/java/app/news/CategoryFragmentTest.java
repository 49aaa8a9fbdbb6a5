package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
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

import app.storage.ServerClock;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        ScreenViews.config("APP_CUSTOMIZE", ShopFragmentTest.MULTI_SHOP, true);
        activity = AppTestSupport.launch();
        RootActivityImpl.userSession.customerId = "8";
        RootActivityImpl.favoriteManager.getFavoriteIds().clear();
        ShadowLog.clear();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        ScreenViews.config("APP_CUSTOMIZE", ShopFragmentTest.MULTI_SHOP, false);
        RootActivityImpl.userSession.customerId = null;
        RootActivityImpl.favoriteManager.getFavoriteIds().clear();
    }

    @Test
    public void favouritesRowListsTheUsersFavouritesAndAnUnfavouredShopLeavesIt() {
        ShopFragmentTest.openCafeShops(activity);
        stars(FavoriteClickListener.class).get(1).performClick();
        AppTestSupport.waitFor(() -> RootActivityImpl.favoriteManager.getFavoriteIds().equals(Arrays.asList(2)));
        activity.findViewById(R.id.header_left).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Roastery (1)") != null);

        ScreenViews.tap(ScreenViews.text(activity, "Favourite shops (★)"));
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") != null);
        assertNull(ScreenViews.text(activity, "Corner Café"));
        stars(UnfavoriteClickListener.class).get(0).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") == null);
        assertTrue(RootActivityImpl.favoriteManager.getFavoriteIds().isEmpty());
    }

    @Test
    public void memberToShopKeepsTheFavouritesOnTheDevice() {
        Bundle member = new Bundle();
        member.putBoolean("memberToShop", true);
        activity.onAction("RegistrationFragment", "move_category", member);
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Café (2)") != null);
        assertEquals(View.GONE, activity.findViewById(R.id.footer_frame).getVisibility());
        ScreenViews.tap(ScreenViews.text(activity, "Café (2)"));
        AppTestSupport.waitFor(() -> stars(FavoriteClickListener.class).size() == 2);

        stars(FavoriteClickListener.class).get(1).performClick();
        assertEquals("2,", ServerClock.getInstance(activity).getFavorites());
        assertEquals(1, stars(UnfavoriteClickListener.class).size());
        ScreenViews.tap(ScreenViews.text(activity, "Corner Café Park"));
        assertEquals("CategoryFragment move_shop", ScreenViews.lastAction().substring(0, 26));

        activity.findViewById(R.id.header_left).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Favourite shops (★)") != null);
        ScreenViews.tap(ScreenViews.text(activity, "Favourite shops (★)"));
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") != null);
        assertNull(ScreenViews.text(activity, "Corner Café"));
        stars(UnfavoriteClickListener.class).get(0).performClick();
        assertEquals("", ServerClock.getInstance(activity).getFavorites());
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") == null);
    }

    private List<ImageView> stars(Class<?> listener) {
        List<ImageView> stars = new ArrayList<>();
        for (ImageView view : ScreenViews.find(ScreenViews.content(activity), ImageView.class)) {
            if (listener.isInstance(shadowOf(view).getOnClickListener())) {
                stars.add(view);
            }
        }
        return stars;
    }
}
