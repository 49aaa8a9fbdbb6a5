/*
 * Tests the member card screen and holds helpers that other tests use to reach it. openCard goes
 * through the coupon tab and the header's right button, and openCardEntry continues from there to
 * the scan frame. clickables and find walk a view tree depth-first. The test checks the rank and
 * user number on the card, then edits the name, sends it with Enter, and checks after a session
 * reset and relaunch that the changed name is what loads.
 */
package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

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
public class MemberCardNewFragmentTest {
    private PalletServer server;
    private RootActivityImpl activity;

    @Before
    public void start() throws Exception {
        // The server gets a pair of XML fragments: both set users_property_require to 0, and the
        // second also carries a point_number element.
        server = AppTestSupport.startServer("<users_property_require>0</users_property_require>",
                "<users_property_require>0</users_property_require><point_number>CC</point_number>");
        activity = AppTestSupport.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void tabHeaderButtonOpensTheCardWhichShowsRankAndNumberAndKeepsAnEditedName() {
        ViewGroup card = openCard(activity);
        List<String> texts = MemberFragmentTest.texts(card);
        assertTrue(texts.contains("シルバー会員"));
        assertTrue(texts.contains("1000001"));

        // Enter in the name box sends the name, which the server keeps
        EditText name = find(card, EditText.class);
        assertEquals("Hanako Sato", name.getText().toString());
        name.setText("Hanako S.");
        // Only the key-down of Enter is dispatched, and waiting for loading to end covers the
        // request it starts.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppTestSupport.waitFor(() -> !activity.loading);
        // The reset and relaunch reload member data, so the name checked is the one the app gets
        // back after a restart.
        RootActivityImpl.userSession.reset();
        AppTestSupport.launch();
        assertEquals("Hanako S.", RootActivityImpl.memberData.getName());
    }

    /** The member card as a user opens it: the coupon tab, then the header's card button. */
    public static ViewGroup openCard(RootActivityImpl activity) {
        // The footer must exist before the coupon tab in it can be clicked.
        AppTestSupport.waitFor(() -> activity.footerBar != null && activity.footerBar.getView() != null);
        activity.findViewById(R.id.coupon_frame).performClick();
        // Waiting for the header button's listener as well as the fragment avoids clicking a
        // header button that has no action yet.
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof CouponListFragment
                && activity.findViewById(R.id.header_right).hasOnClickListeners());
        activity.findViewById(R.id.header_right).performClick();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MemberCardNewFragment
                && !activity.loading);
        return activity.findViewById(R.id.member_card_frame);
    }

    /** The card entry, from the scan button of a card without a card number. */
    public static ViewGroup openCardEntry(RootActivityImpl activity) {
        List<View> taps = clickables(openCard(activity));
        // member barcode, scan button, timeline button
        assertEquals(3, taps.size());
        taps.get(1).performClick();
        // The scan frame is treated as ready once it has any child.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.member_scan_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.member_scan_frame)).getChildCount() > 0);
        return activity.findViewById(R.id.member_scan_frame);
    }

    /**
     * Collects every view that has a click listener, parent before children and children in order.
     * MemberCardFragmentTest relies on this order when it takes the last view as the register
     * control.
     */
    public static List<View> clickables(View view) {
        List<View> views = new ArrayList<>();
        if (view.hasOnClickListeners()) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(clickables(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /**
     * Returns the first view of the type in depth-first order, checking the view itself first, or
     * null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
