/*
 * Turns a push intent sent while RootActivityImpl is active into an AlertJobService job. It copies
 * the message and the optional push id into job extras with type true and schedules the job.
 */
package jp.gartador.briocaffe.network.service;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PersistableBundle;

import jp.gartador.briocaffe.R;

/**
 * Handles the push message by scheduling {@code AlertJobService}.
 */
public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {

            // If the intent carries no extras, the resulting exception is caught below and no job
            // is scheduled.
            Bundle extras = intent.getExtras();
            String message = extras.getString("message");
            String push_messages_id = extras.getString("push_messages_id");

            Resources res = getResources();
            String notice = res.getString(R.string.dialog_notification_title);
            String btn_msg = res.getString(R.string.dialog_button_close);

            PersistableBundle extra = new PersistableBundle();
            extra.putString("message", message);
            extra.putString("button", btn_msg);
            extra.putString("message", message);
            extra.putBoolean("type", true);
            if(push_messages_id!=null&&push_messages_id.length()>0) extra.putString("push_messages_id", push_messages_id);

            // スケジューラ
            JobScheduler scheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
            ComponentName service = new ComponentName(this, AlertJobService.class);
            // All three schedulers use job id 100000, so scheduling replaces any still-pending job
            // with that id and only the newest message is alerted. The job waits at least 5 s; the
            // unmetered-network and idle constraints can delay it further, but the 60 s override
            // deadline runs it even if they are not met.
            JobInfo job = new JobInfo.Builder(100000, service)
                    .setMinimumLatency(5000)   // 最低5秒待機
                    .setOverrideDeadline(60000) // 遅延実行(1分以内)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED) // 従量制の回線は使用しない
                    .setRequiresDeviceIdle(true)
                    .setExtras(extra)
                    .setRequiresCharging(false)
                    .build();
            scheduler.schedule(job);

        }catch (Exception e){

        }
    }
}
