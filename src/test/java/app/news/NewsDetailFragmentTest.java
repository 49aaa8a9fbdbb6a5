/*
 * Robolectric tests for the news detail screen, run against a local test server. Each test opens
 * the first row of the news list through NewsFragment2Test's helpers, so it starts on the detail
 * of the newest item, News 10. The tests check the detail texts, that the item is marked read and
 * the badge count drops, that tapping toggles the images full screen, and that a link opens the
 * in-app browser. The customer id lives in a static session, so it is set before opening the news
 * and cleared after each test.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.ControllableViewPager;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class NewsDetailFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
        // The news screens need a customer id; userSession is static, so stop() clears it again.
        RootActivityImpl.userSession.customerId = "1";
        NewsFragment2Test.openNews(activity);
        NewsFragment2Test.rows(activity).get(0).performClick();
        // The row click commits a fragment transaction on the main looper; idling runs it so
        // news_detail_frame exists before any test looks it up.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        server.stop();
        RootActivityImpl.userSession.customerId = null;
    }

    @Test
    public void openedNewsShowsItsArticleAndIsMarkedRead() {
        // The texts come back in layout order: title, date, body, then the link text.
        List<String> texts = NewsFragment2Test.texts(activity.findViewById(R.id.news_detail_frame));
        assertEquals("News 10", texts.get(0));
        assertEquals("2026/12/10", texts.get(1));
        assertEquals("We now open at 7 am. Details: https://www.example.com/hours", texts.get(2));
        // The link text puts its label and its URL on separate lines, so the link starts a line,
        // as tapLink needs.
        assertEquals("Opening hours\nhttps://www.example.com/hours", texts.get(3));
        // Opening item 10 takes it off the unread list: the seed has 10 unread items, so 9 remain
        // and the header badge shows "9".
        assertFalse(RootActivityImpl.userData.isUnreadNews(10));
        TextView badge = activity.findViewById(R.id.header_badge);
        assertEquals("9", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());

        // Back returns to the list. The row is checked only once loading ends, because the list
        // may be rebuilt.
        activity.onBackPressed();
        AppTestSupport.waitFor(() -> !activity.loading);
        assertFalse(NewsFragment2Test.isUnread(NewsFragment2Test.rows(activity).get(0)));
        // A second back leaves the news. Reopening reloads the list, and item 10 still counts as
        // read with 9 unread, so a refetch does not undo the read mark.
        activity.onBackPressed();
        NewsFragment2Test.openNews(activity);
        assertEquals(9, RootActivityImpl.userData.unreadNewsList.size());
        assertFalse(RootActivityImpl.userData.isUnreadNews(10));
    }

    @Test
    public void tapShowsTheImagesFullScreenAndDoubleTapBringsThemBack() {
        // The images load asynchronously. The test waits until the pager's first ImageView has a
        // drawable, so the tap does not land on an empty pager.
        ControllableViewPager pager = ScreenViews.find(activity.findViewById(R.id.news_detail_frame), ControllableViewPager.class).get(0);
        AppTestSupport.waitFor(() -> !ScreenViews.find(pager, ImageView.class).isEmpty()
                && ScreenViews.find(pager, ImageView.class).get(0).getDrawable() != null);
        View imageFrame = activity.findViewById(R.id.news_image_frame);
        // A single tap, then 500 ms of idle, shows the full-screen frame and moves the pager into
        // it as its child.
        tap(pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, imageFrame.getVisibility());
        assertSame(imageFrame, pager.getParent());

        // Two taps with only 100 ms of idle each act as a double tap. The frame is hidden and the
        // pager is moved back out of it.
        tap(pager);
        tap(pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, imageFrame.getVisibility());
        assertNotEquals(imageFrame, pager.getParent());
    }

    @Test
    public void linkOpensTheInAppBrowser() {
        List<TextView> texts = ScreenViews.find(activity.findViewById(R.id.news_detail_frame), TextView.class);
        // Index 3 is the link text, the fourth TextView in the order checked by the first test.
        tapLink(texts.get(3));
        shadowOf(Looper.getMainLooper()).idle();
        // The link opens a WebFragment in the content frame, and the URL is passed in its MOVE_URL
        // argument.
        WebFragment web = (WebFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("https://www.example.com/hours", web.getArguments().getString("MOVE_URL"));
    }

    /** Touches the text's first link as a finger would; the link must start its line (text widths are zero in the tests). */
    static void tapLink(TextView text) {
        // Takes the offset of the first URLSpan. If the text has no URLSpan, indexing the empty
        // array throws.
        int start = ((Spanned) text.getText()).getSpanStart(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)[0]);
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(start);
        float x = text.getTotalPaddingLeft() + layout.getPrimaryHorizontal(start);
        // Aims y at the vertical middle of that line, moved down by the top padding, so the touch
        // falls inside the line's band.
        float y = text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 20 ms apart, go straight to the text's onTouchEvent
        // rather than through dispatch.
        text.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        text.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Sends down and up at (10, 10), 20 ms apart, through dispatchTouchEvent, so the view's touch
     * handling sees a real tap. It then idles 100 ms to run any posted work; two calls in a row
     * still count as one double tap in the test above.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
