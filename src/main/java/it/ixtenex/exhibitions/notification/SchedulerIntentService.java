/*
 * Reads every exhibition flagged for notification from the provider and sets one wake-up alarm per
 * row, which later delivers that exhibition's name to AlarmNotificationReceiver. onCreate fetches
 * the AlarmManager and application context that onHandleIntent then uses.
 */
package it.ixtenex.exhibitions.notification;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import it.ixtenex.exhibitions.provider.ExhibitionContract;

public class SchedulerIntentService extends IntentService {
	PendingIntent pi;
	AlarmManager alarmManager;
	/**
	 * Four hours in milliseconds: 4 × 3,600 × 1,000 = 14,400,000.
	 */
	long fourhour = 14400000;
	long tempoProva = System.currentTimeMillis() + 30000;
	Context context;
	String exhibitionName;
	long exhibitionStartDate;

	public SchedulerIntentService() {
		super("SchedulerIntentService");

	}

	@Override
	public void onCreate() {
		super.onCreate();
		alarmManager = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		context = getApplicationContext();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ContentResolver cr = getContentResolver();

		// create the where clause
		String selection = ExhibitionContract.NOTIFICATION + " = 1";

		// create the projection
		String[] projection = {ExhibitionContract._ID, ExhibitionContract.NAME,
				ExhibitionContract.START_DATE };

		Cursor c = cr.query(ExhibitionContract.CONTENT_URI, projection,
				selection, null, null);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				do {
					// Column indexes follow the projection order: 0 id, 1 name, 2 start date in
					// epoch milliseconds.
					exhibitionName = c.getString(1);
					exhibitionStartDate = c.getLong(2);

					Intent i = new Intent(context,
							AlarmNotificationReceiver.class);
					i.putExtra("display", exhibitionName);

					// one alarm per exhibition, keyed by its id
					pi = PendingIntent.getBroadcast(context, c.getInt(0), i,
							PendingIntent.FLAG_UPDATE_CURRENT);
					// Fires four hours before the start time, so a start at 09:00 gives an alarm
					// at 05:00; a trigger time already past fires at once.
					alarmManager.set(AlarmManager.RTC_WAKEUP, exhibitionStartDate-fourhour,
							pi);

				} while (c.moveToNext());
			}
			c.close();
		}

	}
}
