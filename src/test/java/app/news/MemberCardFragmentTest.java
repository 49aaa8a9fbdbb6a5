/*
 * Walks a user through registering a card number: from the member card's scan button to the entry
 * frame, then an empty submit that must show the card number error. Next, a typed number must
 * appear on the card as text and in an enlarged number dialog. Finally, a session reset and
 * relaunch checks that the number is still there after a fresh start.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class MemberCardFragmentTest {
    private PalletServer server;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void typedCardNumberIsRegisteredAndTheCardShowsIt() {
        RootActivityImpl activity = AppTestSupport.launch();
        ViewGroup frame = MemberCardNewFragmentTest.openCardEntry(activity);
        List<View> taps = MemberCardNewFragmentTest.clickables(frame);
        // The register control is taken as the last clickable view of the entry frame in
        // depth-first order.
        View register = taps.get(taps.size() - 1);

        // nothing typed: the error dialog
        register.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_cardnumber_error), shadowOf(alert).getMessage());

        MemberCardNewFragmentTest.find(frame, EditText.class).setText("98765432101234");
        register.performClick();
        // the card shows the number as its second barcode
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MemberCardNewFragment
                && !activity.loading && MemberFragmentTest.texts(activity.findViewById(R.id.member_card_frame)).contains("98765432101234"));
        // a tap on the card number's barcode shows it enlarged
        MemberCardNewFragmentTest.clickables(activity.findViewById(R.id.member_card_frame)).get(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The enlarged view is a MemberNumberDialog added under the tag "Tag". The main looper is
        // idled first so the fragment transaction has run, and the dialog's first text is the
        // number with the NO. prefix.
        MemberNumberDialog dialog = (MemberNumberDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        assertEquals("NO. 98765432101234", MemberFragmentTest.texts(dialog.getDialog().getWindow().getDecorView()).get(0));

        // Resetting the session and launching again reloads member info, so the number is read as
        // the app gets it after a restart.
        RootActivityImpl.userSession.reset();
        AppTestSupport.launch();
        assertEquals("98765432101234", RootActivityImpl.memberInfo.getCardNumber());
    }
}
