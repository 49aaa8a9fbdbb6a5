/*
 * Runs the scheduled alert job: on a background thread it reads the message and type from the job
 * extras, posts a notification whose tap opens RootActivityImpl with a title, button label and the
 * message, then starts SleepAlertDialogActivity as a popup with the same message.
 * GcmIntentService, GcmSleepIntentService and MyFirebaseMessagingService schedule these jobs with
 * type true or false. The job stays open from onStartJob until jobFinished is called at the end of
 * that thread.
 */
package jp.gartador.briocaffe.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class AlertJobService extends JobService {

    /**
     * Gives the small icon resource that the notification builder below uses.
     */
    private int getNotificationIcon() {
        int useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) ? R.drawable.info_icon_transfer : R.drawable.info_icon_transfer;
        return useWhiteIcon;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        // The work runs off the main thread, and returning true below tells the scheduler the job
        // is still running until jobFinished is called from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                PersistableBundle extra = params.getExtras();
                String message = extra.getString("message");
                // type is false only for jobs from GcmSleepIntentService; a missing key also reads
                // as false.
                boolean type = extra.getBoolean("type");

                Resources res = getResources();
                String notice = res.getString(R.string.dialog_notification_title);
                String btn_msg = res.getString(R.string.dialog_button_close);

                String ticker = res.getString(R.string.app_name) + "より";
                ticker += "お知らせ";

                Intent intent = new Intent(getApplicationContext(), RootActivityImpl.class);
                // NEW_TASK and CLEAR_TOP make a tap bring RootActivityImpl forward and close any
                // activities above it in its task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setType("notification");
                intent.putExtra("title", notice);
                intent.putExtra("button", btn_msg);
                intent.putExtra("message", message);

                PendingIntent pendingIntent = null;
                // Android 12 and later need a mutability flag on a PendingIntent, so IMMUTABLE is
                // added there; with request code 0 and FLAG_UPDATE_CURRENT, each new alert
                // overwrites the extras of the one existing pending intent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                String channelId = getPackageName() + ".Notification";
                String channelIdName = notice;
                String channelDescription = getPackageName();
                int importance = NotificationManager.IMPORTANCE_DEFAULT;

                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // Channels exist only from Android O. The id matches the one GcmBroadcastReceiver
                // creates, and re-creating an existing channel updates only its name and
                // description, so the sound and lights set here apply only when this call creates
                // the channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel mChannel = new NotificationChannel(channelId, channelIdName, importance);
                    mChannel.setDescription(channelDescription);
                    mChannel.enableLights(true);
                    mChannel.setShowBadge(false);
                    mChannel.setSound(uri, null);

                    mNotificationManager.createNotificationChannel(mChannel);
                }

                Notification.Builder builder = new Notification.Builder(
                        getApplicationContext())
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(getNotificationIcon())
                        .setTicker(ticker)
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setOngoing(false)
                        .setAutoCancel(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId(channelId);
                }

                Notification notification = builder.build();
                // The pattern alternates off and on in milliseconds: wait 0, vibrate 100, pause
                // 300, vibrate 1000.
                long[] vibrate = {0, 100, 300, 1000};

                notification.vibrate = vibrate;
                notification.defaults |= Notification.DEFAULT_LIGHTS;

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed id means each alert replaces the previous notification instead of
                // stacking.
                notificationManager.notify(R.string.app_name, notification);

                Intent popupIntent = new Intent(getApplicationContext(), SleepAlertDialogActivity.class);
                // Only the false type, from GcmSleepIntentService, clears activities above an
                // existing dialog activity.
                if (!type) {
                    popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                popupIntent.setType("notification");
                popupIntent.putExtra("message", message);
                startActivity(popupIntent);

                // 終了を知らせる
                jobFinished(params, false);

            }
        }).start();

        return true;
    }

    // システムにより強制終了された場合はコール
    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the scheduler not to retry the job after it has been stopped.
        jobFinished(params, false);
        return false;
    }

}
