/*
 * Receives a broadcast and opens SleepAlertDialogActivity with its "message" extra and the
 * "notification" type, so onNewIntent there shows a dialog; CLEAR_TOP closes any activities above
 * an existing instance.
 */
package jp.gartador.briocaffe.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepReciever extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String message = intent.getStringExtra("message");
		
	    Intent popupIntent = new Intent(context, SleepAlertDialogActivity.class);
	    popupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    popupIntent.setType("notification");
	    popupIntent.putExtra("message", message);
	    context.startActivity(popupIntent);
	    
	}
}
