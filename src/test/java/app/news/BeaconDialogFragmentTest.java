/*
 * Robolectric tests of the start-up ad dialog, which is kept in the fragment manager under the tag
 * "dialog_ad". Before each test, a local PalletServer is started and the stored ad date in the
 * "cornercafe_1" preferences is replaced, so the dialog is due at launch. Each test launches the
 * activity and waits through shownAd for the dialog to be showing. It then reads or taps the views
 * inside ibeacon_ad_frame. The first test checks the content, the close button and that the stored
 * date blocks a second showing on the same day. The second checks the link, and the third checks
 * the date rule in DateUtils.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.DateUtils;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class BeaconDialogFragmentTest {
    private PalletServer server;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        // The first test shows that a stored date of today blocks the dialog. Overwriting the
        // value before each launch keeps a date stored by an earlier test from hiding the ad.
        RuntimeEnvironment.getApplication().getSharedPreferences("cornercafe_1", 0).edit().putString("DIALOG_AD_DATE", "-1").commit();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void startUpAdShowsOnceADayAndClosesWithItsButton() {
        RootActivityImpl activity = AppTestSupport.launch();
        BeaconDialogFragment ad = shownAd(activity);
        List<String> texts = new ArrayList<>();
        // The texts are collected in view order inside the frame: title first, then body, then the
        // "Read more" link text.
        for (TextView text : ScreenViews.find(ad.getDialog().findViewById(R.id.ibeacon_ad_frame), TextView.class)) {
            texts.add(text.getText().toString());
        }
        assertEquals("Spring blend", texts.get(0));
        assertEquals("Our spring blend is in the shops now: https://www.example.com/spring", texts.get(1));
        assertEquals("Read more\nhttps://www.example.com/spring", texts.get(2));
        ImageView image = ScreenViews.find(ad.getDialog().findViewById(R.id.ibeacon_ad_frame), ImageView.class).get(0);
        // The picture arrives asynchronously, so the test waits until the drawable is a
        // BitmapDrawable instead of checking only that one is set.
        AppTestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        // The first ImageButton in the frame is the close button, and clicking it removes the
        // "dialog_ad" fragment.
        ScreenViews.find(ad.getDialog().findViewById(R.id.ibeacon_ad_frame), ImageButton.class).get(0).performClick();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_ad") == null);
        SharedPreferences prefs = activity.getSharedPreferences("cornercafe_1", 0);
        // Closing stores today's date, which is the date the second launch is checked against.
        assertEquals(DateUtils.today(), prefs.getString("DIALOG_AD_DATE", ""));

        RootActivityImpl again = AppTestSupport.launch();
        // The test waits until the ad list has loaded, so a missing dialog afterwards comes from
        // the stored date and not from data that has not arrived yet.
        AppTestSupport.waitFor(() -> !RootActivityImpl.dialogAdData.getAds().isEmpty());
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog_ad"));
    }

    @Test
    public void adLinkOpensTheBrowser() {
        RootActivityImpl activity = AppTestSupport.launch();
        BeaconDialogFragment ad = shownAd(activity);
        // The third TextView is the "Read more" text, and tapLink taps the link inside it.
        NewsDetailFragmentTest.tapLink(ScreenViews.find(ad.getDialog().findViewById(R.id.ibeacon_ad_frame), TextView.class).get(2));
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFragment);
        assertFalse(RootActivityImpl.dialogAdData.getAds().get(0).isSelected());
    }

    @Test
    public void storedDayIsOverOnlyAfterThatDay() {
        // isValidDate is true only for a day before today: the past date passes, while today and a
        // far-future date fail.
        assertTrue(DateUtils.isValidDate("2020/01/31"));
        assertFalse(DateUtils.isValidDate(DateUtils.today()));
        assertFalse(DateUtils.isValidDate("2999/01/31"));
    }

    /**
     * The wait has two steps: first the fragment must be added, then its dialog must exist and be
     * showing, because getDialog stays null until the dialog is created.
     */
    private static BeaconDialogFragment shownAd(RootActivityImpl activity) {
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog_ad") != null);
        BeaconDialogFragment ad = (BeaconDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_ad");
        AppTestSupport.waitFor(() -> ad.getDialog() != null && ad.getDialog().isShowing());
        return ad;
    }
}
