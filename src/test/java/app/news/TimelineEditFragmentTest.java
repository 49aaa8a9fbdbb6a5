package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.config.TimelineResponse;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class TimelineEditFragmentTest {
    private static final int DAY = 3;
    private PalletServer server;
    private RootActivityImpl activity;
    private HistoryFragment history;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer(HistoryScreens.seedThisMonth());
        activity = AppTestSupport.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        history = HistoryScreens.openHistory(activity);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postWithPhotoIsSavedShownAndRemoved() {
        TimelineEditFragment editor = openEditor();
        assertEquals(-1, editor.timelineId);
        // an empty comment is not saved: the editor stays, ready again
        activity.findViewById(R.id.header_right).performClick();
        AppTestSupport.waitFor(() -> true);
        assertFalse(editor.busy);
        assertTrue(HistoryScreens.content(activity) == editor);
        editor.contentInput.setText("Pour-over day");

        // the first tap explains the photo access; agreeing opens the system's picker
        editor.slot2View.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/42");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(photo, () -> {
            try {
                return new FileInputStream("stubs/images/top3.png");
            } catch (FileNotFoundException e) {
                throw new AssertionError(e);
            }
        });
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, editor.getPickedUri());

        activity.findViewById(R.id.header_right).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) == history);
        assertTrue(HistoryScreens.markerShown(history, "timeline", DAY));
        TimelineResponse.TimelineEntry saved = RootActivityImpl.timelineData.getEntries().get(1);
        assertEquals("Pour-over day", saved.getText());
        assertTrue(saved.getImageId1() >= 1000);

        editor = openEditor();
        assertEquals(saved.getId(), editor.timelineId);
        assertEquals("Pour-over day", editor.contentInput.getText().toString());
        // the uploaded photo comes back from the server by its id
        ImageView slot = editor.slot2View;
        AppTestSupport.waitFor(() -> slot.getDrawable() != null && ((BitmapDrawable) slot.getDrawable()).getBitmap() != null);
        HistoryScreens.find(editor.rootLayout, ImageButton.class).get(0).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) == history);
        assertFalse(HistoryScreens.markerShown(history, "timeline", DAY));
        assertEquals(3, RootActivityImpl.timelineData.getEntries().size());
    }

    /** The header's right button on the calendar writes in the selected day's timeline. */
    private TimelineEditFragment openEditor() {
        HistoryScreens.tapDay(activity, history, DAY);
        activity.findViewById(R.id.header_right).performClick();
        AppTestSupport.waitFor(() -> HistoryScreens.content(activity) instanceof TimelineEditFragment);
        return (TimelineEditFragment) HistoryScreens.content(activity);
    }
}
