/*
 * Starts RootActivityImpl through AppTestSupport in several server states and checks the screens
 * and state it ends in. The states are a normal start, a recreation after the card entry was
 * opened, a maintenance flag in the server data, no server at all, and a launch message behind an
 * overlay. Only tests that start a server set the field, and the @After method stops it when
 * present.
 */
package jp.gartador.briocaffe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.news.FooterFragment;
import app.news.MemberCardNewFragmentTest;
import app.pallet.image.ImageLoader;
import app.news.TopFragment;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {
    private PalletServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startShowsTopScreenAndTabBar() throws Exception {
        server = AppTestSupport.startServer();
        RootActivityImpl activity = AppTestSupport.launch();
        // The ViewPager may be attached after the start-up requests, so the test waits for it to
        // exist and become visible.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.viewPager) != null
                && activity.findViewById(R.id.viewPager).getVisibility() == View.VISIBLE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.footer_frame) instanceof FooterFragment);
        assertEquals("Corner Café", RootActivityImpl.shopData.getAppName());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertNotNull(pager.getAdapter());
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void recreatedAppStartsAgainAtTheTop() throws Exception {
        server = AppTestSupport.startServer();
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class);
        // openCardEntry, from another test class, opens the card entry on the launched activity;
        // recreate then destroys and rebuilds the activity with its saved state.
        MemberCardNewFragmentTest.openCardEntry(AppTestSupport.launch(controller));
        // as after the system ended the app in the background, with the card entry open
        controller.recreate();
        AppTestSupport.waitFor(() -> controller.get().findViewById(R.id.viewPager) != null);
        // Even with saved state for the card entry, the rebuilt app shows TopFragment in the
        // content frame.
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);
    }

    @Test
    public void maintenanceShowsTheServersText() throws Exception {
        // String.replace changes every flag="0" in the data to flag="1", which puts the server
        // into maintenance.
        server = AppTestSupport.startServer("flag=\"0\"", "flag=\"1\"");
        RootActivityImpl activity = AppTestSupport.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app is being updated. Please come back later.", shadowOf(dialog).getMessage().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        String[] reported = new String[1];
        ImageLoader loader = new ImageLoader(activity);
        loader.setListener((bitmap, key) -> reported[0] = key);
        // An image request during maintenance reaches the listener with the key "maintenance"
        // instead of the image's key 11.
        loader.load(activity, "id=11", "11");
        assertEquals("maintenance", reported[0]);
    }

    @Test
    public void unreachableServerGivesAnEmptyTopScreen() {
        // No server is started here, so the start-up requests fail; the app must still show a
        // pager with no pages and the footer.
        RootActivityImpl activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.viewPager) != null
                && activity.findViewById(R.id.viewPager).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.footer_frame) instanceof FooterFragment);
    }

    @Test
    public void overlayTapRemovesItsImagesAndShowsTheLaunchMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class)
                .putExtra("message", "Double stamps today");
        RootActivityImpl activity = AppTestSupport.launch(Robolectric.buildActivity(RootActivityImpl.class, intent));
        ViewGroup root = activity.findViewById(R.id.root_layout);
        // The overlay is the last child of the root layout; tapping it removes two children, and
        // idle() lets the removal and the message dialog run.
        int withOverlay = root.getChildCount();
        root.getChildAt(withOverlay - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(withOverlay - 2, root.getChildCount());
        assertEquals("Double stamps today", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
