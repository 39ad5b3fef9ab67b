/*
 * Tests the detail screen end to end. Each test inserts a row through TestSupport, starts
 * ExhibitionDetailActivity with the row's Uri and waits for the fragment to show its main
 * container. Menu actions go through TestSupport.menu and select. They are checked by the intents
 * they start, the alarms they schedule, the dialogs they open or the provider rows they write.
 * Fixed 2099 dates keep the formatted strings stable.
 */
package it.ixtenex.exhibitions.fragments;

import static it.ixtenex.exhibitions.TestSupport.context;
import static it.ixtenex.exhibitions.TestSupport.insert;
import static it.ixtenex.exhibitions.TestSupport.menu;
import static it.ixtenex.exhibitions.TestSupport.select;
import static it.ixtenex.exhibitions.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.widget.ShareActionProvider;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import it.ixtenex.exhibitions.ExhibitionDetailActivity;
import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.TestSupport;
import it.ixtenex.exhibitions.provider.ExhibitionContract;

/** The detail screen, run from ExhibitionDetailActivity started as the list starts it. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionDetailTest {

  /**
   * Midnight on 10 March 2099 in the default time zone.
   */
  private static final long START = start();

  private ExhibitionDetailActivity activity;
  private Uri row;

  private static long start() {
    Calendar c = Calendar.getInstance();
    // clear drops the current time of day, so START is exactly midnight.
    c.clear();
    // Calendar months start at 0, so 2 is March.
    c.set(2099, 2, 10);
    return c.getTimeInMillis();
  }

  private void open(String name, String city, String province, int days, int target)
      throws Exception {
    // Type 3 is the one that detailShowsTheExhibition expects to read Internazionale.
    show(insert(name, city, province, START, days, 3, target));
  }

  private void show(Uri exhibition) throws Exception {
    row = exhibition;
    Intent intent = new Intent(context(), ExhibitionDetailActivity.class);
    intent.putExtra("exhibition", row);
    activity = Robolectric.buildActivity(ExhibitionDetailActivity.class, intent).setup().get();
    // waitUntil polls until the fragment makes its main container visible.
    waitUntil(() -> view(R.id.detail_main_container).getVisibility() == View.VISIBLE);
  }

  /**
   * The activity's layout tags the fragment "detail", the same tag ExhibitionDetailActivity looks
   * up.
   */
  private ExhibitionDetailFragment detail() {
    return (ExhibitionDetailFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("detail");
  }

  /** Shows another row in the same fragment, as the two-pane list does. */
  private void showNext(Uri exhibition, String name) throws Exception {
    row = exhibition;
    // Reuses the fragment already on screen, unlike show, which builds a new activity.
    detail().showExhibition(row);
    waitUntil(() -> text(R.id.nameTextView).equals(name));
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private String text(int id) {
    return ((TextView) view(id)).getText().toString();
  }

  /**
   * Each call consumes the next recorded intent, so a second call sees the following one or null.
   */
  private Intent started() {
    return shadowOf(activity).getNextStartedActivity();
  }

  @Test
  public void detailShowsTheExhibition() throws Exception {
    open("Fiera Uno", "Cantù", "Como", 2, 2);
    assertEquals("Fiera Uno", text(R.id.nameTextView));
    // START plus two days gives the end date 12-03-2099.
    assertEquals("Dal 10-03-2099 al 12-03-2099", text(R.id.dateTextView));
    assertEquals("Cantù (Como)", text(R.id.placeTextView));
    assertEquals("Edizione n. 7", text(R.id.editionNumberTextView));
    assertEquals("QUALIFICA", text(R.id.typeHeader));
    assertEquals("Internazionale", text(R.id.typeTextView));
    assertEquals("Pubblico generico", text(R.id.targetTextView));
    assertEquals("Ente Fiera", text(R.id.organizerTextView));
  }

  @Test
  public void singleDayInTheProvinceTownHidesAnAudienceOfZero() throws Exception {
    // A length of 0 days, a city equal to its province and target 0 test the three short forms at
    // once.
    open("Fiera Due", "Como", "Como", 0, 0);
    assertEquals("Il 10-03-2099", text(R.id.dateTextView));
    assertEquals("Como", text(R.id.placeTextView));
    // Target 0 hides both the header and the value.
    assertEquals(View.GONE, view(R.id.targetHeader).getVisibility());
    assertEquals(View.GONE, view(R.id.targetTextView).getVisibility());
    // Loading a row that has a target into the same fragment must make the hidden views visible
    // again.
    showNext(insert("Fiera Tre", "Como", "Como", START, 0, 3, 2), "Fiera Tre");
    assertEquals("Pubblico generico", text(R.id.targetTextView));
    assertEquals(View.VISIBLE, view(R.id.targetTextView).getVisibility());
  }

  @Test
  public void anExhibitionThatIsGoneOpensAnEmptyDetail() throws Exception {
    // No row with id 999 was inserted, so the query finds nothing.
    show(Uri.withAppendedPath(ExhibitionContract.CONTENT_URI, "999"));
    assertEquals("", text(R.id.nameTextView));
  }

  private int starred() {
    // Reads the row straight from the provider, to check that the star was written and not only
    // drawn.
    Cursor c = context().getContentResolver().query(row, null, null, null, null);
    c.moveToFirst();
    int starred = c.getInt(c.getColumnIndex(ExhibitionContract.STARRED));
    c.close();
    return starred;
  }

  private int starIcon() {
    // Builds a fresh menu each time, so the icon reflects the current starred state.
    return shadowOf(menu(activity).findItem(R.id.menu_star).getIcon()).getCreatedFromResId();
  }

  @Test
  public void starAndUnstarWriteThroughTheProvider() throws Exception {
    open("Fiera Uno", "Cantù", "Como", 2, 1);
    assertEquals(R.drawable.ic_action_star, starIcon());
    select(activity, menu(activity), R.id.menu_star);
    assertEquals(1, starred());
    assertEquals(R.drawable.ic_action_starred, starIcon());
    select(activity, menu(activity), R.id.menu_star);
    assertEquals(0, starred());
    assertEquals(R.drawable.ic_action_star, starIcon());
  }

  @Test
  public void remindersBeforeIcsKeepOneAlarmPerExhibition() throws Exception {
    open("Fiera Uno", "Cantù", "Como", 2, 1);
    Uri uno = row;
    // With SDK_INT at 13, the add item is checked below through AlarmManager rather than by a
    // calendar intent.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 13);
    select(activity, menu(activity), R.id.menu_add);
    showNext(insert("Fiera Due", "Como", "Como", START, 1, 3, 1), "Fiera Due");
    select(activity, menu(activity), R.id.menu_add);
    AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
    // One alarm for each exhibition: Fiera Uno and Fiera Due.
    assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    showNext(uno, "Fiera Uno");
    // Adding again for an exhibition that already has an alarm removes it, which leaves only Fiera
    // Due's.
    select(activity, menu(activity), R.id.menu_add);
    List<ScheduledAlarm> left = shadowOf(alarms).getScheduledAlarms();
    assertEquals(1, left.size());
    assertEquals("Fiera Due",
        shadowOf(left.get(0).operation).getSavedIntent().getStringExtra("display"));
  }

  /** A calendar with an event on every day. */
  public static class BusyCalendar extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
        String order) {
      // The row's two values assume a two-column projection; MatrixCursor rejects a row of a
      // different length.
      MatrixCursor cursor = new MatrixCursor(projection);
      // One row for any query, so every date looks busy.
      cursor.addRow(new Object[] { 1, "Riunione" });
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      // No MIME types are served; only query matters here.
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void addToCalendarInsertsAnEventOrAsksOnBusyDates() throws Exception {
    open("Fiera Uno", "Cantù", "Como", 2, 1);
    Menu menu = menu(activity);
    select(activity, menu, R.id.menu_add);
    Intent event = started();
    assertEquals(Intent.ACTION_INSERT, event.getAction());
    assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
    assertEquals("Fiera Uno", event.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals("Edizione n. 7\nQualifica: Internazionale\nDestinatari: Operatori e pubblico"
        + "\nOrganizzatore: Ente Fiera", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
    assertEquals("Cantù (Como)", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
    // Begin is START and end is two days later, matching the row's length.
    assertEquals(START, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    assertEquals(START + 2 * TestSupport.DAY,
        event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

    // Registering under CalendarContract.AUTHORITY sends the fragment's calendar queries to
    // BusyCalendar from here on.
    Robolectric.buildContentProvider(BusyCalendar.class).create(CalendarContract.AUTHORITY);
    select(activity, menu, R.id.menu_add);
    // On a busy date nothing starts until the user answers the dialog.
    assertNull(started());
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    TestSupport.idle();
    // Confirming opens the calendar at START's time instead of an insert form.
    assertEquals(Uri.parse("content://com.android.calendar/time/" + START), started().getData());
  }

  @Test
  public void shareCarriesNameDateAndPlace() throws Exception {
    open("Fiera Uno", "Cantù", "Como", 2, 1);
    // The test relies on building the menu to set the share intent.
    menu(activity);
    // ActivityChooserModel is reached by reflection; get returns the model for the default share
    // history file, and getIntent returns the intent held for sharing.
    Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
    Method get = model.getMethod("get", android.content.Context.class, String.class);
    Method getIntent = model.getMethod("getIntent");
    get.setAccessible(true);
    getIntent.setAccessible(true);
    Intent share = (Intent) getIntent.invoke(get.invoke(null, activity,
        ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals(context().getString(R.string.share_exhibition,
        "Fiera Uno. Dal 10-03-2099 al 12-03-2099. Cantù (Como)"),
        share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void searchTheWebAddsFieraAndTheCity() throws Exception {
    open("Salone Uno", "Cantù", "Como", 2, 1);
    // The query puts Fiera in front and adds the city, without the province.
    select(activity, menu(activity), R.id.menu_browser);
    Intent search = started();
    assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
    assertEquals("Fiera Salone Uno Cantù", search.getStringExtra(SearchManager.QUERY));
  }

  @Test
  public void placeButtonOpensAMapOnlyWhenOneIsThere() throws Exception {
    open("Fiera Uno", "Cantù", "Como", 2, 1);
    view(R.id.placeImageButton).performClick();
    // With no activity to resolve the geo intent, the click starts nothing.
    assertNull(started());
    Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Cantù (Como)"));
    ResolveInfo map = new ResolveInfo();
    map.activityInfo = new android.content.pm.ActivityInfo();
    map.activityInfo.packageName = "maps";
    map.activityInfo.name = "Map";
    // Registering a resolver for this exact geo Uri is what lets the second click go through.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(geo, map);
    view(R.id.placeImageButton).performClick();
    assertEquals(geo.getData(), started().getData());
  }
}
