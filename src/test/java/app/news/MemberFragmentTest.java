/*
 * Tests the member screens, which are steps of one fragment chosen by the MEMBER_ID argument. Step
 * 0 takes a transfer or invite code, step 1 shows the member card, step 2 takes an invite code
 * before the attribute form, and step 3 is the form with a card number on a wide screen. open()
 * reaches a step through the activity's onAction, naming the settings screen as the source, and
 * shown() waits for a new MemberFragment instance and lets the app settle. startButton takes the
 * last image button in the member frame, and pick selects an item from the list dialog that a row
 * opens. Results are checked in the user data, the install preferences, or the member info after a
 * session reset and relaunch.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class MemberFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void transferCodeTakesOverItsAccountAndAnUnknownCodeIsRefused() {
        // the settings' transfer row opens the code step
        activity.findViewById(R.id.footer_frame).findViewById(R.id.setting_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor(() -> !activity.loading);
        // The transfer row is found by its string resource text, and shown() returns once the
        // member fragment has replaced settings.
        MemberFragment member = shown(() -> ScreenViews.tap(ScreenViews.text(activity, activity.getString(R.string.setting_transcode_tag))));
        // An unknown code must raise the code error and leave the user id at 1.
        member.transferField.setText("ZZZZZZ");
        startButton().performClick();
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.member_code_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("1", RootActivityImpl.userData.getUserId());

        member = open(0);
        member.transferField.setText("B67890");
        startButton().performClick();
        // A known code switches the app to user 2, and the install preferences must also store the
        // new id.
        AppTestSupport.waitFor(() -> RootActivityImpl.userData.getUserId().equals("2"));
        assertEquals("Ken Ito", RootActivityImpl.userData.getName());
        assertEquals("2", AppTestSupport.installPrefs().getString("USER_ID", ""));
    }

    @Test
    public void transferCodeIsSentAsTyped() throws Exception {
        server.stop();
        // The restarted server is given the transfer code in two forms, the second containing '+'.
        // Reaching user 2 with the typed B6+890 shows the '+' arrives as typed, not turned into a
        // space as form encoding would.
        server = AppTestSupport.startServer("transfer_code=\"B67890\"", "transfer_code=\"B6+890\"");
        open(0).transferField.setText("B6+890");
        startButton().performClick();
        AppTestSupport.waitFor(() -> RootActivityImpl.userData.getUserId().equals("2"));
    }

    @Test
    public void inviteCodeThenAttributeFormReachTheServer() {
        final MemberFragment member = open(2);
        member.inviteField.setText("1000002");
        startButton().performClick();
        // The invite step is done when a different MemberFragment, the attribute form, has its
        // fourth attribute row and loading has ended.
        AppTestSupport.waitFor(() -> content() != member && content() instanceof MemberFragment
                && ((MemberFragment) content()).attributeText4 != null && !activity.loading);
        MemberFragment form = (MemberFragment) content();
        // pick indexes are positions in each row's list dialog. Index 3 of the second row gives
        // the text checked next, and the saved gender and age must match the picked texts.
        pick(form.attributeText1, 0);
        pick(form.attributeText2, 3);
        assertEquals("40代", form.attributeText2.getText().toString());
        startButton().performClick();
        AppTestSupport.waitFor(() -> !(content() instanceof MemberFragment) && !activity.loading);
        assertEquals("男性", RootActivityImpl.userData.getGender());
        assertEquals("40代", RootActivityImpl.userData.getAge());

        // the server kept the invitation: a second one is refused
        open(0).inviteField.setText("1000002");
        // The last dialog is kept so the wait can tell the new refusal apart from any earlier
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        startButton().performClick();
        AppTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertEquals(activity.getString(R.string.member_code_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletFormTakesTheCardNumberToTheServer() {
        MemberFragment form = open(3);
        form.cardNumberField.setText("555000111");
        pick(form.attributeText2, 1);
        startButton().performClick();
        AppTestSupport.waitFor(() -> !(content() instanceof MemberFragment) && !activity.loading);
        // The reset and relaunch reload member info, so both values are read as the app loads them
        // again.
        RootActivityImpl.userSession.reset();
        AppTestSupport.launch();
        assertEquals("555000111", RootActivityImpl.memberInfo.getCardNumber());
        assertEquals("20代", RootActivityImpl.memberInfo.getAge());
    }

    @Test
    public void memberCardShowsTheUserNumber() {
        open(1);
        assertTrue(texts(activity.findViewById(R.id.member_frame)).contains("0000001"));
    }

    /**
     * Opens a member step directly through the activity's action handler with move_member, naming
     * SettingFragment as the source.
     */
    private MemberFragment open(int step) {
        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", step);
        return shown(() -> activity.onAction("SettingFragment", "move_member", args));
    }

    /**
     * Runs the tap, then waits until the content fragment is a MemberFragment other than the one
     * before and loading has ended. The identity check stops the old fragment from passing when
     * one member step replaces another.
     */
    private MemberFragment shown(Runnable tap) {
        Object before = content();
        tap.run();
        AppTestSupport.waitFor(() -> content() != before && content() instanceof MemberFragment && !activity.loading);
        AppTestSupport.settle();
        return (MemberFragment) content();
    }

    private Object content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Scans the member frame's children from the last one down, so the start button is taken as
     * the frame's last ImageButton.
     */
    private ImageButton startButton() {
        ViewGroup frame = ((MemberFragment) content()).getView().findViewById(R.id.member_frame);
        for (int i = frame.getChildCount() - 1; ; i--) {
            if (frame.getChildAt(i) instanceof ImageButton) {
                return (ImageButton) frame.getChildAt(i);
            }
        }
    }

    /** Taps the row and picks the item of the list dialog it opens. */
    private static void pick(TextView row, int item) {
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the text of every TextView under the view, depth-first. A TextView's own children
     * are not visited, and Buttons and EditTexts count because they extend TextView.
     */
    public static java.util.List<String> texts(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
