/*
 * Exercises the QR stamp reader. Each test starts the local test server, opens the stamp card from
 * the top screen's Stamp button and feeds text to the reader's private callback as the camera's
 * decoder would. Results are checked through the static RootActivityImpl.stampData and the alert
 * dialogs Robolectric records. The helpers depend on order: openStampCard sets server and
 * activity, which scan, content, assertError and the @After hook all use.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.news.StampFragment;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import jp.gartador.briocaffe.common.zxing.CustomDecoratedBarcodeView;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class QrCodeCameraFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    /** The stamp card from the top screen's stamp button, on the server's data with the replacements. */
    private void openStampCard(String... replacements) throws Exception {
        // The replacements go to startServer, which builds the responses the app fetches.
        server = AppTestSupport.startServer(replacements);
        activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.footerBar != null);
        // Every button under the top screen labelled Stamp is clicked.
        for (Button button : findAll(activity.findViewById(R.id.top_frame), Button.class)) {
            if (button.getText().toString().equals("Stamp")) {
                button.performClick();
            }
        }
        AppTestSupport.waitFor(() -> content() instanceof StampFragment && activity.findViewById(R.id.stamp_frame) != null
                && !activity.loading);
    }

    @After
    public void stopServer() {
        server.stop();
        // customerId is static, so clearing it keeps the next test from starting with this test's
        // customer.
        RootActivityImpl.userSession.customerId = null;
    }

    private Object content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the reader from the card's QR button and hands it the text, as the camera's decoder does. */
    private void scan(String text) {
        // Clicks every ImageButton under the card frame; the reader opens from the QR button among
        // them.
        for (android.view.View button : findAll(activity.findViewById(R.id.stamp_frame), android.widget.ImageButton.class)) {
            button.performClick();
        }
        // Waits for both the reader screen and the scanner's callback field, since the callback is
        // read by reflection right after.
        AppTestSupport.waitFor(() -> content() instanceof QrCodeCameraFragment && activity.findViewById(R.id.zxing_barcode_scanner) != null
                && ReflectionHelpers.getField(((CustomDecoratedBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView(), "callback") != null);
        CustomDecoratedBarcodeView scanner = activity.findViewById(R.id.zxing_barcode_scanner);
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        // Only the text and format matter here; the raw bytes and result points are null.
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }

    @Test
    public void scannedCodeOfTheShopAddsItsStampOnce() throws Exception {
        openStampCard();
        // After this scan the card holds four stamps, the new one at zero-based index 3.
        scan("1.46");
        AppTestSupport.waitFor(() -> content() instanceof StampFragment && RootActivityImpl.stampData.getStampTotal() == 4);
        assertEquals("qr,46", RootActivityImpl.stampData.getStampKey(3));

        // a one-time code counts once
        scan("1,46");
        // Though written with a comma, the code is expected to be refused as already used, and the
        // total stays at four.
        assertError(R.string.dialog_qrcode_used);
        assertEquals(4, RootActivityImpl.stampData.getStampTotal());
    }

    @Test
    public void unknownExpiredAndForeignCodesShowTheirError() throws Exception {
        openStampCard();
        scan("1.99");
        assertError(R.string.dialog_qrcode_not_exist);
        scan("1.47");
        assertError(R.string.dialog_qrcode_expired);
        // The last dialog is only read and not closed, since the test ends here.
        scan("2.45");
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.dialog_qrcode_exist_error),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void twoCodesWithinSecondsOnAnEmptyCardShowAsTwoStamps() throws Exception {
        // Read as pairs, these wrap the server's stamp list in an XML comment, so the card starts
        // with no stamps.
        openStampCard("<stamps>", "<stamps><!--", "</stamps>", "--></stamps>");
        scan("1.45");
        AppTestSupport.waitFor(() -> content() instanceof StampFragment && RootActivityImpl.stampData.getStampTotal() == 1);
        scan("1.45");
        // Two waits: first the card screen settling, then the total reaching two; a total stuck at
        // one would mean the repeat scan was dropped.
        AppTestSupport.waitFor(() -> content() instanceof StampFragment && !activity.loading);
        AppTestSupport.waitFor(() -> RootActivityImpl.stampData.getStampTotal() == 2);
        // Index 1 is the second stamp, keyed the same as the first.
        assertEquals("qr,45", RootActivityImpl.stampData.getStampKey(1));
    }

    /** The error shows over the reader; closing it goes back to the card. */
    private void assertError(int message) {
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(message), shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal and the screen change queued by the click.
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor(() -> content() instanceof StampFragment);
    }

    /**
     * Depth-first in child order; a view that matches is returned without searching its children,
     * so matches nested inside a matching ViewGroup are not collected.
     */
    private static <T> java.util.List<T> findAll(android.view.View view, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((android.view.ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
