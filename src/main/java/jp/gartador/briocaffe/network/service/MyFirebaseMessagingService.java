/*
 * Handles Firebase Cloud Messaging callbacks. A data message becomes the same AlertJobService job
 * the GCM services schedule, with type true whatever the activity state. A refreshed registration
 * token is saved through ServerClock and passed to a live RootActivityImpl.
 */
package jp.gartador.briocaffe.network.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.res.Resources;
import android.os.PersistableBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

import app.storage.ServerClock;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; a message with no "message" entry still schedules a job
        // with a null message.
        Map<String, String> data = message.getData();

        try
        {
            String messageText = data.get("message");
            String push_messages_id = data.get("push_messages_id");

            Resources res = getResources();
            String notice = res.getString(R.string.dialog_notification_title);
            String btn_msg = res.getString(R.string.dialog_button_close);

            PersistableBundle extra = new PersistableBundle();
            extra.putString("message", messageText);
            extra.putString("button", btn_msg);
            extra.putString("message", messageText);
            extra.putBoolean("type", true);
            if(push_messages_id!=null&&push_messages_id.length()>0) extra.putString("push_messages_id", push_messages_id);

            // スケジューラ
            JobScheduler scheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
            ComponentName service = new ComponentName(this, AlertJobService.class);
            // Sharing id 100000 with GcmIntentService and GcmSleepIntentService means a new
            // message replaces a still-pending alert from any path.
            JobInfo job = new JobInfo.Builder(100000, service)
                    .setMinimumLatency(5000)   // 最低5秒待機
                    .setOverrideDeadline(60000) // 遅延実行(1分以内)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED) // 従量制の回線は使用しない
                    .setRequiresDeviceIdle(true)
                    .setExtras(extra)
                    .setRequiresCharging(false)
                    .build();
            // If scheduling throws, the exception is swallowed and the message gets no alert.
            scheduler.schedule(job);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onNewToken(String token) {

        // ServerClock Instance取得
        ServerClock serverClock=ServerClock.getInstance(getApplicationContext());

        // The token is saved before the activity is told, so it is kept even when no activity
        // exists.
        serverClock.saveToken(token);

        // The activity is told only when RootActivityImpl has been created in this process.
        if (RootActivityImpl.instance != null) RootActivityImpl.instance.updatePushToken(token);
    }
}
