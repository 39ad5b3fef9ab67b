/*
 * Static helpers the Robolectric tests share. Rows go in through the real ContentResolver and
 * provider, launches skip the wizard, and the main looper is driven by hand so posted work and
 * loader results arrive.
 */
package it.ixtenex.exhibitions;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.ixtenex.exhibitions.provider.ExhibitionContract;

/** Rows, launches, menus and waits that the tests share. */
public class TestSupport {

  /**
   * Milliseconds in a day: 86,400,000.
   */
  public static final long DAY = 24L * 60 * 60 * 1000;

  public static Context context() {
    return RuntimeEnvironment.getApplication();
  }

  public static long inDays(int days) {
    // DAY is long, so days * DAY is long arithmetic; negative days give past times, e.g.
    // inDays(-10) is ten days ago.
    return System.currentTimeMillis() + days * DAY;
  }

  /** Inserts a row through the ContentResolver. */
  public static Uri insert(String name, String city, String province, long start, int lengthDays,
      int type, int target) {
    ContentValues cv = new ContentValues();
    cv.put(ExhibitionContract.NAME, name);
    cv.put(ExhibitionContract.EDITION_NUMBER, "7");
    cv.put(ExhibitionContract.CITY, city);
    cv.put(ExhibitionContract.PROVINCE, province);
    cv.put(ExhibitionContract.START_DATE, start);
    // A lengthDays of 0 makes the end equal the start, a single-day exhibition.
    cv.put(ExhibitionContract.END_DATE, start + lengthDays * DAY);
    // The year is fixed, whatever start is.
    cv.put(ExhibitionContract.YEAR, 2099);
    cv.put(ExhibitionContract.TYPE, type);
    cv.put(ExhibitionContract.TARGET, target);
    cv.put(ExhibitionContract.ORGANIZER, "Ente Fiera");
    return context().getContentResolver().insert(ExhibitionContract.CONTENT_URI, cv);
  }

  public static void set(Uri row, String column, int value) {
    ContentValues cv = new ContentValues();
    cv.put(column, value);
    // No selection is given, so the provider's handling of the row Uri alone picks the row.
    context().getContentResolver().update(row, cv, null, null);
  }

  /** Starts the launcher activity of the manifest, past the first run. */
  public static ActivityController<ExhibitionActivity> launch() {
    // Written before the launch so ExhibitionActivity goes straight to the list instead of the
    // wizard.
    context().getSharedPreferences(ExhibitionActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putBoolean("setup_done", true).commit();
    Intent launcher = context().getPackageManager()
        .getLaunchIntentForPackage(context().getPackageName());
    ActivityController<ExhibitionActivity> controller = Robolectric
        .buildActivity(ExhibitionActivity.class, launcher).setup();
    idle();
    return controller;
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds; loaders load on background threads. */
  public static void waitUntil(Callable<Boolean> condition) throws Exception {
    // At most 300 rounds of 10 ms each, about three seconds, before the final check.
    for (int i = 0; i < 300 && !condition.call(); i++) {
      idle();
      Thread.sleep(10);
    }
    idle();
    // The last idle and check run even after a timeout, so a failure reports this message.
    assertTrue("condition not reached", condition.call());
  }

  /** The options menu as the window builds it: the activity's items and its fragments'. */
  public static Menu menu(Activity activity) {
    Menu menu = new MenuBuilder(activity);
    activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
    // Preparing after creating mirrors the window, so items that depend on state, such as the star
    // icon, are already updated.
    activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
    return menu;
  }

  public static MenuItem select(Activity activity, Menu menu, int id) {
    MenuItem item = menu.findItem(id);
    // Idling afterwards runs anything the selection posted.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    idle();
    return item;
  }
}
