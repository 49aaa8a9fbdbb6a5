package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;
    private ViewGroup frame;

    /** The app as the seed user, on the settings tab. */
    static RootActivityImpl openSettings() {
        RootActivityImpl activity = AppTestSupport.launch();
        ((ViewGroup) activity.findViewById(R.id.footer_frame)).findViewById(R.id.setting_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor(() -> !activity.loading);
        return activity;
    }

    private void start(String... replacements) throws Exception {
        server = AppTestSupport.startServer(replacements);
        activity = openSettings();
        frame = ((ViewGroup) activity.findViewById(R.id.content_frame)).findViewById(R.id.setting_frame);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The user as the server keeps it, read by a new start of the app. */
    private static void restart() {
        AppTestSupport.launch();
    }

    @Test
    public void showsTheUserAndSavesNameAndChoicesOnTheServer() throws Exception {
        start();
        assertNotNull(text("1000001"));
        EditText name = IntroduceFragmentTest.find(frame, EditText.class).get(0);
        assertEquals("Hanako Sato", name.getText().toString());
        name.setText("Hana Sato");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppTestSupport.waitFor(() -> !activity.loading);

        TextView gender = text("女性");
        gender.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        AppTestSupport.waitFor(() -> !activity.loading);
        assertEquals("男性", gender.getText().toString());

        restart();
        assertEquals("Hana Sato", RootActivityImpl.userData.getName());
        assertEquals("男性", RootActivityImpl.userData.getGender());
    }

    private TextView text(String value) {
        for (TextView view : IntroduceFragmentTest.find(frame, TextView.class)) {
            if (view.getText().toString().equals(value)) {
                return view;
            }
        }
        return null;
    }
}
