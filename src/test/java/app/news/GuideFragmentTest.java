/*
 * Drives the app guide as a user reaches it from the settings screen, against a local PalletServer
 * that is started before the test and stopped after it. The test waits until the guide frame holds
 * three children. It then reads the pager, the page dots (child 1) and the button (child 2) by
 * position, so the order of the frame's children matters. The button is selected on pages 0 and 1
 * and cleared on page 3, and its click must lead back to the settings fragment.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.PageControlView;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class GuideFragmentTest {
    private PalletServer server;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void guideFromSettingsShowsFourPagesStartOnTheLastAndGoesBack() {
        RootActivityImpl activity = SettingFragmentTest.openSettings();
        ScreenViews.tap(ScreenViews.text(activity, "アプリガイド"));
        // The frame only counts as built once all three children exist, because the casts of
        // getChildAt(1) and getChildAt(2) below need both views in place.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.guide_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.guide_frame)).getChildCount() == 3);
        ViewGroup frame = activity.findViewById(R.id.guide_frame);
        ViewPager pager = activity.findViewById(R.id.viewPager);
        PageControlView dots = (PageControlView) frame.getChildAt(1);
        ImageButton button = (ImageButton) frame.getChildAt(2);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        assertTrue(button.isSelected());

        // swiping to the last page shows Start
        pager.setCurrentItem(3);
        // Idles the main looper so queued UI work runs before the button's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(button.isSelected());
        pager.setCurrentItem(1);
        assertTrue(button.isSelected());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click must leave the settings screen, which opened the guide, as the content
        // fragment.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SettingFragment);
    }
}
