/*
 * Tests that tapping the member card's barcode opens a point dialog showing the same code. The
 * barcode image on the card is decoded with ZXing. After the tap, the dialog is searched for a
 * text equal to that code and a wide, short barcode image whose decoded value must match. The
 * server is started inside the test, and CouponScreens.reset tears it down afterwards.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class PointDialogFragmentTest {
    private PalletServer server;

    @After
    public void stopServer() {
        // Receives the server started inside the test; nothing is started in a @Before.
        CouponScreens.reset(server);
    }

    @Test
    public void memberCardsBarcodeTapShowsThePointCardWithTheCardsOwnCode() throws Exception {
        server = AppTestSupport.startServer();
        RootActivityImpl activity = CouponScreens.launchAsUser();
        // The first clickable on the opened member card is the barcode frame.
        View barcodeFrame = MemberCardNewFragmentTest.clickables(MemberCardNewFragmentTest.openCard(activity)).get(0);
        String cardCode = decode(ScreenViews.find(barcodeFrame, ImageView.class).get(0));
        // the prefix is the app data's point_number, then the member number
        assertEquals("811000001", cardCode);

        barcodeFrame.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The point dialog is shown under the fragment tag "Tag".
        PointDialogFragment card = (PointDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        View frame = card.getDialog().findViewById(jp.gartador.briocaffe.R.id.layout_dialog_frame);
        assertEquals(1, ScreenViews.find(frame, TextView.class).stream()
                .filter(text -> text.getText().toString().equals(cardCode)).count());
        String code = null;
        for (ImageView image : ScreenViews.find(frame, ImageView.class)) {
            Bitmap bitmap = image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
            // Keeps only barcode-shaped bitmaps: wider than twice their height and under 100 px
            // tall. For example, 300x80 qualifies but 200x200 does not. If several match, the last
            // one decoded wins.
            if (bitmap != null && bitmap.getWidth() > 2 * bitmap.getHeight() && bitmap.getHeight() < 100) {
                code = decode(image);
            }
        }
        assertEquals(cardCode, code);
        // The activity's dialogState reads 1 while the point dialog is up.
        assertEquals(1, activity.dialogState);
    }

    /**
     * Copies the bitmap's ARGB pixels into a luminance source, binarizes it with HybridBinarizer,
     * and lets MultiFormatReader try every supported format. It throws if no code is found, which
     * fails the test.
     */
    private static String decode(ImageView image) throws Exception {
        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)));
        return new MultiFormatReader().decode(binary).getText();
    }
}
