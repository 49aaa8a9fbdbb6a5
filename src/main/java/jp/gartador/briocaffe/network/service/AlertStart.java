/*
 * Receives a broadcast and opens RootActivityImpl with its "message" extra and the "notification"
 * type; NEW_TASK is set because the activity is started from a receiver context rather than from
 * an activity.
 */
package jp.gartador.briocaffe.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.briocaffe.RootActivityImpl;

public class AlertStart extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {

        String message = intent.getStringExtra("message");

        Intent popupIntent = new Intent(context, RootActivityImpl.class);
        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        popupIntent.setType("notification");
        popupIntent.putExtra("message", message);
        context.startActivity(popupIntent);

    }
}
