/*
 * Exercises the app's beacon path under Robolectric. Setup enables the shadow Bluetooth adapter,
 * grants the scan permission and routes the app's bind intent to an iBeaconService created here.
 * It then waits until the app has its notices. Tests take the single LeScanCallback from the
 * adapter and feed it records built by record. They follow the result to registered callbacks, to
 * a foreground pop-up, or through iBeaconIntentService, a notification and
 * iBeaconAlertDialogActivity back to the app. shownNoticeTitle reads the pop-up's text.
 */
package jp.gartador.briocaffe.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest {
    /**
     * The UUID the tests expect the app to hold a notice for; NOTICE_RECORD is an advertisement
     * carrying it.
     */
    static final String NOTICE_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    static final String NOTICE_RECORD = "0201061AFF4C000215E2C56DB5DFFB48D2B060D0F5A71096E000010002C5";
    private PalletServer server;
    private Application context;
    private BluetoothAdapter adapter;
    private IBinder binder;
    private ActivityController<RootActivityImpl> app;

    @Before
    public void start() throws Exception {
        // Switches the server data's ibeacon_flag from 0 to 1 for every test here.
        server = AppTestSupport.startServer("<ibeacon_flag>0<", "<ibeacon_flag>1<");
        context = RuntimeEnvironment.getApplication();
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        // The enabled adapter and the permission are set before the app is launched, so they
        // already hold when it starts.
        shadowOf(adapter).setEnabled(true);
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // the service the app binds with the interface action
        Intent bind = new Intent(context, iBeaconService.class).setAction(iBeaconServiceInterface.class.getName());
        // The binder from this one service instance is what the app receives on binding, so the
        // tests and the app reach the same service.
        binder = Robolectric.buildService(iBeaconService.class).create().get().onBind(bind);
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        app = Robolectric.buildActivity(RootActivityImpl.class);
        // the notices of an earlier test are gone, so the wait below lasts until this app has bound the scanner
        RootActivityImpl.beaconData.clear();
        AppTestSupport.launch(app);
        AppTestSupport.waitFor(() -> RootActivityImpl.beaconData.findNotice(NOTICE_UUID) != null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void scannerReadsEachAdvertisementForEveryRegisteredCallback() throws Exception {
        List<String> seen = new CopyOnWriteArrayList<>();
        // A second callback goes through the same binder the app holds; the copy-on-write list
        // lets the callback add while the test reads.
        iBeaconServiceInterface.Stub.asInterface(binder).registerCallback(new iBeaconServiceCallback.Stub() {
            @Override
            public void onBeaconDetected(String uuid, String major, String minor, int rssi, int txpower) {
                seen.add(uuid + " " + major + " " + minor + " " + rssi + " " + txpower);
            }
        });
        BluetoothAdapter.LeScanCallback scan = scanning();
        // This record yields no beacon block, yet the callback still fires with empty UUID, major
        // and minor, power 0 and the passed RSSI -80.
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -80, record("0201060303AAFE"));
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -70,
                record("0201061AFF4C00021500112233445566778899AABBCCDDEEFF00010002C5"));
        shadowOf(Looper.getMainLooper()).idle();
        // Every scanned record reaches the callback with its RSSI, and the second UUID has no
        // notice, so no beacon pop-up is added.
        assertEquals(Arrays.asList("   -80 0", "00112233-4455-6677-8899-AABBCCDDEEFF 1 2 -70 -59"), seen);
        assertNull(app.get().getSupportFragmentManager().findFragmentByTag("beacon"));
    }

    @Test
    public void noticeInTheForegroundShowsInThePopUpOnceAndIsReported() {
        BluetoothAdapter.LeScanCallback scan = scanning();
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -60, record(NOTICE_RECORD));
        // The same notice is scanned twice from one device, yet the pop-up shows and the server is
        // told only once.
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -58, record(NOTICE_RECORD));
        assertEquals("Free refill", shownNoticeTitle());
        // The server records a shown notice as a string of the form "1 <uuid> 1", and a single
        // entry shows the repeat scan was not reported.
        AppTestSupport.waitFor(() -> server.beaconNoticesShown.contains("1 " + NOTICE_UUID + " 1"));
        assertEquals(1, server.beaconNoticesShown.size());
    }

    @Test
    public void noticeInTheBackgroundGoesThroughTheNotificationAndTheDialogBackToTheApp() {
        // Clearing started services makes getNextStartedService return the one this scan starts,
        // and pausing puts the app in the background.
        shadowOf(context).clearStartedServices();
        app.pause();
        scanning().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:77"), -60, record(NOTICE_RECORD));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(iBeaconIntentService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself, so a service is built from the
        // started intent and onHandleIntent is called directly.
        Robolectric.buildService(iBeaconIntentService.class, started).create().get().onHandleIntent(started);
        // The notification is posted under the id R.string.app_name, and its text is the notice's
        // title.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
        assertEquals("Free refill", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        shadowOf(Looper.getMainLooper()).idle();
        Intent alert = shadowOf(context).getNextStartedActivity();
        // The activity started next is built from its intent and shows the notice in an
        // AlertDialog, whose positive button starts an activity carrying the UUID extra.
        ActivityController<iBeaconAlertDialogActivity> dialogs = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, alert).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Free refill", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(context).getNextStartedActivity();
        assertEquals(NOTICE_UUID, open.getStringExtra("UUID"));
        // a second notice reaching the open dialog carries the uuid the same way
        dialogs.newIntent(alert);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NOTICE_UUID, shadowOf(context).getNextStartedActivity().getStringExtra("UUID"));
        // Resuming the app and handing it the intent from the dialog brings the notice up in the
        // foreground pop-up.
        app.resume().newIntent(open);
        assertEquals("Free refill", shownNoticeTitle());
    }

    @Test
    public void appOpenedWithABeaconShowsItsNoticeOnceTheNoticesHaveCome() {
        // A fresh controller starts with the UUID extra, and the pop-up is expected only once the
        // server's notices have arrived.
        app = Robolectric.buildActivity(RootActivityImpl.class, new Intent().putExtra("UUID", NOTICE_UUID));
        AppTestSupport.launch(app);
        assertEquals("Free refill", shownNoticeTitle());
    }

    /**
     * Waits until the fragment tagged beacon exists and has created its dialog, then returns the
     * first text in the dialog's ad frame.
     */
    private String shownNoticeTitle() {
        FragmentManager fragments = app.get().getSupportFragmentManager();
        AppTestSupport.waitFor(() -> fragments.findFragmentByTag("beacon") != null
                && ((DialogFragment) fragments.findFragmentByTag("beacon")).getDialog() != null);
        Dialog dialog = ((DialogFragment) fragments.findFragmentByTag("beacon")).getDialog();
        return firstText(dialog.findViewById(R.id.ibeacon_ad_frame));
    }

    /**
     * Depth-first search for the first TextView's text, which also matches a Button since it
     * extends TextView; returns null when there is none.
     */
    private static String firstText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** Waits for the scanner's window and returns the callback the adapter scans with. */
    private BluetoothAdapter.LeScanCallback scanning() {
        AppTestSupport.waitFor(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        // Returns the one registered scan callback once the wait above has seen at least one.
        return shadowOf(adapter).getSingleLeScanCallback();
    }

    static byte[] record(String hex) {
        // The 01 prefix keeps leading 00 bytes and avoids a sign byte, and the copy drops it, so
        // each two hex digits become one byte.
        byte[] bytes = new BigInteger("01" + hex, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }
}
