/*
 * Turns an incoming beacon message into a system notification and a broadcast inside the package.
 * onHandleIntent reads "message" and "UUID" and posts a notification whose tap opens
 * RootActivityImpl with the message. It then broadcasts the message and UUID to this package.
 * Last, it releases the wake lock taken by a WakefulBroadcastReceiver that started it.
 */
package jp.gartador.briocaffe.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import jp.gartador.briocaffe.R;
import jp.gartador.briocaffe.RootActivityImpl;

public class iBeaconIntentService extends IntentService {

    private NotificationManager notificationManager;
    private Notification notification;

    public iBeaconIntentService() {
        // The string passed up only names the IntentService worker thread.
        super("GcmSleepIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        final String message = extras.getString("message");
        final String uuid = extras.getString("UUID");

        Resources r = getResources();
        String title = r.getString(R.string.dialog_notification_title);
        String button = r.getString(R.string.dialog_button_close);
        // Notification通知
        final Intent intent2 = new Intent(getApplicationContext(), RootActivityImpl.class);
        intent2.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        intent2.setType("notification");
        intent2.putExtra("title", title);
        intent2.putExtra("button", button);
        intent2.putExtra("message", message);

        // FLAG_UPDATE_CURRENT with request code 0 gives one shared PendingIntent whose extras are
        // replaced by the newest message. API 31 and later also need a mutability flag, hence
        // FLAG_IMMUTABLE.
        int pflags = PendingIntent.FLAG_UPDATE_CURRENT;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pflags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                intent2,
                pflags
        );

        // The title is the app name plus "より"; the ticker adds "お知らせ" after that.
        String str_title = r.getString(R.string.app_name);
        str_title += "より";

        String ticker = str_title;
        ticker += "お知らせ";

        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.info_icon)
                .setTicker(ticker)
                .setContentTitle(str_title)
                .setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setChannelId(getPackageName() + ".Notification");

        notification = builder.build();
        // The vibration pattern waits 0 ms, vibrates for 100 ms, pauses for 300 ms, then vibrates
        // for 1000 ms.
        notification.vibrate = new long[]{0, 100, 300, 1000};
        notification.defaults |= Notification.DEFAULT_LIGHTS;
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Using R.string.app_name as the notification id means each new notification replaces the
        // previous one instead of stacking.
        notificationManager.notify(R.string.app_name, this.notification);

        Intent i = new Intent();
        i.putExtra("message", message);
        i.putExtra("UUID", uuid);
        i.setAction( getPackageName() + ".ibeacon.recieve" );
        // setPackage limits delivery to receivers inside this app.
        i.setPackage( getPackageName() );
        this.sendBroadcast( i );

        // Releases the wake lock held for this intent when it was started through
        // WakefulBroadcastReceiver.startWakefulService; it stays last so the lock covers all the
        // work above.
        androidx.legacy.content.WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }

}
