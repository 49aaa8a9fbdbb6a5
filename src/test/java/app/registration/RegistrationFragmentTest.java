package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.news.TopFragment;
import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationFragmentTest {
    private PalletServer server;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void registeredInstallReadsItsUserAndShowsTheTopScreen() {
        RootActivityImpl activity = AppTestSupport.launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TopFragment);
        assertEquals("1", RootActivityImpl.userData.getUserId());
        assertEquals(1000001, RootActivityImpl.memberData.getMemberId());
        assertEquals("Hanako Sato", RootActivityImpl.memberData.getName());
        assertEquals("silver", RootActivityImpl.memberValues.getMemberType());
    }
}
