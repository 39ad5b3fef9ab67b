/*
 * Turns an alarm broadcast into a status-bar reminder that opens ExhibitionActivity when tapped;
 * the exhibition name comes from the "display" extra that SchedulerIntentService puts on each
 * alarm intent.
 */
package it.ixtenex.exhibitions.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import it.ixtenex.exhibitions.ExhibitionActivity;
import it.ixtenex.exhibitions.R;

public class AlarmNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extra = intent.getExtras();
		// An intent with no extras posts nothing.
		if (extra != null) {
			String display = extra.getString("display");
			Intent i = new Intent(context, ExhibitionActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with no flags, so every reminder shares one PendingIntent.
			PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);

			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context);
			builder.setContentIntent(pi).setWhen(System.currentTimeMillis())
					.setTicker(context.getString(R.string.app_name))
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(context.getString(R.string.reminder))
					.setContentText(context.getString(R.string.reminder_exhibition, display));
			// Fixed id 0: a later reminder replaces the one already shown rather than adding
			// another.
			mNotificationManager.notify(0, builder.build());
		}

	}
}
