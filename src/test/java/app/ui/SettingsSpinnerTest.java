package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.BitmapUtils;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsSpinnerTest {
    private PalletServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tapOpensTitledListAndEveryPickReachesTheListenerEvenUnchanged() throws Exception {
        server = AppTestSupport.startServer();
        RootActivityImpl activity = AppTestSupport.launch();
        SettingsSpinner spinner = BitmapUtils.createSpinner(activity, new ArrayList<>(Arrays.asList("Male", "Female")));
        spinner.set_title("Gender");
        List<Integer> picked = new ArrayList<>();
        spinner.setOnItemSelectedEvenIfUnchangedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(android.widget.AdapterView<?> p, android.view.View v, int pos, long id) {
                picked.add(pos);
            }

            public void onNothingSelected(android.widget.AdapterView<?> p) {
            }
        });
        for (int pick : new int[] {1, 1}) {
            spinner.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Gender", shadowOf(dialog).getTitle().toString());
            assertEquals(2, dialog.getListView().getCount());
            shadowOf(dialog.getListView()).performItemClick(pick);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(1, 1), picked);
        assertEquals("Female", spinner.getSelectedItem());
    }
}
