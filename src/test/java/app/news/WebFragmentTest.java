/*
 * Tests the web screen, opened either from the top screen's Web button with payment settings or by
 * onAction move_web calls made as if from another screen. Shop data and the member number are
 * static on RootActivityImpl, so stop resets the payment flag and member number after each test.
 * openedWebView runs the looper and waits for loading to end before reading the WebView. The
 * Robolectric WebView shadow reports loaded URLs, headers, reloads and back calls, and lets the
 * tests fire WebViewClient callbacks by hand.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        activity = AppTestSupport.launch();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        RootActivityImpl.shopData.parse("<root><payment_on>0</payment_on></root>");
        RootActivityImpl.userSession.memberNumber = 0;
    }

    @Test
    public void topWebButtonOpensTheMemberSiteWithClientHeadersAndButtons() throws Exception {
        // The client id and secret parsed here are expected as X-Pallet headers on the first load.
        RootActivityImpl.shopData.parse("<root><payment_on>1</payment_on><payment_url>https://members.example.com/login</payment_url>"
                + "<payment_client_id>app-7</payment_client_id><payment_client_secret>s3cret</payment_client_secret></root>");
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.top_frame) != null);
        for (Button button : ScreenViews.find(activity.findViewById(R.id.top_frame), Button.class)) {
            if (button.getText().toString().equals("Web")) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        WebView web = openedWebView();
        assertEquals("https://members.example.com/login", shadowOf(web).getLastLoadedUrl());
        assertEquals("app-7", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Pallet-Client-Id"));
        assertEquals("s3cret", shadowOf(web).getLastAdditionalHttpHeaders().get("X-Pallet-Client-Secret"));
        // When the page is opened from the top screen, the header's left button is invisible.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.header_left).getVisibility());

        // imageButton3 opens the current URL in an external browser with ACTION_VIEW, and
        // imageButton4 reloads the page once.
        activity.findViewById(R.id.imageButton3).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://members.example.com/login", browser.getDataString());
        activity.findViewById(R.id.imageButton4).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // The back button's enabled state follows canGoBack each time a page finishes. It is
        // disabled at first and enabled once the shadow reports a back page; tapping it then calls
        // goBack once.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://members.example.com/login");
        assertFalse(activity.findViewById(R.id.imageButton1).isEnabled());
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://members.example.com/login");
        assertTrue(activity.findViewById(R.id.imageButton1).isEnabled());
        activity.findViewById(R.id.imageButton1).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void otherScreensOpenUrlsWithSchemeAndMemberNumber() throws Exception {
        RootActivityImpl.shopData.parse("<root><payment_url>https://members.example.com/login</payment_url></root>");
        RootActivityImpl.userSession.memberNumber = 42;
        activity.onAction("NewsDetailFragment", "move_web", bundle("members.example.com/login/points", true));
        assertEquals("https://members.example.com/login/points?members=0000042", shadowOf(openedWebView()).getLastLoadedUrl());
        // When the page is opened from another screen, the left button is visible and returns to
        // TopFragment.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_left).getVisibility());
        activity.findViewById(R.id.header_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);
    }

    @Test
    public void cookiesAreKeptPerHost() {
        // A cookie set for the host and seen by onLoadResource survives clearing all cookies, and
        // it is back when another page on the same host opens.
        activity.onAction("NewsDetailFragment", "move_web", bundle("https://shop.example.com/a", true));
        WebView web = openedWebView();
        CookieManager.getInstance().setCookie("https://shop.example.com/", "visit=3");
        shadowOf(web).getWebViewClient().onLoadResource(web, "https://shop.example.com/a");
        CookieManager.getInstance().removeAllCookies(null);

        activity.findViewById(R.id.header_left).performClick();
        activity.onAction("NewsDetailFragment", "move_web", bundle("https://shop.example.com/b", true));
        openedWebView();
        assertTrue(CookieManager.getInstance().getCookie("https://shop.example.com/b").contains("visit=3"));
    }

    private WebView openedWebView() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppTestSupport.waitFor(() -> !activity.loading);
        return activity.findViewById(R.id.webView1);
    }

    /**
     * ACCESS is added as "1" only when access is true; otherwise the bundle carries just MOVE_URL.
     */
    private static Bundle bundle(String url, boolean access) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        if (access) {
            bundle.putString("ACCESS", "1");
        }
        return bundle;
    }
}
