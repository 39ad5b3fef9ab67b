/*
 * Starts SchedulerIntentService on any broadcast it receives, without checking the action, so the
 * reminder alarms are set again from the database.
 */
package it.ixtenex.exhibitions.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, SchedulerIntentService.class);
		context.startService(i);
	}

}
