/*
 * Relays a broadcast's "message" and "UUID" extras to iBeaconAlertDialogActivity, with type
 * "notification" and the UUID under lowercase "uuid". NEW_TASK is needed because a receiver
 * Context has no activity task to start from.
 */
package jp.gartador.briocaffe.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class iBeaconReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra( "message" );
        String uuid = intent.getStringExtra( "UUID" );
        Intent i = new Intent( context, iBeaconAlertDialogActivity.class );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setType("notification");
        i.putExtra("message", message);
        i.putExtra("uuid", uuid);
        context.startActivity( i );
    }
}
