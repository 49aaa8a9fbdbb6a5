/*
 * Robolectric tests for the news list: paging, unread colouring, tab switching, opening the
 * detail, the read-all confirmation, and backing out before the list is built. The seed has ten
 * news items, all unread for customer 1, shown eight to a page. openNews, rows, texts and isUnread
 * are also used by NewsDetailFragmentTest to reach the list. Every lookup goes through
 * ScreenViews.find on the content frame, so the button and text indexes follow layout order.
 */
package app.news;

import static app.news.ScreenViews.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class NewsFragment2Test {
    /**
     * The background colour of an unread row; isUnread compares a row's background against it.
     */
    private static final int UNREAD = 0xFFF8BBD0;
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
        RootActivityImpl.userSession.customerId = "1";
    }

    @After
    public void stop() {
        server.stop();
        RootActivityImpl.userSession.customerId = null;
    }

    @Test
    public void newsListPagesMarksUnreadSwitchesTabsAndOpensTheDetail() {
        openNews(activity);
        List<TableRow> rows = rows(activity);
        // The first page holds 8 of the 10 items, newest first; the unread top row is painted in
        // UNREAD, and the status text shows the range 1 to 8 of 10.
        assertEquals(8, rows.size());
        assertEquals("News 10", texts(rows.get(0)).get(0));
        assertEquals("2026/12/10", texts(rows.get(0)).get(2));
        assertEquals(UNREAD, ((ColorDrawable) rows.get(0).getBackground()).getColor());
        assertEquals("1\uff5e8\uff08of 10\uff09", statusText(activity));

        // Button index 3 is "next". The second page holds the other 2 items, and the status shows
        // 9 to 10 of 10.
        buttons(activity).get(3).performClick();
        assertEquals(2, rows(activity).size());
        assertEquals("9\uff5e10\uff08of 10\uff09", statusText(activity));

        // Button index 1 is the second tab, which the seed fills with exactly two items: News 10
        // and News 3.
        buttons(activity).get(1).performClick();
        assertEquals("News 10", texts(rows(activity).get(0)).get(0));
        assertEquals("News 3", texts(rows(activity).get(1)).get(0));
        assertEquals(2, rows(activity).size());

        // The click commits the detail fragment; idling runs the transaction. The id, category and
        // date of the clicked item reach the detail through its arguments.
        rows(activity).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NewsDetailFragment detail = (NewsDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(3, detail.getArguments().getInt("NEWS_ID"));
        assertEquals(2, detail.getArguments().getInt("NEWS_CATEGORY"));
        assertEquals("2026/12/03", detail.getArguments().getString("NEWS_DATE"));
    }

    @Test
    public void readAllAsksThenClearsTheUnreadNewsOnTheServer() {
        openNews(activity);
        // Button index 4 is read-all.
        ImageButton readAll = buttons(activity).get(4);
        readAll.performClick();
        // "No" only shows the Cancelled toast; all 10 items stay unread.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_no).performClick();
        assertEquals("Cancelled", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_title_toast)).getText());
        assertEquals(10, RootActivityImpl.userData.unreadNewsList.size());

        // "Yes" clears the unread list, disables read-all and repaints the top row as read.
        readAll.performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.btn_dialog_yes).performClick();
        assertEquals("All news are marked as read.",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message_toast)).getText());
        assertFalse(readAll.isEnabled());
        assertTrue(RootActivityImpl.userData.unreadNewsList.isEmpty());
        assertFalse(isUnread(rows(activity).get(0)));

        // After leaving the news, 10 is put back into the local unread list. Reopening empties the
        // list again, so the unread set is reloaded from the server, where it was cleared.
        activity.onBackPressed();
        RootActivityImpl.userData.unreadNewsList.add(10);
        openNews(activity);
        assertTrue(RootActivityImpl.userData.unreadNewsList.isEmpty());
    }

    /** Taps the top screen's news button and waits for the list. */
    @Test
    public void leavingTheNewsBeforeItIsBuiltReturnsToTheTopScreen() {
        // Pops the back stack as soon as NewsFragment2 is the content, without waiting for its
        // rows. The top screen must come back rather than a half-built list.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.top_frame) != null);
        ScreenViews.tap(find(activity.findViewById(R.id.top_frame), Button.class).stream()
                .filter(button -> button.getText().toString().equals("News")).findFirst().get());
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment2);
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.settle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);
    }

    /**
     * Needs the top screen. Every button labelled "News" is clicked, then 500 ms of idle lets the
     * transition run. The wait ends only when the content is NewsFragment2, loading has finished
     * and at least one row exists.
     */
    static void openNews(RootActivityImpl activity) {
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.top_frame) != null);
        for (Button button : find(activity.findViewById(R.id.top_frame), Button.class)) {
            if (button.getText().toString().equals("News")) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment2
                && !activity.loading && !rows(activity).isEmpty());
    }

    /**
     * find does not search inside a match, so each TableRow is counted once, even if it holds
     * other rows.
     */
    static List<TableRow> rows(RootActivityImpl activity) {
        return find(activity.findViewById(R.id.content_frame), TableRow.class);
    }

    /** Tabs new and favourites, then back, next and read all. */
    private static List<ImageButton> buttons(RootActivityImpl activity) {
        return find(activity.findViewById(R.id.content_frame), ImageButton.class);
    }

    /**
     * Returns the first text in the content frame that holds the range separator, or null if there
     * is none.
     */
    private static String statusText(RootActivityImpl activity) {
        for (TextView text : find(activity.findViewById(R.id.content_frame), TextView.class)) {
            if (text.getText().toString().contains("\uff5e")) {
                return text.getText().toString();
            }
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : find(view, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The views of the type under view, in layout order. */
    /** An unread row is painted in the unread colour; read rows get the list's background images. */
    static boolean isUnread(View row) {
        // The class is checked first because read rows have other kinds of background. Comparing
        // the colour keeps a ColorDrawable of another colour from counting as unread.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == UNREAD;
    }
}
