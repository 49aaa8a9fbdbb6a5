/*
 * Drives the settings menu in a Robolectric activity against a local PalletServer that is started
 * before each test and stopped after it. Each test taps a menu row by its visible title through
 * open. That helper runs the main looper, waits for the activity's loading flag to clear, and
 * reads the first child of the settings table frame as the list of rows. Rows are then picked by
 * integer tags and tapped, to check which other rows show or hide and which page opens.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

@RunWith(RobolectricTestRunner.class)
public class SettingTableFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = SettingFragmentTest.openSettings();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the settings menu row with the title and returns the rows of the list it opens. */
    private ViewGroup open(String title) {
        // Every TextView under the content frame whose text equals the title gets its parent view
        // clicked. A title that matches no text taps nothing, so the later row count checks fail.
        for (TextView text : ScreenViews.find(activity.findViewById(R.id.content_frame), TextView.class)) {
            if (text.getText().toString().equals(title)) {
                ((View) text.getParent()).performClick();
            }
        }
        // Running the pending main-looper tasks first lets the work posted by the click run before
        // the loading flag is polled.
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor(() -> !activity.loading);
        ViewGroup frame = activity.findViewById(R.id.setting_table_frame);
        return (ViewGroup) frame.getChildAt(0);
    }

    @Test
    public void faqQuestionOpensAndClosesItsAnswer() {
        ViewGroup rows = open("よくある質問");
        assertEquals(18, rows.getChildCount());
        // Tag 3 is a question row and tag 4 is its answer. The answer stays hidden until the
        // question is tapped, and a second tap hides it again.
        View question = rows.findViewWithTag(3);
        View answer = rows.findViewWithTag(4);
        assertEquals("クーポンの種類を教えて下さい。", ScreenViews.find(question, TextView.class).get(0).getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        question.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        question.performClick();
        assertEquals(View.GONE, answer.getVisibility());
    }

    @Test
    public void howtoHistoryOpensBothDetailRowsAndADetailOpensItsPage() {
        ViewGroup rows = open("アプリの使い方");
        assertEquals(17, rows.getChildCount());
        // Tapping the row tagged 7 shows the rows tagged 8 and 9. Opening 9's page pushes a
        // SettingTableFragment whose SETTING_ID is 1, which leaves two entries on the back stack.
        View history = rows.findViewWithTag(7);
        history.performClick();
        assertEquals(View.VISIBLE, rows.findViewWithTag(8).getVisibility());
        assertEquals(View.VISIBLE, rows.findViewWithTag(9).getVisibility());
        rows.findViewWithTag(9).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor(() -> !activity.loading);
        SettingTableFragment shown = (SettingTableFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(1, shown.getArguments().getInt("SETTING_ID"));
        assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
