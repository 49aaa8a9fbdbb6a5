/*
 * Covers the access screen under Robolectric with a local test server: the main shop's call, map,
 * mail and web links, the branch screens and the favourite star. Each test launches
 * RootActivityImpl through a kept ActivityController so it can pause and resume it, and reads
 * outcomes from started intents, the dialogs Robolectric records and the actions ScreenViews
 * collects. Static app state touched here (settings flag, customer id, favourite ids, reserve
 * number) outlives a single test, so the @After hook puts it back.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class AccessFragmentTest {
    private PalletServer server;
    private ActivityController<RootActivityImpl> controller;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        controller = Robolectric.buildActivity(RootActivityImpl.class);
        activity = AppTestSupport.launch(controller);
        // Clears the log captured during launch so later checks see only entries from the test
        // itself.
        ShadowLog.clear();
    }

    @After
    public void stop() throws Exception {
        // The favourite test stops the server itself and sets the field to null.
        if (server != null) {
            server.stop();
        }
        RootActivityImpl.appSettings.parse("<root><favorite_shop_category_flag>0</favorite_shop_category_flag></root>");
        RootActivityImpl.userSession.customerId = null;
        RootActivityImpl.favoriteData.getFavoriteIds().clear();
        // reserveTel is private, so it is reset by reflection to the empty value the other tests
        // expect.
        ReflectionHelpers.setField(RootActivityImpl.shopData, "reserveTel", "");
    }

    @Test
    public void accessTabShowsTheMainShopDialsMapsMailsLinksAndOpensBranches() {
        activity.findViewById(R.id.access_frame).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "1-2-3 Station Street\nHarbour Town") != null);
        assertNotNull(ScreenViews.text(activity, "Tuesday"));
        List<ImageButton> buttons = ScreenViews.findShown(ScreenViews.content(activity), ImageButton.class);

        // the call asks for the permission first; the dialog comes once it is granted
        buttons.get(0).performClick();
        // No dialog yet: with CALL_PHONE not granted, the button only requests the permission.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // denied once, so Android would show a rationale: coming back does not ask again
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        Object asked = shadowOf(activity).getLastRequestedPermission();
        // A pause and resume with the rationale flag set must not issue a new request: the same
        // request object is still the latest.
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Drains any queued started intent so the call intent read below is the one from the
        // dialog.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, resuming brings up the confirmation dialog for the
        // pending call.
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call this number? 0312345678", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the dialog's click handler start the call.
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0312345678", call.getDataString());

        buttons.get(1).performClick();
        // The geo URI puts the coordinates in both positions and percent-encodes the label's space
        // and é.
        assertEquals("geo:35.681236,139.767125?q=35.681236,139.767125(Corner%20Caf%C3%A9)",
                shadowOf(activity).getNextStartedActivity().getDataString());
        ((View) ScreenViews.text(activity, "Send mail").getParent()).performClick();
        assertEquals("mailto:info@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
        ((View) ScreenViews.text(activity, "Twitter").getParent()).performClick();
        assertTrue(ScreenViews.lastAction().startsWith("AccessFragment move_web"));
        assertTrue(ScreenViews.lastAction().contains("MOVE_URL=https://twitter.example.com/cornercafe"));
        // The link opens the in-app web view; popping the back stack returns to the access screen.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.webView1) != null && !activity.loading);
        activity.getSupportFragmentManager().popBackStackImmediate(); // back from the browser
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Café Park") != null);

        // the other listed branches open their own access screen, with a way back
        ((View) ScreenViews.text(activity, "Corner Café Park").getParent()).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "4-5 Park Avenue\nHarbour Town") != null);
        // Branch selection is recorded with the branch's INFO_ID bundle.
        assertEquals("AccessFragment move_branch Bundle[{INFO_ID=2}]", ScreenViews.actions().get(ScreenViews.actions().size() - 1));
        // header_left is the back control on a branch screen.
        activity.findViewById(R.id.header_left).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "1-2-3 Station Street\nHarbour Town") != null);
    }

    @Test
    public void closingTheNoNumberDialogCallsNobodyThoughAReserveNumberIsSet() throws Exception {
        // A reserve number is set to show that it is not used in place of the branch's missing
        // number.
        ReflectionHelpers.setField(RootActivityImpl.shopData, "reserveTel", "0399999999");
        // Granted up front, so the tap goes straight to the dialog.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.access_frame).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "Corner Beans") != null);
        ((View) ScreenViews.text(activity, "Corner Beans").getParent()).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "6 Market Lane\nOld Town") != null);
        // The first shown ImageButton is the call button, as on the main shop.
        ScreenViews.findShown(ScreenViews.content(activity), ImageButton.class).get(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_call_error), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog records CALLING, yet no intent is started.
        assertEquals("AccessFragment CALLING", ScreenViews.lastAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shopModeStarTurnsOnOnlyOnceTheServerHasTheShop() throws Exception {
        // Turns on the shop-mode favourite star for this test only; @After sets the flag back to
        // 0.
        RootActivityImpl.appSettings.parse("<root><favorite_shop_category_flag>1</favorite_shop_category_flag></root>");
        // another user, without the start user's favourites
        AppTestSupport.waitFor(() -> !RootActivityImpl.favoriteData.getFavoriteIds().isEmpty());
        RootActivityImpl.favoriteData.getFavoriteIds().clear();
        RootActivityImpl.userSession.customerId = "7";
        activity.findViewById(R.id.access_frame).performClick();
        AppTestSupport.waitFor(() -> ScreenViews.text(activity, "1-2-3 Station Street\nHarbour Town") != null);
        AccessFragment access = (AccessFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The added-star frame starts hidden while the plain star is shown.
        assertEquals(View.INVISIBLE, access.favoriteAddedFrame.getVisibility());
        // the shop's map comes from the map service
        AppTestSupport.waitFor(() -> access.mapView.getDrawable() != null);

        access.favoriteButtonFrame.getChildAt(0).performClick();
        assertTrue(ScreenViews.lastAction().startsWith("AccessFragment FAVORITE_CHANGE"));
        AppTestSupport.waitFor(() -> access.favoriteAddedFrame.getVisibility() == View.VISIBLE);
        // Shop id 1 is in the list only after the server answers, which is why the visible frame
        // is awaited first.
        assertEquals(Arrays.asList(1), RootActivityImpl.favoriteData.getFavoriteIds());
        access.favoriteAddedFrame.getChildAt(0).performClick();
        AppTestSupport.waitFor(() -> access.favoriteButtonFrame.getVisibility() == View.VISIBLE);
        assertTrue(RootActivityImpl.favoriteData.getFavoriteIds().isEmpty());

        // with the server gone the shop is not added, and the star stays off
        server.stop();
        // Null tells the @After hook that the server is already stopped.
        server = null;
        access.favoriteButtonFrame.getChildAt(0).performClick();
        // About a second of sleeping and idling gives the failed request time to come back on the
        // main thread before the star is checked.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, access.favoriteButtonFrame.getVisibility());
        assertTrue(RootActivityImpl.favoriteData.getFavoriteIds().isEmpty());
    }
}
