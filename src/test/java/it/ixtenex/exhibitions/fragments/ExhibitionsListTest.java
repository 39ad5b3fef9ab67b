/*
 * Exercises the list screens through the launched ExhibitionActivity. Rows are inserted before
 * launch, and every check waits for the adapter of the fragment in R.id.container to reach a row
 * count, since cursors load on background threads. Helpers render single rows and headers straight
 * from the adapter, so checks do not depend on what is on screen. Tests cover headers, search,
 * sorting, the period filter, favourites, two panes and state kept across recreation.
 */
package it.ixtenex.exhibitions.fragments;

import static it.ixtenex.exhibitions.TestSupport.context;
import static it.ixtenex.exhibitions.TestSupport.idle;
import static it.ixtenex.exhibitions.TestSupport.inDays;
import static it.ixtenex.exhibitions.TestSupport.insert;
import static it.ixtenex.exhibitions.TestSupport.menu;
import static it.ixtenex.exhibitions.TestSupport.select;
import static it.ixtenex.exhibitions.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.view.Menu;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.ixtenex.exhibitions.AboutActivity;
import it.ixtenex.exhibitions.ExhibitionActivity;
import it.ixtenex.exhibitions.ExhibitionDetailActivity;
import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.TestSupport;
import it.ixtenex.exhibitions.adapter.ExhibitionsAdapter;
import it.ixtenex.exhibitions.provider.ExhibitionContract;
import it.ixtenex.exhibitions.util.Filter;

