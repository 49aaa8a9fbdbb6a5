/*
 * Drives the barcode scanner end to end under Robolectric against a local test server. The member
 * card entry's camera row opens BarcodeCameraFragment, and a decode is simulated by calling the
 * scanner view's private callback directly, read by reflection. The test then checks that a
 * repeated frame registers the card once, that exactly one screen is pushed, and that the number
 * survives a reset session and a fresh launch.
 */
package app.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.news.MemberCardNewFragment;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import jp.gartador.briocaffe.common.zxing.CustomDecoratedBarcodeView;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCameraFragmentTest {
    private PalletServer server;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        // Granted before launch so the scanner screen can start without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void scannedCardNumberIsRegisteredAndOpensTheMemberCard() {
        RootActivityImpl activity = AppTestSupport.launch();
        // the card entry's camera row opens the scanner
        List<View> taps = app.news.MemberCardNewFragmentTest.clickables(app.news.MemberCardNewFragmentTest.openCardEntry(activity));
        // The camera row is the second-to-last clickable in the card entry's layout order; adding
        // or reordering rows there changes this index.
        taps.get(taps.size() - 2).performClick();
        // The callback field is set only once the scanner has begun decoding, so waiting for it
        // keeps the reflection below from reading null.
        AppTestSupport.waitFor(() -> content(activity) instanceof BarcodeCameraFragment
                && ReflectionHelpers.getField(((CustomDecoratedBarcodeView) activity.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView(), "callback") != null);

        // the decoder hands the card's text to the scanner view's callback
        CustomDecoratedBarcodeView scanner = activity.findViewById(R.id.zxing_barcode_scanner);
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        // Recorded so the check below can show that two results pushed one screen, not two.
        int pages = activity.getSupportFragmentManager().getBackStackEntryCount();
        // the card stays in view for a second frame: it is taken once
        callback.barcodeResult(new BarcodeResult(new Result("4901234567894", null, null, BarcodeFormat.EAN_13), null));
        callback.barcodeResult(new BarcodeResult(new Result("4901234567894", null, null, BarcodeFormat.EAN_13), null));
        AppTestSupport.waitFor(() -> content(activity) instanceof MemberCardNewFragment && !activity.loading
                && app.news.MemberFragmentTest.texts(activity.findViewById(R.id.member_card_frame)).contains("4901234567894"));
        // Exactly one extra entry: the second, identical result did not open a second card screen.
        assertEquals(pages + 1, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Dropping the session and launching again makes the app load member info anew, so the
        // number must have been stored, not only shown.
        RootActivityImpl.userSession.reset();
        AppTestSupport.launch();
        assertEquals("4901234567894", RootActivityImpl.memberInfo.getCardNumber());
    }

    private static Object content(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
