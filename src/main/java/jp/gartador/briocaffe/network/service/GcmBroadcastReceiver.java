/*
 * Routes an incoming push broadcast to one of three intent services. GcmIntentService gets it when
 * RootActivityImpl is active. iBeaconIntentService gets it when the activity is inactive and the
 * action equals this class's own name. GcmSleepIntentService gets it otherwise. The original
 * intent is re-targeted with setComponent and passed on with its extras, so each service reads the
 * same "message" and "push_messages_id". Before routing, the receiver makes sure the notification
 * channel exists and briefly wakes the screen.
 */
package jp.gartador.briocaffe.network.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

import jp.gartador.briocaffe.RootActivityImpl;
import jp.gartador.briocaffe.beacon.service.iBeaconIntentService;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Hands the push message off to an {@code IntentService}, starting it
 * through the wakeful receiver so that the device stays awake while the
 * service is started.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // Creates the channel under the id that AlertJobService later posts to, so the channel
            // exists even before any alert job has run.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId      = context.getPackageName()+".Notification";
                String channelIdName  = "Notice";
                int importance        = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel(channelId, channelIdName, importance);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock turns the screen on and releases itself after 1500 ms, and ON_AFTER_RELEASE
            // keeps the screen lit a little after that.
            WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "NoticeApp");
            wakeLock.acquire(1500);

            if(RootActivityImpl.isActive==true) {

                ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));
                // Result codes only carry meaning for ordered broadcasts, so they are set only
                // there.
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }

            }else {

                String action = intent.getAction();
                if (GcmBroadcastReceiver.class.getName().equals(action)) {
                    if (RootActivityImpl.isActive == false) {

                        // Scan beacon
                        // iBeaconサービス実行構造を確定
                        ComponentName comp = new ComponentName(context.getPackageName(), iBeaconIntentService.class.getName());
                        // iBeaconサービス実行
                        startWakefulService(context, (intent.setComponent(comp)));
                        if (isOrderedBroadcast()) {
                            // The beacon path reports RESULT_CANCELED and returns early, so the
                            // sleep service is not started.
                            setResultCode(Activity.RESULT_CANCELED);
                        }

                        return;
                    }
                }

                ComponentName comp = new ComponentName(context.getPackageName(), GcmSleepIntentService.class.getName());
                startWakefulService(context, (intent.setComponent(comp)));
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }
            }

        }catch (Exception e){
            // Any failure is logged, and the receiver returns without crashing.
            Log.w("GcmBroadcastReceiver", "Failed to handle push message", e);
        }
    }
}
