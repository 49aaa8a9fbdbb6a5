/*
 * Schedules the same AlertJobService job as GcmIntentService, here for pushes that arrive while
 * RootActivityImpl is inactive. It uses type false, which makes the job's popup clear activities
 * above an existing dialog.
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
import android.util.Log;

import jp.gartador.briocaffe.R;

/**
 * Handles the push message by scheduling {@code AlertJobService}.
 */
public class GcmSleepIntentService extends IntentService {

	private SleepReciever receiver = null;

	public GcmSleepIntentService() {
		super("GcmSleepIntentService");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that is not registered throws, so the error is caught and only
		// logged and destruction goes on.
		try{
			if(receiver!=null) {
				getApplicationContext().unregisterReceiver(receiver);
			}
		}catch(Exception ex){
			Log.d("GcmSleepIntentService","Unregister broadcast error");
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {


			// This method has no catch, so a missing extras bundle throws here instead of being
			// ignored.
			Bundle extras = intent.getExtras();
			String message = extras.getString("message");
            String push_messages_id = extras.getString("push_messages_id");

            Resources res = getResources();
            String notice = res.getString(R.string.dialog_notification_title);
            String btn_msg = res.getString(R.string.dialog_button_close);

			PersistableBundle extra = new PersistableBundle();
			extra.putString("button", btn_msg);
			extra.putString("message", message);
			extra.putBoolean("type", false);
            if(push_messages_id!=null&&push_messages_id.length()>0) extra.putString("push_messages_id", push_messages_id);

			// スケジューラ
			JobScheduler scheduler = (JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE);
			ComponentName service = new ComponentName(this, AlertJobService.class);
			// Id 100000 is shared with the other schedulers, so this job replaces any pending
			// alert job and they replace it.
			JobInfo job = new JobInfo.Builder(100000, service)
					.setMinimumLatency(5000)   // 最低5秒待機
					.setOverrideDeadline(60000) // 遅延実行(1分以内)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED) // 従量制の回線は使用しない
                    .setRequiresDeviceIdle(true)
					.setExtras(extra)
					.setRequiresCharging(false)
					.build();
			scheduler.schedule(job);

	}
}
