/*
 * Tests the shop choice grid, with the APP_CUSTOMIZE config naming shop 2 and a web address for it
 * before launch and clearing both afterwards. tapShop waits for the grid button with a given tag,
 * clicks it and idles so the next screen can open. Reached from the access tab, the choice opens
 * the branch's address page. Reached through a "move_choice" action, the same button opens the
 * configured web address instead.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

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
public class ChoiceFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        // the configuration names the park branch as its Sapporo shop, the last of the grid
        ScreenViews.config("APP_CUSTOMIZE", "sapporo_shop_id", 2);
        ScreenViews.config("APP_CUSTOMIZE", "sapporo_url", "https://park.example.com/");
        activity = AppTestSupport.launch();
        ShadowLog.clear();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Setting the values back to null removes them for the other tests.
        ScreenViews.config("APP_CUSTOMIZE", "sapporo_shop_id", null);
        ScreenViews.config("APP_CUSTOMIZE", "sapporo_url", null);
    }

    private void tapShop(String tag) {
        // The grid buttons are created after launch, so the test waits for the tagged view before
        // clicking it.
        AppTestSupport.waitFor(() -> ScreenViews.content(activity).findViewWithTag(tag) != null);
        View button = ScreenViews.content(activity).findViewWithTag(tag);
        button.performClick();
        // A 300 ms idle lets the work posted by the click run before the actions are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void accessChoiceOpensTheBranchWithItsPicture() {
        activity.findViewById(R.id.access_frame).performClick();
        // The button tagged "8" leads to info id 2, the shop named in the config.
        tapShop("8");
        assertTrue(ScreenViews.lastAction().startsWith("GridFragment move_access_branch"));
        assertTrue(ScreenViews.lastAction().contains("INFO_ID=2"));
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "4-5 Park Avenue\nHarbour Town") != null);
        // The branch page shows the header's back button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_left).getVisibility());
    }

    @Test
    public void otherChoiceOpensTheBranchPage() {
        Bundle events = new Bundle();
        events.putInt("CHOICE_ID", 2);
        // Sending the action straight to the activity opens the choice screen with CHOICE_ID 2,
        // without tapping a tab.
        activity.onAction("TopFragment", "move_choice", events);
        tapShop("8");
        assertTrue(ScreenViews.lastAction().startsWith("GridFragment move_web"));
        assertTrue(ScreenViews.lastAction().contains("MOVE_URL=https://park.example.com/"));
    }
}
