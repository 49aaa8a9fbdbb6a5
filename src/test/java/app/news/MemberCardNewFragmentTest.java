package app.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
        server = AppTestSupport.startServer("<users_property_require>0</users_property_require>",
                "<users_property_require>0</users_property_require><point_number>CC</point_number>");
        activity = AppTestSupport.launch();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void cardShowsRankAndBarcodesOpensTheDialogsAndKeepsAnEditedName() {
        ViewGroup card = open();
        List<String> texts = MemberFragmentTest.texts(card);
        assertTrue(texts.contains("シルバー会員"));
        assertTrue(texts.contains("1000001"));

        // a tap on the member barcode shows it enlarged
        List<View> taps = clickables(card);
        taps.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MemberBarcodeDialog dialog = (MemberBarcodeDialog) activity.getSupportFragmentManager().findFragmentByTag("Tag");
        // the barcode carries the app data's prefix and the member number
        assertTrue(MemberFragmentTest.texts(dialog.getDialog().getWindow().getDecorView()).contains("NO. CC1000001"));
        dialog.dismiss();

        // Enter in the name box sends the name, which the server keeps
        EditText name = find(card, EditText.class);
        assertEquals("Hanako Sato", name.getText().toString());
        name.setText("Hanako S.");
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppTestSupport.waitFor(() -> !activity.loading);
        RootActivityImpl.userSession.reset();
        AppTestSupport.launch();
        assertEquals("Hanako S.", RootActivityImpl.memberData.getName());
    }

    @Test
    public void withoutCardNumberTheScanButtonOpensTheCardEntry() {
        List<View> taps = clickables(open());
        // member barcode, scan button, timeline button
        assertEquals(3, taps.size());
        taps.get(1).performClick();
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MemberCardFragment);
    }

    private ViewGroup open() {
        activity.onAction("MemberFragment", "move_member_card_new", "");
        AppTestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MemberCardNewFragment
                && !activity.loading);
        return activity.findViewById(R.id.member_card_frame);
    }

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
