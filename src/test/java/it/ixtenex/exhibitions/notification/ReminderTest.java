/*
 * Drives the reminder path end to end under Robolectric: a boot broadcast starts
 * SchedulerIntentService, the test runs it by hand, it sets an alarm for each row flagged with
 * NOTIFICATION, and firing that alarm posts a notification naming the exhibition. Rows must be
 * inserted before the service handles its intent.
 */
package it.ixtenex.exhibitions.notification;

import static it.ixtenex.exhibitions.TestSupport.context;
import static it.ixtenex.exhibitions.TestSupport.inDays;
import static it.ixtenex.exhibitions.TestSupport.insert;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.TestSupport;
import it.ixtenex.exhibitions.provider.ExhibitionContract;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

  @Test
  public void bootSetsAlarmsForFlaggedRowsThatPostTheReminder() {
    // The expected trigger comes from this start: four hours earlier, 4 * 60 * 60 * 1000 =
    // 14,400,000 ms.
    long start = inDays(30);
    TestSupport.set(insert("Fiera Uno", "Milano", "Milano", start, 1, 1, 1),
        ExhibitionContract.NOTIFICATION, 1);
    // Left unflagged, so the single alarm asserted below shows that rows without NOTIFICATION get
    // none.
    insert("Fiera Due", "Milano", "Milano", inDays(40), 1, 1, 1);

    context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    TestSupport.idle();
    Intent scheduler = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(SchedulerIntentService.class.getName(), scheduler.getComponent().getClassName());
    // Robolectric only records started services, so the recorded intent is replayed through a
    // built IntentService to do the scheduling.
    Robolectric.buildIntentService(SchedulerIntentService.class, scheduler).create().handleIntent();

    AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
    assertEquals(1, scheduled.size());
    assertEquals(start - 4 * 60 * 60 * 1000, scheduled.get(0).getTriggerAtMs());

    // Firing delivers the alarm's pending intent, and the posted text must be reminder_exhibition
    // formatted with the flagged row's name.
    shadowOf(alarms).fireAlarm(scheduled.get(0));
    TestSupport.idle();
    NotificationManager notifications = (NotificationManager) context()
        .getSystemService(Context.NOTIFICATION_SERVICE);
    List<Notification> posted = shadowOf(notifications).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals(context().getString(R.string.reminder_exhibition, "Fiera Uno"),
        posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
  }
}