/** The lists, run from ExhibitionActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class ExhibitionsListTest {

  private ActivityController<ExhibitionActivity> controller;
  private ExhibitionActivity activity;

  private void launch() {
    controller = TestSupport.launch();
    activity = controller.get();
  }

  private StickyListHeadersListFragment shown() {
    return (StickyListHeadersListFragment) activity.getSupportFragmentManager()
        .findFragmentById(R.id.container);
  }

  private ExhibitionsAdapter adapter() {
    return (ExhibitionsAdapter) shown().getListView().getAdapter();
  }

  private void waitRows(final int count) throws Exception {
    // The fragment, its view and the cursor can each still be missing while the load runs, so all
    // are checked before the count.
    waitUntil(() -> shown() != null && shown().getView() != null
        && adapter().getCursor() != null && adapter().getCount() == count);
  }

  private View field(int position, int id) {
    // Renders the row fresh from the adapter, so positions off screen can be checked too.
    View row = adapter().getView(position, null, shown().getListView().getWrappedList());
    return row.findViewById(id);
  }

  private String text(int position, int id) {
    return ((TextView) field(position, id)).getText().toString();
  }

  private String header(int position) {
    View header = adapter().getHeaderView(position, null, shown().getListView());
    return ((TextView) header.findViewById(R.id.text)).getText().toString();
  }

  private String emptyText() {
    return ((TextView) shown().getView().findViewById(R.id.empty)).getText().toString();
  }

  private void click(int position) {
    // Goes through the real item-click path with the adapter's id, as a tap would.
    shown().getListView().getWrappedList().performItemClick(null, position,
        adapter().getItemId(position));
    idle();
  }

  private static long date(int year, int month, int day) {
    Calendar c = Calendar.getInstance();
    // clear removes the time of day, so each date is midnight; months are zero-based.
    c.clear();
    c.set(year, month, day);
    return c.getTimeInMillis();
  }

  @Test
  public void listShowsExhibitionsNotEndedUnderMonthHeaders() throws Exception {
    Uri uno = insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    // The notification flag is what makes the row's image container visible below.
    TestSupport.set(uno, ExhibitionContract.NOTIFICATION, 1);
    long due = inDays(40);
    insert("Fiera Due", "Cantù", "Como", due, 0, 2, 2);
    // Started ten days ago and ended eight days ago, so it must not appear: two rows, not three.
    insert("Fiera Finita", "Lodi", "Lodi", inDays(-10), 2, 1, 1);
    launch();
    waitRows(2);
    assertEquals(View.VISIBLE, shown().getListView().getVisibility());
    assertEquals(View.GONE, shown().getView().findViewById(R.id.progress).getVisibility());
    assertEquals("Fiera Uno", text(0, R.id.nameTextView));
    assertEquals("Milano", text(0, R.id.placeTextView));
    assertEquals(View.VISIBLE, field(0, R.id.endDateTextView).getVisibility());
    assertEquals(View.VISIBLE, field(0, R.id.container_image).getVisibility());
    assertEquals("Cantù (Como)", text(1, R.id.placeTextView));
    assertEquals(new SimpleDateFormat("EEE d").format(new Date(due)),
        text(1, R.id.startDateTextView));
    // Fiera Due lasts 0 days, so it shows no end date, and it has no notification, so it shows no
    // image.
    assertEquals(View.GONE, field(1, R.id.endDateTextView).getVisibility());
    assertEquals(View.GONE, field(1, R.id.container_image).getVisibility());
    // Headers name the month in upper case, e.g. MARCH 2099 in an English locale.
    assertEquals(new SimpleDateFormat("MMMM yyyy").format(new Date(due)).toUpperCase(),
        header(1));
  }

  @Test
  public void emptyListSaysNoExhibition() throws Exception {
    launch();
    waitRows(0);
    assertEquals(context().getString(R.string.no_exhibition), emptyText());
  }

  @Test
  public void searchAsYouTypeHighlightsAndSortWarns() throws Exception {
    insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    insert("Mostra Due", "Lodi", "Lodi", inDays(20), 2, 1, 1);
    launch();
    waitRows(2);
    Menu menu = menu(activity);
    // The action view wraps the SearchView the fragment sets.
    ViewGroup wrapper = (ViewGroup) menu.findItem(R.id.menu_search).getActionView();
    ((SearchView) wrapper.getChildAt(0)).setQuery("UNO", false);
    // Only Fiera Uno matches, regardless of case, so one row is left.
    waitRows(1);
    Spanned name = (Spanned) ((TextView) field(0, R.id.nameTextView)).getText();
    ForegroundColorSpan span = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
    // In "Fiera Uno" the match "Uno" spans characters 6 to 9, the end being exclusive.
    assertEquals(6, name.getSpanStart(span));
    assertEquals(9, name.getSpanEnd(span));
    // While a query is active, sorting is refused with a toast.
    select(activity, menu, R.id.menu_sort);
    assertEquals(context().getString(R.string.alert_sort_during_search),
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void sortByProvinceMakesProvinceHeaders() throws Exception {
    insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    insert("Fiera Due", "Cantù", "Como", inDays(40), 2, 1, 1);
    launch();
    waitRows(2);
    Menu menu = menu(activity);
    // Called directly rather than through select, so no idle runs before the next check.
    activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
        menu.findItem(R.id.submenu_province_sort));
    // Until the new order is loaded, the rows shown still draw.
    assertEquals("Fiera Uno", text(0, R.id.nameTextView));
    // Sorted by province, Como comes before Milano, so the first header is COMO and its row is
    // Cantù.
    waitUntil(() -> adapter().getCount() == 2 && header(0).equals("COMO"));
    assertEquals("Cantù", text(0, R.id.placeTextView));
    select(activity, menu, R.id.submenu_data_sort);
    // Back in date order, the earlier Fiera Uno comes first again.
    waitUntil(() -> adapter().getCount() == 2 && text(0, R.id.nameTextView).equals("Fiera Uno"));
  }

  /** Lists a March and a June fair of 2099 and opens the period dialog over them. */
  private void openPeriodDialogOverMarchAndJune() throws Exception {
    // Months are zero-based: 2 is March and 5 is June.
    insert("Fiera Marzo", "Milano", "Milano", date(2099, 2, 10), 2, 1, 1);
    insert("Fiera Giugno", "Lodi", "Lodi", date(2099, 5, 20), 2, 1, 1);
    launch();
    waitRows(2);
    select(activity, menu(activity), R.id.menu_filter_period);
  }

  /** Picks 1 May 2099 and presses OK: only the June fair is left. */
  private void okFromMay(AlertDialog dialog) throws Exception {
    ((DatePicker) dialog.findViewById(R.id.startDatePicker)).updateDate(2099, 4, 1);
    // The date set just before is 1 May, month 4 being zero-based, which lies between the two
    // start dates.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitRows(1);
    assertEquals("Fiera Giugno", text(0, R.id.nameTextView));
  }

  @Test
  public void periodFilterKeepsLaterStartsAndCancelClearsIt() throws Exception {
    openPeriodDialogOverMarchAndJune();
    okFromMay((AlertDialog) ShadowDialog.getLatestDialog());

    select(activity, menu(activity), R.id.menu_filter_period);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
        .performClick();
    // Cancel removes the filter, so both rows come back.
    waitRows(2);
  }

  @Test
  public void periodDialogSurvivesRecreationAndItsOkStillFilters() throws Exception {
    openPeriodDialogOverMarchAndJune();
    // After recreation, the dialog fragment tagged "dialog" must be showing again, and its OK must
    // still filter.
    controller.recreate();
    activity = controller.get();
    idle();
    AlertDialog dialog = (AlertDialog) ((DatePickerDialogFragment) activity
        .getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    assertTrue(dialog.isShowing());
    okFromMay(dialog);
  }

  @Test
  public void favouritesShowStarredRowsOrNoFavouritesText() throws Exception {
    Uri uno = insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    launch();
    waitRows(1);
    // Index 1 of the navigation list is the favourites fragment.
    activity.getSupportActionBar().setSelectedNavigationItem(1);
    waitUntil(() -> shown() instanceof ExhibitionsFavoriteFragment && shown().getView() != null
        && emptyText().equals(context().getString(R.string.no_favorites)));
    // Starring through the provider must reach the favourites list without a relaunch.
    TestSupport.set(uno, ExhibitionContract.STARRED, 1);
    waitRows(1);
    assertEquals("Fiera Uno", text(0, R.id.nameTextView));
  }

  @Test
  public void tapOpensTheDetailActivity() throws Exception {
    Uri uno = insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    launch();
    waitRows(1);
    click(0);
    Intent detail = shadowOf(activity).getNextStartedActivity();
    assertEquals(ExhibitionDetailActivity.class.getName(), detail.getComponent().getClassName());
    // The detail intent carries the row's Uri under "exhibition", the extra that
    // ExhibitionDetailActivity reads.
    assertEquals(uno, detail.getParcelableExtra("exhibition"));
  }

  private ExhibitionDetailFragment detail() {
    return (ExhibitionDetailFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("detail");
  }

  private boolean detailShows(String name) {
    TextView view = (TextView) detail().getView().findViewById(R.id.nameTextView);
    // The fragment must be visible and bound to the named row.
    return detail().isVisible() && view.getText().toString().equals(name);
  }

  /**
   * The large-land qualifier gives the layout with R.id.list_fragment and the detail side by side.
   */
  @Test
  @Config(qualifiers = "large-land")
  public void twoPanesShowTheDetailBesideTheListAndBackHidesIt() throws Exception {
    insert("Fiera Uno", "Milano", "Milano", inDays(10), 2, 1, 1);
    launch();
    // Recreated before any selection, the hidden detail has no exhibition to reload.
    controller.recreate();
    activity = controller.get();
    final ExhibitionsListFragment list = (ExhibitionsListFragment) activity
        .getSupportFragmentManager().findFragmentById(R.id.list_fragment);
    waitUntil(() -> list.getListView().getAdapter().getCount() == 1);
    // Nothing has been selected yet, so the detail pane stays hidden.
    assertTrue(detail().isHidden());
    list.getListView().getWrappedList().performItemClick(null, 0,
        list.getListView().getAdapter().getItemId(0));
    waitUntil(() -> detailShows("Fiera Uno"));
    // After a selection, recreation must reload the same exhibition in the detail.
    controller.recreate();
    activity = controller.get();
    waitUntil(() -> detailShows("Fiera Uno"));
    // Back hides the detail pane instead of leaving the activity.
    activity.onBackPressed();
    idle();
    assertTrue(detail().isHidden());
  }

  @Test
  public void sortFilterScrollAndDropDownSurviveRecreation() throws Exception {
    for (int i = 0; i < 20; i++) {
      // Start dates run from 1 to 20 January 2099: the first ten rows are in Bergamo and the next
      // ten in Como.
      insert("Fiera " + i, "Città", i < 10 ? "Bergamo" : "Como", date(2099, 0, 1 + i), 1, 1, 1);
    }
    launch();
    waitRows(20);
    select(activity, menu(activity), R.id.submenu_province_sort);
    ((ExhibitionsListFragment) shown()).filter(new Filter(date(2099, 0, 3)));
    // 17 of the 20 rows remain; since row 7 opens Como, the three that drop out are Bergamo rows,
    // which leaves seven at positions 0 to 6.
    waitRows(17);
    // Row 7 opens the Como section, so no sticky header covers the row above it.
    shown().getListView().setSelection(7);
    idle();
    assertEquals(7, shown().getListView().getFirstVisiblePosition());

    controller.recreate();
    activity = controller.get();
    waitRows(17);
    // The province sort survived recreation, so the first header is still BERGAMO.
    assertEquals("BERGAMO", header(0));
    // The scroll position is restored only after the reload, hence the wait.
    waitUntil(() -> shown().getListView().getFirstVisiblePosition() == 7);

    activity.getSupportActionBar().setSelectedNavigationItem(1);
    // No row is starred, so the favourites list is empty.
    waitRows(0);
    controller.recreate();
    activity = controller.get();
    idle();
    // The selected navigation item survives recreation, and the favourites fragment with it.
    assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
    assertTrue(shown() instanceof ExhibitionsFavoriteFragment);
  }

  @Test
  public void headerIdsGroupRowsByMonthOrByProvince() {
    insert("A", "Cantù", "Como", date(2099, 2, 3), 1, 1, 1);
    insert("B", "Milano", "Milano", date(2099, 2, 28), 1, 1, 1);
    insert("C", "Como", "Como", date(2099, 3, 2), 1, 1, 1);
    ExhibitionsAdapter adapter = new ExhibitionsAdapter(context());
    // Pairs each AdapterMode, in declaration order, with the sort order at the same index; the
    // test assumes the date mode comes first.
    String[] orders = { "start_date", "province, start_date" };
    ExhibitionsAdapter.AdapterMode[] modes = ExhibitionsAdapter.AdapterMode.values();
    for (int i = 0; i < modes.length; i++) {
      adapter.setCursor(context().getContentResolver().query(ExhibitionContract.CONTENT_URI,
          null, null, null, orders[i]), modes[i]);
      // By date the rows are A (3 March), B (28 March) and C (2 April), so 0 and 1 share March; by
      // province they are A and C in Como, then B in Milano.
      assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
      assertTrue(adapter.getHeaderId(1) != adapter.getHeaderId(2));
    }
  }

  @Test
  public void aboutItemOpensAboutActivity() {
    launch();
    select(activity, menu(activity), R.id.menu_about);
    Intent about = shadowOf(activity).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    // Building and setting up the activity checks that its layout inflates.
    Robolectric.buildActivity(AboutActivity.class, about).setup();
  }
}
