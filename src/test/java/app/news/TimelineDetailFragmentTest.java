/*
 * Tests the timeline page of the history screen against a server seeded by
 * HistoryScreens.seedThisMonth. The test opens the history calendar, taps the history button at
 * index 3, and waits for a TimelineDetailFragment with loading finished. It then checks the grid
 * rows, the magnified photo dialog and the editor opened from a post. Finally it goes back to the
 * very HistoryFragment instance it started from.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class TimelineDetailFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer(HistoryScreens.seedThisMonth());
        activity = AppTestSupport.launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void timelineShowsTheUsersPostsWithPhotosAndOpensTheEditor() {
        HistoryFragment history = HistoryScreens.openHistory(activity);
        HistoryScreens.button(history, 3).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof TimelineDetailFragment && !activity.loading);
        GridView grid = activity.findViewById(R.id.gridView1);
        // The grid has three rows, the install entry and two posts, and the text at index 2 in
        // each row is its body text.
        AppTestSupport.waitFor(() -> grid.getChildCount() == 3);
        // the install entry first, then the posts newest first
        assertEquals(activity.getString(R.string.timeline_install_txt), texts(grid.getChildAt(0)).get(2));
        assertEquals("Lunch with friends.", texts(grid.getChildAt(1)).get(2));
        assertEquals("First flat white of the winter.", texts(grid.getChildAt(2)).get(2));

        View post = grid.getChildAt(2);
        // The photo is the ImageView at index 6 in the post row. Waiting for a bitmap-backed
        // drawable makes sure the image has loaded before it is tapped.
        ImageView photo = ScreenViews.find(post, ImageView.class).get(6);
        AppTestSupport.waitFor(() -> photo.getDrawable() != null && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        assertEquals(View.VISIBLE, photo.getVisibility());
        photo.performClick();
        // Tapping the photo shows a dialog whose content's first child is an ImageView holding the
        // very same drawable object, as assertSame checks.
        Dialog magnified = ShadowDialog.getLatestDialog();
        assertTrue(magnified.isShowing());
        ImageView big = (ImageView) ((ViewGroup) magnified.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(photo.getDrawable(), big.getDrawable());

        // Only visible ImageButtons in the post are tapped. This opens the editor for that post,
        // with TIMELINE_ID 2 and its entry already set.
        for (ImageButton button : ScreenViews.find(post, ImageButton.class)) {
            if (button.getVisibility() == View.VISIBLE) {
                button.performClick();
            }
        }
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof TimelineEditFragment);
        TimelineEditFragment editor = (TimelineEditFragment) HistoryScreens.content(activity);
        assertEquals(2, editor.getArguments().getInt("TIMELINE_ID"));
        assertNotNull(editor.timelineEntry);
        // back on the timeline, the header's back button returns to the calendar
        activity.getSupportFragmentManager().popBackStack();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof TimelineDetailFragment);
        // The header's left button on the timeline brings back the same HistoryFragment instance
        // that was opened at the start.
        activity.findViewById(R.id.header_left).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) == history);
    }

    /**
     * Collects the text of every TextView in the row, in the order ScreenViews.find returns them.
     */
    private static List<String> texts(View row) {
        List<String> texts = new java.util.ArrayList<>();
        for (TextView text : ScreenViews.find(row, TextView.class)) {
            texts.add(text.getText().toString());
        }
        return texts;
    }
}
