/*
 * Robolectric tests for the settings tab. They cover the user's name and gender, the one-time
 * birthday, the push switch, the transfer code, the profile image, the menu rows, and favourite
 * shops. start(...) passes replacement strings to the test server, opens the settings tab as the
 * seed user, and keeps the settings view in frame for the row and text lookups. restart() launches
 * the app again so userData is reloaded, which proves each change was saved on the server and not
 * only in memory.
 */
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
        // The settings view inside the content frame; every row and text lookup searches under it.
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
        // The member number of the seed user is shown as a plain text.
        assertNotNull(text("1000001"));
        EditText name = ScreenViews.find(frame, EditText.class).get(0);
        assertEquals("Hanako Sato", name.getText().toString());
        // Enter submits the name. The "&" and "+" in it must survive the round trip, which restart
        // checks exactly.
        name.setText("Hana & Sato+");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppTestSupport.waitFor(() -> !activity.loading);

        // the choice list of SettingsSpinner: picking the shown value again saves it again
        TextView gender = text("女性");
        // Clearing the log limits the count below to the two picks of this loop.
        org.robolectric.shadows.ShadowLog.clear();
        // Each pass opens the choice dialog from the gender text, checks its title and picks item
        // 0. The first pass changes the value, and the second picks the now shown value again, so
        // the update log line appears twice.
        for (int pick = 0; pick < 2; pick++) {
            gender.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.dialog_attribute_title), shadowOf(choices).getTitle().toString());
            shadowOf(choices.getListView()).performItemClick(0);
            AppTestSupport.waitFor(() -> !activity.loading);
        }
        assertEquals("男性", gender.getText().toString());
        assertEquals(2, org.robolectric.shadows.ShadowLog.getLogsForTag("RootActivityImpl").stream()
                .filter(log -> log.msg.equals("SettingFragment update_gender Bundle[{GENDER=男性}]")).count());

        restart();
        assertEquals("Hana & Sato+", RootActivityImpl.userData.getName());
        assertEquals("男性", RootActivityImpl.userData.getGender());
    }

    @Test
    public void birthdayIsSetOnceThroughTheDialogThenLocked() throws Exception {
        // With these replacements, the user starts with the birthday field enabled.
        start("birthday=\"1990/04/01\"", "birthday=\"\"");
        SettingFragment screen = (SettingFragment) content();
        assertTrue(screen.birthdayText.isEnabled());
        screen.birthdayText.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BirthdayPickerFragment picker = (BirthdayPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        ((DatePicker) picker.getDialog().findViewById(R.id.date_picker)).updateDate(1992, 6, 9);
        for (android.widget.Button button : ScreenViews.find(picker.getDialog().findViewById(R.id.layout_dialog_frame), android.widget.Button.class)) {
            if (button.getText().toString().equals("OK")) {
                button.performClick();
            }
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AppTestSupport.waitFor(() -> !activity.loading);
        assertEquals("1992/07/09", screen.birthdayText.getText().toString());
        assertFalse(screen.birthdayText.isEnabled());

        // After a restart, the birthday is still stored, and a freshly opened settings screen
        // shows the field locked.
        restart();
        assertEquals("1992/07/09", RootActivityImpl.userData.getBirthday());
        assertFalse(((SettingFragment) content(openSettings())).birthdayText.isEnabled());
    }

    @Test
    public void pushSwitchAndTransferCodeAreKeptPerUser() throws Exception {
        start();
        // The push switch is a SeekBar that starts at its max. setProgress alone does not call
        // onStopTrackingTouch, so the listener is called directly to make the screen send the
        // change.
        SeekBar push = ScreenViews.find(row(activity.getString(R.string.setting_notif_placeholder)), SeekBar.class).get(0);
        assertEquals(push.getMax(), push.getProgress());
        push.setProgress(0);
        shadowOf(push).getOnSeekBarChangeListener().onStopTrackingTouch(push);
        AppTestSupport.waitFor(() -> !activity.loading);

        // The transfer code dialog opens with the current code. Submitting a code the server
        // reports as taken closes it and shows the taken message in a new dialog.
        row(activity.getString(R.string.setting_transcode_change_tag)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = ScreenViews.find(dialog.getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("A12345", code.getText().toString());
        code.setText("B67890");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        assertEquals(activity.getString(R.string.setting_transcode_taken),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // A second try with a free code is accepted; the wait ends once userData holds it.
        row(activity.getString(R.string.setting_transcode_change_tag)).performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ScreenViews.find(again.getWindow().getDecorView(), EditText.class).get(0).setText("MYCODE");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor(() -> "MYCODE".equals(RootActivityImpl.userData.getTransferCode()));
        // The transfer code row opens MemberFragment with MEMBER_ID 0.
        row(activity.getString(R.string.setting_transcode_tag)).performClick();
        AppTestSupport.settle();
        assertEquals(0, ((MemberFragment) content()).getArguments().getInt("MEMBER_ID"));

        // After a restart, push off is read back as news publish false, and the new transfer code
        // is kept.
        restart();
        assertFalse(RootActivityImpl.userData.isNewsPublish());
        assertEquals("MYCODE", RootActivityImpl.userData.getTransferCode());
    }

    @Test
    public void pickedProfileImageIsShownUploadedAndLoadedAgain() throws Exception {
        start();
        // Clicking the icon's parent frame starts an ACTION_PICK for a result. A 40x40 PNG is
        // registered under a content URI and returned as the picked image.
        ViewGroup iconFrame = (ViewGroup) ((SettingFragment) content()).profileView.getParent();
        iconFrame.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(uri));
        // The picked image shows at once; the upload is done when the user gets a profile image id
        // above 0 and loading ends.
        assertNotNull(((SettingFragment) content()).profileView.getDrawable());
        AppTestSupport.waitFor(() -> RootActivityImpl.userData.getProfileImageId() > 0 && !activity.loading);

        // After a restart, the id is kept, and a newly opened settings screen loads the image back
        // as a BitmapDrawable.
        restart();
        assertTrue(RootActivityImpl.userData.getProfileImageId() > 0);
        SettingFragment again = (SettingFragment) content(openSettings());
        AppTestSupport.waitFor(() -> again.profileView.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void menuRowsOpenTheirScreens() throws Exception {
        start();
        // FAQ and how-to: SettingTableFragmentTest
        row("アプリガイド").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof GuideFragment);
        // Back and idle return to the settings list before the next row is looked up, since row()
        // searches frame.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        row(activity.getString(R.string.setting_rule)).performClick();
        AppTestSupport.settle();
        // The rule and privacy rows open a screen in the content frame that takes its page through
        // the MOVE_URL argument.
        assertEquals("https://www.example.com/rule", content().getArguments().getString("MOVE_URL"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        row(activity.getString(R.string.setting_privacy)).performClick();
        AppTestSupport.settle();
        assertEquals("https://www.example.com/privacy", content().getArguments().getString("MOVE_URL"));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        row(activity.getString(R.string.setting_contact)).performClick();
        // The contact row starts an outside activity with a mailto address; the license row shows
        // the license text in an AlertDialog.
        assertEquals("mailto:info@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        row("License").performClick();
        assertEquals(activity.getString(R.string.setting_license_text),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void favouriteSwitchesChangeTheFavouritesOnTheServer() throws Exception {
        start("<users_property_on>1</users_property_on>", "<users_property_on>1</users_property_on><favorite_shop_flag>1</favorite_shop_flag>");
        // This test's server data must make the settings show a FavoriteListView; get(0) fails
        // otherwise.
        app.ui.FavoriteListView favorites = ScreenViews.find(frame, app.ui.FavoriteListView.class).get(0);
        assertFalse(RootActivityImpl.userData.getFavoriteIds().contains(2));
        // The shop's switch is the SeekBar next to its name. Moving it to max and ending the drag
        // adds favourite id 2 on the server.
        SeekBar park = ScreenViews.find((View) text(favorites, "Corner Café Park").getParent(), SeekBar.class).get(0);
        park.setProgress(park.getMax());
        shadowOf(park).getOnSeekBarChangeListener().onStopTrackingTouch(park);
        AppTestSupport.waitFor(() -> RootActivityImpl.userData.getFavoriteIds().contains(2));

        restart();
        assertTrue(RootActivityImpl.userData.getFavoriteIds().contains(2));
    }

    private Fragment content() {
        return content(activity);
    }

    private static Fragment content(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * A row is the parent of its title text. If no text matches, text() returns null and this
     * throws.
     */
    private View row(String title) {
        return (View) text(title).getParent();
    }

    private TextView text(String value) {
        return text(frame, value);
    }

    /**
     * Returns the first TextView under frame whose whole text equals value, in layout order, or
     * null if there is none.
     */
    private static TextView text(View frame, String value) {
        for (TextView view : ScreenViews.find(frame, TextView.class)) {
            if (view.getText().toString().equals(value)) {
                return view;
            }
        }
        return null;
    }
}
