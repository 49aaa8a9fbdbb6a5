/*
 * Drives the app's first-start sign-up under Robolectric against a local PalletServer, then checks
 * the state the app keeps in RootActivityImpl's static fields. Each test launches through
 * AppTestSupport and taps views directly. It pumps the main looper with idle() or
 * AppTestSupport.waitFor so that dialogs, fragment changes and server answers land before the
 * asserts. The helpers choose, clickButton and seekBars walk view trees to reach widgets the
 * fragment does not expose as fields. A server is started before and stopped after every test, on
 * data rewritten from the stubs each time.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.news.BirthdayPickerFragment;
import app.news.GuideFragment;
import app.news.TopFragment;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {
    private PalletServer server;

    /**
     * startServer takes (from, to) text pairs, so this single pair replaces one tag and inserts
     * the extra tags right after it.
     */
    @Before
    public void start() throws Exception {
        // The app data asks for checked fields and favourite shops, and gives the choices of the two custom fields.
        server = AppTestSupport.startServer("<users_property_require>0</users_property_require>",
                "<users_property_require>1</users_property_require><favorite_shop_flag>1</favorite_shop_flag>"
                + "<users_property_param1_values>Coffee,Tea</users_property_param1_values>"
                + "<users_property_param2_values>Weekly,Monthly</users_property_param2_values>");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registeredInstallReadsItsUserAndShowsTheTopScreen() {
        // launch() writes an installed state and user id 1 into the install preferences, so the
        // app skips registration and loads that user from the server.
        RootActivityImpl activity = AppTestSupport.launch();
        assertTrue(content(activity) instanceof TopFragment);
        assertEquals("1", RootActivityImpl.userData.getUserId());
        assertEquals(1000001, RootActivityImpl.memberData.getMemberId());
        assertEquals("Hanako Sato", RootActivityImpl.memberData.getName());
        assertEquals("silver", RootActivityImpl.memberValues.getMemberType());
    }

    @Test
    public void firstStartRegistersTheFormAndTheNextStartGoesToTheTop() {
        // launchFirstStart clears the install preferences first, so the app opens on the
        // registration screen instead of the top screen.
        RootActivityImpl activity = AppTestSupport.launchFirstStart();
        RegistrationFragment registration = (RegistrationFragment) content(activity);
        assertTrue(RootActivityImpl.registrationShowing);

        // page 1: name and birthday through the birthday dialog
        registration.nameBox.getEditBox().setText("Taro Yamada");
        registration.birthBox.performClick();
        idle();
        // The picker is added under the tag "Tag", and the idle() above lets that fragment
        // transaction run before the lookup.
        BirthdayPickerFragment picker = (BirthdayPickerFragment) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        picker.getDialog().findViewById(R.id.date_picker);
        ((android.widget.DatePicker) picker.getDialog().findViewById(R.id.date_picker)).updateDate(1992, 6, 9);
        // The OK button lies somewhere inside the dialog frame, so clickButton searches it
        // recursively; the next line then confirms the alert dialog that appears.
        clickButton((android.view.ViewGroup) picker.getDialog().findViewById(R.id.layout_dialog_frame), "OK");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // DatePicker months are zero-based, so updateDate(1992, 6, 9) comes back as 1992/07/09.
        assertEquals("1992/07/09", registration.birthBox.getSendDate());

        // page 2: a missing field gives the alert, and the button works again after it
        registration.userButton.performClick();
        idle();
        registration.attributeButton.performClick();
        idle();
        // Tapping attributeButton with no attributes chosen shows the member_attr_alert message
        // instead of sending, and the button must stay clickable so the user can retry.
        assertEquals(activity.getString(R.string.member_attr_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(registration.attributeButton.isClickable());

        choose(registration.genderBox, 1);
        choose(registration.ageBox, 2);
        // choose picks by index, so property2Box index 1 selects the second value of the
        // Weekly,Monthly list given to the server, which is why attr2 later reads Monthly.
        choose(registration.property1Box, 0);
        choose(registration.property2Box, 1);
        // the second shop's switch on
        android.widget.SeekBar shop2 = seekBars(registration.attributeLayout).get(1);
        // setProgress alone does not call onStopTrackingTouch, so the listener is read from the
        // SeekBar's private field by reflection and called as a finished drag would.
        shop2.setProgress(shop2.getMax());
        ((android.widget.SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(shop2, "mOnSeekBarChangeListener"))
                .onStopTrackingTouch(shop2);
        registration.attributeButton.performClick();
        // Sending goes over the network, so the test polls until the content frame holds the guide
        // screen rather than idling once.
        AppTestSupport.waitFor(() -> content(activity) instanceof GuideFragment);

        // the server keeps the user and answers with its id and member number
        assertEquals("3", RootActivityImpl.userData.getUserId());
        assertEquals(1000003, RootActivityImpl.userData.getMemberNumber());
        assertEquals("Taro Yamada", RootActivityImpl.userData.getName());
        assertEquals("1992/07/09", RootActivityImpl.userData.getBirthday());
        assertEquals("30代", RootActivityImpl.userData.getAge());
        assertEquals("Monthly", RootActivityImpl.userData.getAttr2());
        // After sign-up the install preferences hold INSTALL_END, the same value launch() writes
        // for a registered install.
        assertEquals("INSTALL_END", AppTestSupport.installPrefs().getString("INSTALL_TAG", ""));

        // the first-start guide ends on the top screen
        AppTestSupport.waitFor(() -> ((android.view.ViewGroup) activity.findViewById(R.id.guide_frame)).getChildCount() == 3);
        ((android.view.ViewGroup) activity.findViewById(R.id.guide_frame)).getChildAt(2).performClick();
        idle();
        assertTrue(content(activity) instanceof TopFragment);
        // the shop picked at sign-up is among the user's favourites on the server
        AppTestSupport.waitFor(() -> RootActivityImpl.userData.getFavoriteIds().contains(2));

        // The fresh activity is built without AppTestSupport.launch, so the install preferences
        // the sign-up wrote stay as they are; the app must reload the new user by itself.
        RootActivityImpl.userSession.reset();
        RootActivityImpl next = Robolectric.buildActivity(RootActivityImpl.class).setup().get();
        AppTestSupport.waitFor(() -> !next.loading);
        assertTrue(content(next) instanceof TopFragment);
        assertEquals("Taro Yamada", RootActivityImpl.userData.getName());
        assertEquals("女性", RootActivityImpl.userData.getGender());
    }

    /**
     * Returns the fragment in the main content frame, which is how the tests tell which screen
     * shows, or null when none is there.
     */
    private static Fragment content(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the box and picks the item of its choice dialog. */
    private static void choose(app.ui.InputBox box, int item) {
        box.performClick();
        idle();
        // clickOnItem acts on the latest alert dialog, so the box's click and the idle() before
        // must have opened it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    /**
     * Walks the group and its nested groups and clicks a Button whose text equals text exactly; it
     * does nothing if none matches.
     */
    private static void clickButton(android.view.ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.Button && ((android.widget.Button) child).getText().toString().equals(text)) {
                child.performClick();
                return;
            } else if (child instanceof android.view.ViewGroup) {
                clickButton((android.view.ViewGroup) child, text);
            }
        }
    }

    private static void idle() {
        // Runs the tasks now due on the main looper, so posted clicks, dialogs and fragment
        // transactions take effect before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Collects the SeekBars under view in depth-first child order; a SeekBar passed in is returned
     * alone.
     */
    private static java.util.List<android.widget.SeekBar> seekBars(View view) {
        java.util.List<android.widget.SeekBar> bars = new java.util.ArrayList<>();
        if (view instanceof android.widget.SeekBar) {
            bars.add((android.widget.SeekBar) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                bars.addAll(seekBars(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return bars;
    }
}
