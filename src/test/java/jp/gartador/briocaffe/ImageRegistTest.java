/*
 * Runs the app's picture upload against a local server. A content URI is backed by a PNG from the
 * stubs, and registImage sends it and reports the new id through its callback. ImageLoader then
 * fetches that id and returns the bitmap. One-element arrays let the lambdas store results that
 * waitFor polls.
 */
package jp.gartador.briocaffe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.pallet.image.ImageLoader;
import pallet.PalletServer;

/** The upload path: a picked picture goes to image_regist and comes back by its new id. */
@RunWith(RobolectricTestRunner.class)
public class ImageRegistTest {
    private PalletServer server;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadedImageIsServedByItsId() throws Exception {
        RootActivityImpl activity = AppTestSupport.launch();
        RootActivityImpl.userSession.customerId = "1";
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The stub image's bytes become the content behind the URI, so the app reads a real PNG
        // when it opens it.
        shadowOf(activity.getContentResolver()).registerInputStream(picked,
                new ByteArrayInputStream(Files.readAllBytes(new File("stubs/images/top2.png").toPath())));
        int[] id = {0};
        activity.registImage(picked, imageId -> id[0] = imageId);
        // The id arrives from a server answer, so the test polls until it is no longer the initial
        // 0.
        AppTestSupport.waitFor(() -> id[0] != 0);
        assertTrue(id[0] > 0);

        Bitmap[] loaded = {null};
        ImageLoader loader = new ImageLoader(activity);
        loader.setListener((bitmap, key) -> loaded[0] = bitmap);
        loader.load(activity, "id=" + id[0], String.valueOf(id[0]));
        AppTestSupport.waitFor(() -> loaded[0] != null);
        assertEquals(640, loaded[0].getWidth());

        // an unreadable picture is not sent
        int[] failed = {0};
        // No stream is registered for media/8, so the read fails and the callback gets -1 before
        // registImage returns, with no waiting.
        activity.registImage(Uri.parse("content://media/external/images/media/8"), imageId -> failed[0] = imageId);
        assertEquals(-1, failed[0]);
    }
}
