package jp.gartador.briocaffe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.news.FooterFragment;
import app.news.TopFragment;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class RootActivityImplTest {
    private PalletServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startShowsTopScreenAndTabBar() throws Exception {
        server = AppTestSupport.startServer();
        RootActivityImpl activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.viewPager) != null
                && activity.findViewById(R.id.viewPager).getVisibility() == View.VISIBLE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.footer_frame) instanceof FooterFragment);
        assertEquals("Brio Caffe", RootActivityImpl.shopData.getAppName());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertNotNull(pager.getAdapter());
        assertEquals(4, pager.getAdapter().getCount());
    }
}
