package jp.gartador.briocaffe;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cache.BitmapLruCache;
import app.common.DateUtils;
import app.config.AppConfig;
import pallet.PalletServer;

/** Starts the replacement server and the app for the tests, and waits for the app's requests. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** The server on stubs/data.xml, with each (from, to) pair replaced in its text. */
    public static PalletServer startServer(String... replacements) throws Exception {
        File data = new File("stubs/data.xml");
        if (replacements.length > 0) {
            String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
            for (int i = 0; i < replacements.length; i += 2) {
                text = text.replace(replacements[i], replacements[i + 1]);
            }
            // the copy lives in target/: its pictures stay in stubs/images
            text = text.replace("file=\"images/", "file=\"../stubs/images/");
            data = new File("target/test-data.xml");
            Files.write(data.toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        PalletServer server = new PalletServer(data);
        server.start();
        return server;
    }

    /** Launches the app as the installed, registered seed user 1 and waits until the start-up requests are answered. */
    public static RootActivityImpl launch(ActivityController<RootActivityImpl> controller) {
        installPrefs().edit().putString("INSTALL_TAG", "INSTALL_END").putString("USER_ID", "1").commit();
        return start(controller);
    }

    private static RootActivityImpl start(ActivityController<RootActivityImpl> controller) {
        SharedPreferences prefs = installPrefs();
        if (!prefs.contains("DIALOG_AD_DATE")) {
            // the start-up ad counts as seen today; the ad's own tests clear the date first
            prefs.edit().putString("DIALOG_AD_DATE", DateUtils.today()).commit();
        }
        // a started app's memory cache is empty, as in a new process
        BitmapLruCache.clearCache();
        RootActivityImpl activity = controller.setup().get();
        waitFor(() -> !activity.loading);
        return activity;
    }

    /** Launches the app as the seed user: it goes straight to the top screen. */
    public static RootActivityImpl launch() {
        return launch(Robolectric.buildActivity(RootActivityImpl.class));
    }

    /** Launches the app as on its first start (nothing installed), which ends on the registration screen. */
    public static RootActivityImpl launchFirstStart() {
        installPrefs().edit().clear().commit();
        return start(Robolectric.buildActivity(RootActivityImpl.class));
    }

    /** The preferences in which the app keeps its install state and user id. */
    public static SharedPreferences installPrefs() {
        AppConfig.init(RuntimeEnvironment.getApplication());
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId(), Context.MODE_PRIVATE);
    }

    /** Lets the screens' start-up threads, which post to the main looper after 400 ms, finish. */
    public static void settle() {
        long end = System.currentTimeMillis() + 600;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
