/*
 * Drives the app's push paths under Robolectric: Firebase messages and token refresh, GCM
 * broadcasts in the foreground and after a pause, and the AlertStart receiver. Before each test a
 * local PalletServer is started and RootActivityImpl is launched; the server is stopped after each
 * test. Messages are handed straight to the services, and runAlertJob then plays the scheduler's
 * part by running the pending job with id 100000 on AlertJobService and returning the notification
 * posted under the id R.string.app_name. The assertions then follow the started intents, dialogs
 * and Intent flags that result.
 */
package jp.gartador.briocaffe.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.gartador.briocaffe.AppTestSupport;
import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;
import pallet.PalletServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private PalletServer server;
    /**
     * Controller of the launched activity; tests use it to deliver a new intent and to pause the
     * activity for the background path.
     */
    private ActivityController<RootActivityImpl> app;
    /**
     * Its shadow records the activities and services started, and its JobScheduler and
     * NotificationManager hold what the code under test scheduled and posted.
     */
    private Application context;

    @Before
    public void start() throws Exception {
        server = AppTestSupport.startServer();
        app = Robolectric.buildActivity(RootActivityImpl.class);
        AppTestSupport.launch(app);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firebaseMessageBecomesANotificationAndADialogThatOpenTheAppWithIt() {
        Bundle data = new Bundle();
        data.putString("message", "Double stamps today");
        // The service is only created, and onMessageReceived is called directly with a
        // RemoteMessage whose "message" key carries the text.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification notification = runAlertJob();
        // The dialog intent is read only after the job has run, so it is the activity start that
        // the job caused.
        Intent dialogIntent = shadowOf(context).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        // The foreground path must start the dialog without FLAG_ACTIVITY_CLEAR_TOP; the paused
        // path in the broadcast test expects the flag set.
        assertEquals(0, dialogIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Robolectric.buildActivity(SleepAlertDialogActivity.class, dialogIntent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Double stamps today", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's posted work run before the next started activity
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RootActivityImpl.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());

        // the notification's tap reaches the running app, which shows the message
        app.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Double stamps today", shadowOf(dialog).getMessage().toString());
        assertEquals("お知らせ", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void newTokenIsKeptAndSentToTheServer() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // The token reaches the server on another thread, so the test polls until user "1" holds
        // it.
        AppTestSupport.waitFor(() -> "token-1".equals(server.pushTokens.get("1")));
        assertEquals("token-1", context.getSharedPreferences("cornercafe_1", 0).getString("push_token", null));
    }

    @Test
    public void broadcastMessageTakesTheSamePathInTheForegroundAndInTheBackground() {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Open late tonight");
        new GcmBroadcastReceiver().onReceive(context, push);
        // The receiver handles nothing itself: it starts a service, and with the activity resumed
        // that is GcmIntentService.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        assertEquals("Open late tonight", runAlertJob().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, shadowOf(context).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // After the pause the same push must be routed to GcmSleepIntentService instead, and the
        // activity it leads to must carry FLAG_ACTIVITY_CLEAR_TOP.
        app.pause();
        new GcmBroadcastReceiver().onReceive(context, push);
        started = shadowOf(context).getNextStartedService();
        assertEquals(GcmSleepIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmSleepIntentService.class, started).create().get().onHandleIntent(started);
        runAlertJob();
        assertTrue((shadowOf(context).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void alertStartOpensTheAppWithTheMessage() {
        new AlertStart().onReceive(context, new Intent().putExtra("message", "Closed on Monday"));
        Intent open = shadowOf(context).getNextStartedActivity();
        // AlertStart marks the intent it starts with the type "notification".
        assertEquals("notification", open.getType());
        RootActivityImpl activity = AppTestSupport.launch(Robolectric.buildActivity(RootActivityImpl.class, open));
        ViewGroup root = activity.findViewById(R.id.root_layout);
        // The test takes the view added last to root_layout as the one that opens the message
        // dialog.
        root.getChildAt(root.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Closed on Monday", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Runs the pending alert job as the scheduler would and returns the notification it posted. */
    private Notification runAlertJob() {
        // getPendingJob gives null when no job with this id was scheduled, and then job.getId()
        // throws, failing the test.
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(100000);
        AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
        // Only the job's id and extras are filled in; every other argument is null, false or 0.
        service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null));
        // The job may finish on another thread, so the helper waits until the shadow records
        // jobFinished.
        AppTestSupport.waitFor(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(R.string.app_name);
    }
}
