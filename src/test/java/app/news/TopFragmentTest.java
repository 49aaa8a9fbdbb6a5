/*
 * Tests the top screen: the image pager with its dots and timed slide, and the buttons that log
 * actions read through ScreenViews.actions. Setup waits for the pager to become visible, keeps the
 * top frame and clears the log. Button taps go through tap, which runs 500 ms of looper time after
 * the click. lastAction reads entries counted from the end of the action list.
 */
package app.news;

import static app.news.ScreenViews.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.util.PageControlView;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;
    private ViewGroup topFrame;

    @Before
    public void start() throws Exception {
        // JUnit creates a new instance for each test, so the server is started once per test.
        // buttonsSendTheirActions calls start again to get back to the top screen, and this check
        // reuses the running server instead of starting a second one.
        if (server == null) {
            server = AppTestSupport.startServer();
        }
        activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.viewPager).getVisibility() == View.VISIBLE);
        topFrame = activity.findViewById(R.id.top_frame);
        ShadowLog.clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pagerShowsServerImagesInSortOrderWithDotsAndAutoSlide() {
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // three images, and the first once more as the loop page
        assertEquals(4, pager.getAdapter().getCount());
        // Pages are tagged with image ids as strings, and "11" is the first image.
        ImageView first = (ImageView) pager.findViewWithTag("11");
        AppTestSupport.waitFor(() -> first.getDrawable() != null);
        assertNotNull(pager.findViewWithTag("12"));

        PageControlView dots = find(topFrame, PageControlView.class).get(0);
        assertEquals(3, dots.getChildCount());
        // Tapping the third dot moves the pager to item 2.
        dots.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());

        pager.setCurrentItem(0, false);
        // Starting from item 0 with no animation, 6 seconds of looper time advance the auto slide
        // by one page, to item 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertEquals(1, pager.getCurrentItem());

        first.performClick();
        // One tap on an image logs two actions: move_top_image with the image id, then move_web
        // with a URL. The id entry is therefore one back from the end.
        assertEquals("CustomPagerAdapter move_top_image 11", lastAction(1));
        assertTrue(lastAction(0).startsWith("CustomPagerAdapter move_web Bundle[{MOVE_URL=https://www.example.com/"));
    }

    @Test
    public void buttonsSendTheirActions() throws Exception {
        // Each pair is a button title and the action logged after "TopFragment "; every button
        // except Web sends -1.
        String[][] expected = {{"Stamp", "move_stamp -1"}, {"History", "move_history -1"},
                {"News", "move_news -1"}, {"Shop", "move_introduce -1"}, {"Web", "move_web Bundle[{MOVE_URL=https://www.example.com/}]"}};
        for (String[] button : expected) {
            tap(button[0]);
            assertEquals("TopFragment " + button[1], lastAction(0));
            AppTestSupport.waitFor(() -> !activity.loading);
            AppTestSupport.settle();
            start(); // a new start for the next button, as the screen has left the top

        }
    }

    @Test
    public void webButtonFollowsTheAppDataFlags() throws Exception {
        // With the reserve flag set, the Web button logs CALL_RESERVE and starts a dial intent for
        // the reserve number. Once the payment flag and URL are parsed, the same button opens the
        // payment URL instead.
        RootActivityImpl.shopData.parse("<root><reserve>1</reserve><reserve_tel>0312345678</reserve_tel></root>");
        tap("Web");
        assertEquals("TopFragment CALL_RESERVE", lastAction(0));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());


        RootActivityImpl.shopData.parse("<root><payment_on>1</payment_on><payment_url>https://pay.example.com/</payment_url></root>");
        tap("Web");
        assertEquals("TopFragment move_web Bundle[{MOVE_URL=https://pay.example.com/}]", lastAction(0));
    }

    private void tap(String title) {
        for (Button button : find(topFrame, Button.class)) {
            if (button.getText().toString().equals(title)) {
                button.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return;
            }
        }
        // A title that matches no button fails the test at once instead of tapping nothing.
        throw new AssertionError("no button " + title);
    }

    /**
     * fromEnd 0 is the last action and 1 the one before it; with five actions, fromEnd 1 reads
     * index 3.
     */
    private static String lastAction(int fromEnd) {
        List<String> actions = ScreenViews.actions();
        return actions.get(actions.size() - 1 - fromEnd);
    }
}
