/*
 * Tests the coupon detail screen for user 1 against a local server. Each test starts its own
 * server, launches through CouponScreens and opens a list row with open. afterwards reset stops
 * the server and clears the static session, and the reservation fields are reset. answer taps a
 * button of the latest AlertDialog and idles the looper. usedElsewhere posts a coupon-use request
 * straight to the server. touch sends made-up MotionEvents, used for scratching and for tapping a
 * link inside text.
 */
package app.news;

import static app.news.ScreenViews.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.config.AppConfig;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class CouponDetailFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @After
    public void stopServer() {
        // reset stops the server and empties the static customer, coupon and stamp state.
        CouponScreens.reset(server);
        // the app data is static: the reservation number must not reach the next tests
        ReflectionHelpers.setField(RootActivityImpl.shopData, "reserveEnabled", false);
        ReflectionHelpers.setField(RootActivityImpl.shopData, "reserveTel", "");
    }

    /** The coupon tab, then the row of the list. */
    private CouponDetailFragment open(int row) {
        activity.findViewById(R.id.coupon_frame).performClick();
        CouponListFragment list = CouponScreens.screen(activity, CouponListFragment.class);
        // The wait needs more than row children so that getChildAt(row) exists; for example,
        // open(3) needs at least 4 rows.
        AppTestSupport.waitFor(() -> list.table != null && list.table.getChildCount() > row);
        list.table.getChildAt(row).performClick();
        CouponDetailFragment detail = CouponScreens.screen(activity, CouponDetailFragment.class);
        // Waiting until loading ends makes sure the detail's fields are filled before tests read
        // them.
        AppTestSupport.waitFor(() -> !activity.loading);
        return detail;
    }

    private static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling runs the work posted by the click before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailShowsTheCouponAndAUseRefusedByTheServerIsReported() throws Exception {
        server = AppTestSupport.startServer();
        activity = CouponScreens.launchAsUser();
        CouponDetailFragment detail = open(0);
        assertTrue(detail.descriptionView.getText().toString().startsWith("Show this coupon when you order."));
        // The stamp icon and the countdown are filled asynchronously after the detail opens.
        AppTestSupport.waitFor(() -> detail.infoView.stampIcon.getVisibility() == View.VISIBLE);
        AppTestSupport.waitFor(() -> detail.infoView.countdownText.getText().length() > 0);
        // The first ImageButton in the detail is the use button.
        ImageButton use = find(detail.getView(), ImageButton.class).get(0);

        // used on another phone meanwhile: the server refuses it, the screen retries, then says so
        usedElsewhere(7);
        use.performClick();
        // Confirms the use in the dialog that the button opened.
        answer(DialogInterface.BUTTON_POSITIVE);
        AppTestSupport.waitFor(() -> activity.getString(R.string.dialog_coupon_use_error)
                .equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
        // The refused use is sent 6 times in all, the first request and its retries, and each one
        // is logged as a COUPON_USE action for coupon 7.
        assertEquals(6, Collections.frequency(ScreenViews.actions(), "CouponDetailFragment COUPON_USE Bundle[{COUPON_ID=7}]"));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Closing the error dialog leaves the detail screen in place.
        assertTrue(detail.isAdded());
    }

    /** The server records the use of the user's coupon, as when the coupon is used on another phone. */
    private static void usedElsewhere(int id) throws Exception {
        AppConfig config = AppConfig.getInstance();
        // The URL is the configured base URL followed by the coupon-use path, both taken from
        // AppConfig.
        HttpURLConnection http = (HttpURLConnection) new URL(config.getBaseUrl() + config.getCouponUseRequest()).openConnection();
        http.setDoOutput(true);
        // HTTP Basic authentication: the user id and password from the config, joined by a colon
        // and Base64-encoded.
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                (config.getUserId() + ":" + config.getUserPass()).getBytes(StandardCharsets.UTF_8)));
        // A form body for app 1, user 1 and the given coupon id.
        http.getOutputStream().write(("apps_id=1&users_id=1&id=" + id).getBytes(StandardCharsets.UTF_8));
        // Reading the response completes the request, and the server's XML answer must report ok.
        assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<result>ok</result>"));
    }

    @Test
    public void usedCouponLeavesTheList() throws Exception {
        server = AppTestSupport.startServer();
        activity = CouponScreens.launchAsUser();
        CouponDetailFragment detail = open(0);
        find(detail.getView(), ImageButton.class).get(0).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The coupon_stamp_end action is logged once the use finishes and the screen goes back to
        // the list.
        AppTestSupport.waitFor(() -> ScreenViews.actions().contains("CouponDetailFragment coupon_stamp_end"));
        CouponListFragment list = CouponScreens.screen(activity, CouponListFragment.class);
        AppTestSupport.waitFor(() -> list.pageText != null);
        // The list now reports 4 coupons in all, one fewer than the 5 in the list test.
        assertEquals("1\uff5e4\uff08of 4\uff09", list.pageText.getText().toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scratchCouponClearsByScratching() throws Exception {
        server = AppTestSupport.startServer();
        activity = CouponScreens.launchAsUser();
        // The fourth row is the scratch coupon, id 2 as the later action shows.
        CouponDetailFragment detail = open(3);
        View scratch = find(detail.getView(), CouponDetailFragment.ScratchView.class).get(0);
        // Touch coordinates only make sense once the view has been laid out with a width.
        AppTestSupport.waitFor(() -> scratch.getWidth() > 0);

        // A stroke from x 40 to 120 at y 40, a lift, then a new press at x 80. After that the test
        // waits for the scratch_clear action for coupon 2.
        touch(scratch, MotionEvent.ACTION_DOWN, 40, 40);
        touch(scratch, MotionEvent.ACTION_MOVE, 120, 40);
        touch(scratch, MotionEvent.ACTION_UP, 120, 40);
        touch(scratch, MotionEvent.ACTION_DOWN, 80, 40);
        AppTestSupport.waitFor(() -> ScreenViews.actions().contains("CouponDetailFragment scratch_clear Bundle[{COUPON_ID=2}]"));

        // reopened from the server's answer, the coupon now shows its prize
        AppTestSupport.waitFor(() -> CouponScreens.screen(activity, CouponDetailFragment.class) != detail);
        CouponDetailFragment cleared = CouponScreens.screen(activity, CouponDetailFragment.class);
        AppTestSupport.waitFor(() -> cleared.infoView != null);
        assertTrue(find(cleared.getView(), CouponDetailFragment.ScratchView.class).isEmpty());
        // back goes to the list
        activity.findViewById(R.id.header_left).performClick();
        CouponScreens.screen(activity, CouponListFragment.class);
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(screen -> screen instanceof CouponDetailFragment));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reserveButtonCallsAfterThePermissionAndLinksGoToTheWebScreen() throws Exception {
        // The strings passed to startServer set the reserve flag and the reserve_tel number in the
        // shop data used by this test, and the call intent later checks that number.
        server = AppTestSupport.startServer("<reserve>0</reserve>", "<reserve>1</reserve>",
                "<reserve_tel></reserve_tel>", "<reserve_tel>0312345678</reserve_tel>");
        // The controller is kept so the activity can be paused and resumed after the permission is
        // granted.
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class);
        activity = CouponScreens.launchAsUser(controller);
        CouponDetailFragment detail = open(0);
        // The second ImageButton is the reserve button.
        ImageButton reserve = find(detail.getView(), ImageButton.class).get(1);

        reserve.performClick();
        // The first click only asks for the call permission and shows no dialog yet.
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, a pause and resume cycle is what brings up the confirmation dialog
        // answered next.
        controller.pause().resume();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());

        // a tap on the link in the text
        android.text.Layout text = detail.descriptionView.getLayout();
        // The offset is three characters into "https", so the touch lands inside the link rather
        // than at its edge.
        int at = detail.descriptionView.getText().toString().indexOf("https") + 3;
        float x = detail.descriptionView.getTotalPaddingLeft() + text.getPrimaryHorizontal(at);
        // y is 2 pixels above the baseline of the link's line, inside the glyphs.
        float y = detail.descriptionView.getTotalPaddingTop() + text.getLineBaseline(text.getLineForOffset(at)) - 2;
        touch(detail.descriptionView, MotionEvent.ACTION_DOWN, x, y);
        touch(detail.descriptionView, MotionEvent.ACTION_UP, x, y);
        // The web action carries both the URL and ACCESS=1.
        assertTrue(ScreenViews.actions().contains("CouponDetailFragment move_web Bundle[{MOVE_URL=https://www.example.com/coffee, ACCESS=1}]"));
        CouponScreens.screen(activity, WebFragment.class);
    }

    /**
     * The event uses the same time for its down time and event time, with meta state 0, and it is
     * recycled after dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
