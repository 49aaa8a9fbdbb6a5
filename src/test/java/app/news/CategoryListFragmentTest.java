/*
 * Setup starts the server, launches, taps the menu tab and waits for the category list. The
 * showing helper idles the main looper for 100 ms, then waits until content_frame holds the
 * requested fragment type, the activity is not loading and, except for a WebFragment, some text is
 * on screen. Rows and texts are read through the NewsFragment2Test helpers. The first test covers
 * the categories, an item list and its paging. The second covers a phone row that dials, an item
 * without a detail that stays on the list, and an item detail whose link opens WebFragment inside
 * the app.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

/** The menu: the categories (CategoryListFragment), a category's items (NewsFragment), an item's detail (MenuDetailFragment). */
@RunWith(RobolectricTestRunner.class)
public class CategoryListFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
        // Clicking the menu tab is what puts CategoryListFragment into the content frame.
        activity.findViewById(R.id.menu_frame).performClick();
        showing(CategoryListFragment.class);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void menuTabListsCategoriesAndACategoryItsItemsWithPaging() {
        List<TableRow> rows = NewsFragment2Test.rows(activity);
        assertEquals(3, rows.size());
        assertEquals("Coffee", NewsFragment2Test.texts(rows.get(0)).get(0));
        assertEquals("Sweets", NewsFragment2Test.texts(rows.get(2)).get(0));
        // The menu tab in the footer is marked selected while its screen is shown.
        assertTrue(activity.findViewById(R.id.menu_frame).isSelected());

        rows.get(0).performClick();
        showing(NewsFragment.class);
        assertTrue(NewsFragment2Test.texts(activity.findViewById(R.id.content_frame)).contains("Coffee"));
        // The Coffee category fills the first page with 8 rows, and the next page holds 1 more
        // ("Coffee 9").
        assertEquals(8, NewsFragment2Test.rows(activity).size());
        assertEquals("Coffee 1", NewsFragment2Test.texts(NewsFragment2Test.rows(activity).get(0)).get(0));
        List<ImageButton> pageButtons = ScreenViews.find(activity.findViewById(R.id.content_frame), ImageButton.class);
        // The last ImageButton in the content area is the next-page button.
        pageButtons.get(pageButtons.size() - 1).performClick();
        assertEquals(1, NewsFragment2Test.rows(activity).size());
        assertEquals("Coffee 9", NewsFragment2Test.texts(NewsFragment2Test.rows(activity).get(0)).get(0));
    }

    @Test
    public void itemWithDetailOpensItAndItsPhoneRowDials() {
        NewsFragment2Test.rows(activity).get(0).performClick();
        showing(NewsFragment.class);
        TableRow blend = NewsFragment2Test.rows(activity).get(0);
        // The row's third TextView holds the number with a leading space, while the dial intent
        // carries it without the space as a tel: URI.
        TextView phone = ScreenViews.find(blend, TextView.class).get(2);
        assertEquals(" 0312345678", phone.getText().toString());
        ((View) phone.getParent()).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        // The second item has no detail: after the click and an idle, the content frame still
        // holds NewsFragment.
        NewsFragment2Test.rows(activity).get(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewsFragment);
        // The row saved earlier is still in the list, so clicking it opens MenuDetailFragment for
        // menu id 101.
        blend.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MenuDetailFragment detail = (MenuDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(101, detail.getArguments().getInt("MENU_ID"));
        List<String> texts = NewsFragment2Test.texts(activity.findViewById(R.id.news_detail_frame));
        assertEquals("Coffee 1", texts.get(0));
        assertTrue(texts.contains("Our house blend\n\nRoasted in the shop. See\nhttps://www.example.com/blend"));
        assertTrue(texts.contains("Large"));
        assertTrue(texts.contains("400"));
        // The photo is the second ImageView of the detail, and its drawable is set asynchronously.
        ImageView photo = ScreenViews.find(activity.findViewById(R.id.news_detail_frame), ImageView.class).get(1);
        AppTestSupport.waitFor(() -> photo.getDrawable() != null);

        // The description ends with the blend URL, so the text ending in "blend" is the one that
        // holds the link.
        for (TextView text : ScreenViews.find(activity.findViewById(R.id.news_detail_frame), TextView.class)) {
            if (text.getText().toString().endsWith("blend")) {
                NewsDetailFragmentTest.tapLink(text);
            }
        }
        showing(WebFragment.class);
        // No outside activity was started, so the link opened in the app's WebFragment.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Waits until the given fragment type is on screen and done loading. The short idle first lets
     * the fragment transaction posted by the click run.
     */
    private void showing(Class<?> screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppTestSupport.waitFor(() -> screen.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame))
                && !activity.loading && (screen == WebFragment.class || !NewsFragment2Test.texts(activity.findViewById(R.id.content_frame)).isEmpty()));
    }
}
