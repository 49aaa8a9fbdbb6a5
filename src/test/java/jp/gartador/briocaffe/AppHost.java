package jp.gartador.briocaffe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import app.config.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric as the app's host: starts RootActivityImpl against the replacement server that is
 * already running (README) and writes the first screen to target/first-screen.png. Run on its own:
 * mvn test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    @Test
    public void firstScreen() throws Exception {
        RootActivityImpl activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.viewPager) != null);
        long end = System.currentTimeMillis() + 3000;
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > end);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/first-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // ImagePagerAdapter asks BitmapFactory.decodeFile for the image id as a path; Robolectric's
        // native decoder leaves an empty file of that name behind.
        for (AppSettings.TopImage image : RootActivityImpl.shopData.getTopImages()) {
            new File(String.valueOf(image.getImageId())).delete();
        }
    }
}
