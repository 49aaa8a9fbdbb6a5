/*
 * Tests the shop search screen opened from the access tab. The multi-shop customisation is
 * switched on through ScreenViews.config before launch and switched off after each test. The list
 * button fetches the shops and shows them grouped by category, with counts. The map button first
 * asks for fine location. Once that is granted and a GPS fix is set, it records a search_map
 * action and lists the shops with their distances from the user.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class MainSearchShopFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        ScreenViews.config("APP_CUSTOMIZE", ShopFragmentTest.MULTI_SHOP, true);
        activity = AppTestSupport.launch();
        ShadowLog.clear();
        activity.findViewById(R.id.access_frame).performClick();
        // The screen counts as ready when its frame has three children; the second of them holds
        // the buttons that button() reads.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.main_search_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.main_search_frame)).getChildCount() == 3);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Restores the flag that start() switched on, after the server has stopped.
        ScreenViews.config("APP_CUSTOMIZE", ShopFragmentTest.MULTI_SHOP, false);
    }

    /** The list button (0) or the map button (1) of the search screen. */
    private View button(int index) {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.main_search_frame)).getChildAt(1)).getChildAt(index);
    }

    @Test
    public void listButtonFetchesTheShopsAndListsThemByCategory() {
        // Clearing the main branch's shops first means the list must come from the fetch this
        // click starts, not from what launch already loaded.
        RootActivityImpl.mainBranch.clearShops();
        button(0).performClick();
        // Each category header carries its shop count in parentheses, one plus two here, which
        // matches the three shops held by the shop manager.
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Roastery (1)") != null);
        assertNotNull(ScreenViews.text(activity, "Café (2)"));
        assertEquals(3, RootActivityImpl.shopManager.getShops().size());
        // the shops every member keeps came with the start
        AppTestSupport.waitFor(() -> java.util.Arrays.asList(1).equals(RootActivityImpl.requiredShopData.getShopIds()));
    }

    @Test
    public void mapButtonListsTheShopsWithTheirDistanceFromTheUser() {
        button(1).performClick();
        // Without the permission, the first click only requests fine location and no distances
        // appear.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ScreenViews.text(activity, "km"));

        // Once the permission is granted, GPS is enabled and a last known location is set, the
        // second click goes on to the map search.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.690921);
        here.setLongitude(139.700258);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        button(1).performClick();
        assertTrue(ScreenViews.lastAction().startsWith("MainSearchShopFragment move_search_map"));
        assertTrue(ScreenViews.lastAction().contains("TYPE_SEARCH=search_map"));
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") != null);
        // the user stands at the park shop; the main shop is 6.15 km away
        assertNotNull(ScreenViews.text(activity, "0.00"));
        assertNotNull(ScreenViews.text(activity, "6.15"));
    }
}
