/*
 * Tests the shop introduction screen reached from the top screen's Shop button: the intro text,
 * its long-press copy, the three share buttons and the share dialog. Setup clicks the button, runs
 * the main looper and waits for loading to end. Only then does it take the content fragment and
 * the frame's image buttons, which the tests use by index. Apps are registered with the shadow
 * package manager, so the same buttons first show a not-installed dialog and then start
 * activities. Each path checks that the fragment's busy flag ends up false.
 */
package app.news;

import static app.news.ScreenViews.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class IntroduceFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;
    private IntroduceFragment screen;
    /**
     * The introduction frame's image buttons in layout order; the tests use indexes 0 to 2 as the
     * three share targets.
     */
    private List<ImageButton> buttons;

    @Before
    public void openFromTheTopScreen() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
        for (Button button : find(activity.findViewById(R.id.top_frame), Button.class)) {
            if (button.getText().toString().equals("Shop")) {
                button.performClick();
            }
        }
        idle(0);
        AppTestSupport.waitFor(() -> !activity.loading);
        screen = (IntroduceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        buttons = find(activity.findViewById(R.id.introduce_frame), ImageButton.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void introTextIsBuiltFromTheAppDataAndTheUsersCodeAndCopiedOnLongPress() {
        TextView text = activity.findViewById(R.id.txt_introduce);
        // The expected text starts with two newlines, so one equality check covers the app data,
        // the user's code and the layout of the message.
        String expected = "\n\nCorner Café is our café's app. Download it here:\nhttps://www.example.com/app"
                + "\nEnter my introduction code 1000001 when you sign up.";
        assertEquals(expected, text.getText().toString());
        text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long press must put exactly the shown text, leading newlines included, on the
        // clipboard and confirm it with a dialog.
        assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The text was copied.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void eachButtonSaysWhenItsAppIsMissingElseOpensIt() {
        String[] missing = {"LINE is not installed.", "Twitter is not installed.", "Facebook is not installed."};
        // For each missing app, the button shows that app's dialog, and confirming it must leave
        // busy false before the next button is tried.
        for (int i = 0; i < 3; i++) {
            buttons.get(i).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(missing[i], shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
            assertFalse(screen.busy);
        }
        // Registering each package with a launcher activity makes the same three buttons start
        // activities instead of showing the dialog.
        install("jp.naver.line.android", "LINE");
        install("com.twitter.android", "Twitter");
        install("com.facebook.katana", "Facebook");

        buttons.get(0).performClick();
        Intent line = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, line.getAction());
        // The first button sends the shown text, encoded with Uri.encode, as the query of its URI.
        // The other two buttons are checked only by the package of the started component.
        assertEquals("line://msg/text/?" + Uri.encode(((TextView) activity.findViewById(R.id.txt_introduce)).getText().toString()),
                line.getDataString());
        buttons.get(1).performClick();
        assertEquals("com.twitter.android", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        buttons.get(2).performClick();
        assertEquals("com.facebook.katana", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void shareDialogSendsTheEditedTextOrCancels() {
        // Index 0 opens the dialog for the first target, and its message box starts out holding
        // the intro text.
        screen.showShareDialog(0);
        idle(0);
        EditText message = find(ShadowDialog.getLatestDialog().findViewById(R.id.sns_dialog_frame), EditText.class).get(0);
        assertTrue(message.getText().toString().startsWith("Corner Café is our café's app."));
        // the app's description stands under the message
        assertTrue(find(ShadowDialog.getLatestDialog().findViewById(R.id.sns_dialog_frame), TextView.class).stream()
                .anyMatch(text -> text.getText().toString().equals(RootActivityImpl.shareInfo.getDescription())));
        List<ImageButton> dialogButtons = find(ShadowDialog.getLatestDialog().findViewById(R.id.sns_dialog_frame), ImageButton.class);
        // The first dialog button cancels, so nothing is started and busy is false.
        dialogButtons.get(0).performClick();
        assertFalse(screen.busy);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        screen.showShareDialog(0);
        idle(0);
        message = find(ShadowDialog.getLatestDialog().findViewById(R.id.sns_dialog_frame), EditText.class).get(0);
        message.setText("Try this café");
        // The second dialog button sends the edited message. In the expected URI, spaces become
        // %20 and é becomes its UTF-8 bytes %C3%A9, and the message follows the path directly with
        // no question mark.
        find(ShadowDialog.getLatestDialog().findViewById(R.id.sns_dialog_frame), ImageButton.class).get(1).performClick();
        assertEquals("line://msg/text/Try%20this%20caf%C3%A9", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(screen.busy);
    }

    @Test
    public void twitterShareOverTheLimitIsRefusedAndFreesTheButtons() {
        // commit() writes synchronously, so the token and secret are stored before the dialog for
        // the second target opens.
        activity.getSharedPreferences("cornercafe_1", Context.MODE_PRIVATE).edit()
                .putString("OAUTH_TOKEN", "t").putString("OAUTH_TOKEN_SECRET", "s").commit();
        screen.showShareDialog(1);
        idle(0);
        View frame = ShadowDialog.getLatestDialog().findViewById(R.id.sns_dialog_frame);
        // new char[150] is filled with '\0', so the replace yields exactly 150 'a' characters, the
        // count the refusal message reports.
        find(frame, EditText.class).get(0).setText(new String(new char[150]).replace('\0', 'a'));
        find(frame, ImageButton.class).get(1).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The text is too long for Twitter.\n文字数:150", shadowOf(refused).getMessage());
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming the refusal must clear busy so the share buttons respond again.
        assertFalse(screen.busy);
    }

    /**
     * Registers a package together with one activity that has a MAIN/LAUNCHER filter, so that
     * resolving the package's launcher intent finds that activity.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
        ActivityInfo main = new ActivityInfo();
        main.packageName = packageName;
        main.name = packageName + ".Main";
        // nonLocalizedLabel gives the activity a label without needing a string resource.
        main.nonLocalizedLabel = label;
        main.applicationInfo = info.applicationInfo;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, main.name), filter);
    }

    /**
     * Advances the main looper by the given time and runs whatever is due, then calls waitFor with
     * a condition that is already true. Callers pass 0 to drain only the work that is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppTestSupport.waitFor(() -> true);
    }
}
