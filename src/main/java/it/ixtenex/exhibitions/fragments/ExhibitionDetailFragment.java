/*
 * Shows one exhibition's details, loaded by a CursorLoader from the content Uri passed to
 * showExhibition, and offers actions on it from the options menu. When a load finishes,
 * onLoadFinished reads the starred and notification flags and updateUI fills the views; the name,
 * dates, place, type, target and organizer it caches are reused later by sharing, web search,
 * calendar insertion and the alarm. Starring and the pre-Ice Cream Sandwich notification toggle
 * write the flag back through the ContentResolver and then invalidate the menu, so
 * onCreateOptionsMenu redraws the icons. The shown Uri is saved across recreation and reloaded in
 * onActivityCreated.
 */
package it.ixtenex.exhibitions.fragments;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.notification.AlarmNotificationReceiver;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class ExhibitionDetailFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String DEBUG_TAG = "ExhibitionDetailFragment";
	private static final String KEY_EXHIBITION_URI = "exhibition";
	private static final int LOAD_EXHIBITION = 1;
	/**
	 * Only the id and title are needed, because isBusyDate only checks whether any calendar
	 * instance exists and logs what it found.
	 */
	private static final String[] CALENDAR_PROJECTION = new String[] {
			CalendarContract.Instances._ID, CalendarContract.Instances.TITLE };

	Uri mExhibitionUri;
	Cursor mExhibitionCursor;
	/**
	 * Epoch milliseconds from the start_date column; it stays 0 until the first load finishes.
	 */
	long exhibitionStartDate;
	long exhibitionEndDate;
	String exhibitionName;
	String exhibitionPlace;
	String exhibitionCity;
	String exhibitionType;
	String exhibitionEditionNumber;
	String exhibitionDate;
	String exhibitionOrganizer;
	String exhibitionTarget;
	int target;
	// Temporary id passed to the calendar when inserting the event
	long tempEventId;
	/**
	 * Cached copies of the row's starred and notification columns; onCreateOptionsMenu picks its
	 * icons from them, and the toggle methods flip them together with the provider update.
	 */
	boolean mExhibitionStarred = false;
	boolean mExhibitionNotification = false;

	// UI references
	TextView mExhibitionNameTextView;
	TextView mExhibitionPlaceTextView;
	ImageButton mExhibitionPlaceImageButton;
	TextView mExhibitionDateTextView;
	TextView mExhibitionEditionNumberTextView;
	TextView mExhibitionTypeTextView;
	TextView mExhibitionTargetTextView;
	TextView mExhibitionTargetHeaderTw;
	TextView mExhibitionOrganizerTextView;
	private LinearLayout mExhibitionMainContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_exhibition_detail, null);
	}

	@Override
	public void onStart() {

		// updateUI dereferences these view fields, so they must be looked up before any load
		// result is applied; they are looked up again on every start.
		initComponents();
		super.onStart();

	}

	private void initComponents() {

		mExhibitionNameTextView = (TextView) getView().findViewById(
				R.id.nameTextView);
		mExhibitionDateTextView = (TextView) getView().findViewById(
				R.id.dateTextView);
		mExhibitionPlaceTextView = (TextView) getView().findViewById(
				R.id.placeTextView);
		mExhibitionEditionNumberTextView = (TextView) getView().findViewById(
				R.id.editionNumberTextView);
		mExhibitionTypeTextView = (TextView) getView().findViewById(
				R.id.typeTextView);
		mExhibitionTargetTextView = (TextView) getView().findViewById(
				R.id.targetTextView);
		mExhibitionTargetHeaderTw = (TextView) getView().findViewById(
				R.id.targetHeader);
		mExhibitionOrganizerTextView = (TextView) getView().findViewById(
				R.id.organizerTextView);
		mExhibitionPlaceImageButton = (ImageButton) getView().findViewById(
				R.id.placeImageButton);

		mExhibitionMainContainer = (LinearLayout) getView().findViewById(
				R.id.detail_main_container);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		CursorLoader cl = new CursorLoader(getActivity());
		cl.setUri(mExhibitionUri);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		mExhibitionCursor = cursor;

		// Starred and notification are stored as ints; any non-zero value counts as set. A null
		// or empty cursor (no such row) leaves both flags as they are.
		if (cursor != null && cursor.getCount() > 0) {
			// Column indexes are looked up by name, so the loader's projection must include these
			// columns.
			int starredIndex = mExhibitionCursor.getColumnIndex("starred");

			int notificationIndex = mExhibitionCursor
					.getColumnIndex("notification");
			// Move to first record of cursor.
			cursor.moveToFirst();

			if (cursor.getInt(starredIndex) == 0) {
				mExhibitionStarred = false;
			} else {
				mExhibitionStarred = true;
			}

			if (cursor.getInt(notificationIndex) == 0) {
				mExhibitionNotification = false;
			} else {
				mExhibitionNotification = true;
			}
		}

		// The flags may have changed, so the menu is rebuilt with matching star and notification
		// icons.
		getSherlockActivity().supportInvalidateOptionsMenu();

		updateUI();
	}

	private void updateUI() {

		// Reformatting headers to allCaps
		setAllCaps(R.id.targetHeader);
		setAllCaps(R.id.typeHeader);
		setAllCaps(R.id.organizerHeader);

		// Fields are filled only when exactly one row came back; with none or several the views
		// keep their old text, but the container still fades in and the progress bar is still
		// hidden.
		if (mExhibitionCursor != null && mExhibitionCursor.getCount() == 1) {
			mExhibitionCursor.moveToFirst();

			int nameIndex = mExhibitionCursor.getColumnIndex("name");

			exhibitionName = mExhibitionCursor.getString(nameIndex);

			mExhibitionNameTextView.setText(exhibitionName);

			int startDateIndex = mExhibitionCursor.getColumnIndex("start_date");

			exhibitionStartDate = mExhibitionCursor.getLong(startDateIndex);
			Date startDate = new Date(exhibitionStartDate);
			DateFormat df = new SimpleDateFormat("dd-MM-yyyy");

			String startDateString = df.format(startDate);

			int endDateIndex = mExhibitionCursor.getColumnIndex("end_date");

			exhibitionEndDate = mExhibitionCursor.getLong(endDateIndex);
			Date endDate = new Date(exhibitionEndDate);

			String endDateString = df.format(endDate);

			// Identical start and end timestamps show one date through single_date; otherwise both
			// go into range_date, e.g. 01-03-2013 and 04-03-2013.
			if (exhibitionStartDate == exhibitionEndDate) {
				exhibitionDate = getActivity().getString(R.string.single_date,
						startDateString);
			} else {
				exhibitionDate = getActivity().getString(R.string.range_date,
						startDateString, endDateString);
			}
			mExhibitionDateTextView.setText(exhibitionDate);

			int editionNumberIndex = mExhibitionCursor
					.getColumnIndex("edition_number");
			String editionNumber = mExhibitionCursor
					.getString(editionNumberIndex);
			exhibitionEditionNumber = getActivity().getString(
					R.string.edition_number_text_view, editionNumber);

			mExhibitionEditionNumberTextView.setText(exhibitionEditionNumber);

			// The listener reads exhibitionPlace when it is clicked, not when it is set, so it
			// sees the place computed further down in this method.
			mExhibitionPlaceImageButton
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Implicit Intent to geocoding location
							Intent intent = new Intent(
									android.content.Intent.ACTION_VIEW,
									Uri.parse("geo:0,0?q=" + exhibitionPlace));
							PackageManager pm = getActivity()
									.getPackageManager();
							List<ResolveInfo> list = pm
									.queryIntentActivities(intent, 0);
							// A geo Uri is started only if some installed activity resolves it, so
							// a device without a maps app just ignores the click.
							if (list != null && list.size() > 0) {
								startActivity(intent);
							}

						}
					});

			int exhibitionCityIndex = mExhibitionCursor.getColumnIndex("city");

			exhibitionCity = mExhibitionCursor.getString(exhibitionCityIndex);

			int exhibitionProvinceIndex = mExhibitionCursor
					.getColumnIndex("province");

			String exhibitionProvince = mExhibitionCursor
					.getString(exhibitionProvinceIndex);

			// When the city and the province are the same string, e.g. both "Roma", only the city
			// is shown; otherwise both go into the place_text_view format with the province
			// trimmed.
			if (exhibitionCity.equals(exhibitionProvince)) {
				exhibitionPlace = exhibitionCity;
			} else {

				exhibitionPlace = getActivity().getString(
						R.string.place_text_view, exhibitionCity,
						exhibitionProvince.trim());
			}

			mExhibitionPlaceTextView.setText(exhibitionPlace.trim());

			int typeIndex = mExhibitionCursor.getColumnIndex("type");

			int type = mExhibitionCursor.getInt(typeIndex);
			// The stored type code maps 1 to regional, 2 to national and 3 to international.
			switch (type) {
			case 1:
				exhibitionType = getActivity().getString(
						R.string.exhibition_type_regional);
				break;
			case 2:
				exhibitionType = getActivity().getString(
						R.string.exhibition_type_national);
				break;
			case 3:
				exhibitionType = getActivity().getString(
						R.string.exhibition_type_international);
				break;
			}

			mExhibitionTypeTextView.setText(exhibitionType);

			int targetIndex = mExhibitionCursor.getColumnIndex("target");

			target = mExhibitionCursor.getInt(targetIndex);

			switch (target) {
			case 1:
				exhibitionTarget = getActivity().getString(
						R.string.exhibition_target_operators_public);
				break;
			case 2:
				exhibitionTarget = getActivity().getString(
						R.string.exhibition_target_generic_public);
				break;
			case 3:
				exhibitionTarget = getActivity().getString(
						R.string.exhibition_target_only_operators);
				break;
			default:
				exhibitionTarget = "";
				break;
			}
			// Visibility depends only on target being non-zero, so code 0 hides both the header
			// and the value; insertEventIntoCalendar follows the same rule for its recipients
			// line.
			if (target != 0) {
				mExhibitionTargetHeaderTw.setVisibility(View.VISIBLE);
				mExhibitionTargetTextView.setVisibility(View.VISIBLE);
				mExhibitionTargetTextView.setText(exhibitionTarget);
			} else {
				mExhibitionTargetTextView.setVisibility(View.GONE);
				mExhibitionTargetHeaderTw.setVisibility(View.GONE);
			}

			int organizerIndex = mExhibitionCursor.getColumnIndex("organizer");

			exhibitionOrganizer = mExhibitionCursor.getString(organizerIndex);

			mExhibitionOrganizerTextView.setText(exhibitionOrganizer);
		}
		mExhibitionMainContainer.startAnimation(AnimationUtils.loadAnimation(
				getActivity(), android.R.anim.fade_in));
		mExhibitionMainContainer.setVisibility(View.VISIBLE);
		// hide progress bar
		getSherlockActivity().setSupportProgressBarVisibility(false);
		// invalidate options menu
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Destroying the loader before initLoader forces a fresh load for the new Uri; initLoader
	 * alone would reuse the existing loader and its old query.
	 */
	public void showExhibition(Uri exhibitionToDisplay) {
		mExhibitionUri = exhibitionToDisplay;
		getSherlockActivity().setSupportProgressBarIndeterminate(true);
		getSherlockActivity().setSupportProgressBarVisibility(true);

		getLoaderManager().destroyLoader(LOAD_EXHIBITION);
		getLoaderManager().initLoader(LOAD_EXHIBITION, null, this);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {

		out.putParcelable(KEY_EXHIBITION_URI, mExhibitionUri);

		super.onSaveInstanceState(out);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Reloads the exhibition shown before recreation, if any (the saved Uri is null when none
		// was). showExhibition needs the activity, so this runs here and not in onCreate.
		if (savedInstanceState != null
				&& savedInstanceState.getParcelable(KEY_EXHIBITION_URI) != null) {
			showExhibition(savedInstanceState.getParcelable(KEY_EXHIBITION_URI));
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Without this call the host never calls onCreateOptionsMenu or onOptionsItemSelected for
		// this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_exhibition_detail, menu);
		MenuItem starredItem = menu.findItem(R.id.menu_star);
		if (mExhibitionStarred) {
			starredItem.setIcon(R.drawable.ic_action_starred);
		} else {
			starredItem.setIcon(R.drawable.ic_action_star);

		}

		MenuItem notificationItem = menu.findItem(R.id.menu_add);
		if (!mExhibitionNotification) {
			notificationItem.setIcon(R.drawable.ic_action_add_event);
		} else {
			notificationItem.setIcon(R.drawable.ic_action_remove_notify);

		}

		// Before Ice Cream Sandwich the add item sets an alarm, so it is removed when the start
		// time has already passed; this includes the moment before the first load, while
		// exhibitionStartDate is still 0.
		if (exhibitionStartDate < System.currentTimeMillis()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				menu.removeItem(R.id.menu_add);
			}
		}
		MenuItem shareItem = menu.findItem(R.id.menu_share);

		// The share text is built when the menu is created, so each menu invalidation after a load
		// refreshes it with the current name, date and place.
		ShareActionProvider shareActionProvider = new ShareActionProvider(
				getSherlockActivity().getSupportActionBar().getThemedContext());
		shareActionProvider.setShareIntent(createShareIntent());
		shareItem.setActionProvider(shareActionProvider);

		super.onCreateOptionsMenu(menu, inflater);

	}

	private Intent createShareIntent() {

		String stringToShare;
		// The text is joined as "name. date. place" and then placed into the share_exhibition
		// string.
		stringToShare = exhibitionName + ". " + exhibitionDate + ". "
				+ exhibitionPlace;

		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder
				.from(getActivity()).setType("text/plain");
		builder.setText(getString(R.string.share_exhibition, stringToShare));
		return builder.getIntent();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {
		// On Ice Cream Sandwich and later the add item opens a calendar event; on older versions
		// the same item toggles a local alarm.
		case R.id.menu_add:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				addEventIntoCalendar();
			} else {
				addNotification();
			}
			break;
		case R.id.menu_star:
			starredExhibition();
			break;
		case R.id.menu_browser:
			searchOnWeb();
			break;
		default:
			// Items this fragment does not own go to the superclass, and its answer is returned.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void addNotification() {

		ContentResolver cr = getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		Intent intent = new Intent(getActivity(),
				AlarmNotificationReceiver.class);
		intent.putExtra("display", exhibitionName);
		AlarmManager alarmManager = (AlarmManager) getActivity()
				.getSystemService(Context.ALARM_SERVICE);
		// One alarm per exhibition, keyed by its id as SchedulerIntentService keys it, so cancel()
		// matches only this exhibition's alarm.
		PendingIntent pi = PendingIntent.getBroadcast(getActivity(),
				(int) ContentUris.parseId(mExhibitionUri), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Toggles the alarm: when it is off, an alarm is set four hours (14,400,000 ms) before the
		// start, e.g. a 09:00 start rings at 05:00; when it is on, the matching alarm is
		// cancelled.
		if (!mExhibitionNotification) {

			values.put("notification", 1);
			mExhibitionNotification = true;
			long fourhour = 4 * 60 * 60 * 1000;
			alarmManager.set(AlarmManager.RTC_WAKEUP, exhibitionStartDate
					- fourhour, pi);
			Toast.makeText(getActivity(), R.string.notification_set,
					Toast.LENGTH_SHORT).show();
		} else {
			values.put("notification", 0);
			mExhibitionNotification = false;
			alarmManager.cancel(pi);
			Toast.makeText(getActivity(), R.string.notification_removed,
					Toast.LENGTH_SHORT).show();
		}
		// The new flag is written back to the exhibition row so that the next load shows the same
		// state; the menu is then rebuilt to swap the icon.
		cr.update(mExhibitionUri, values, null, null);
		getSherlockActivity().supportInvalidateOptionsMenu();

	}

	private void searchOnWeb() {

		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		String stringToSearch;
		stringToSearch = exhibitionName;
		// The check is case-sensitive: a name without "Fiera" or "Mostra" gets "Fiera " in front,
		// and the city is appended unless the name already contains it, e.g. "Expo" in "Roma"
		// becomes "Fiera Expo Roma".
		if (!stringToSearch.contains("Fiera")
				&& !stringToSearch.contains("Mostra")) {

			stringToSearch = "Fiera " + exhibitionName;
		}
		if (!stringToSearch.contains(exhibitionCity))
			stringToSearch += " " + exhibitionCity;

		intent.putExtra(SearchManager.QUERY, stringToSearch);

		startActivity(intent);
	}

	private void starredExhibition() {

		ContentResolver cr = getActivity().getContentResolver();
		ContentValues values = new ContentValues();
		// Flips the starred flag in memory and in the provider together, then the menu shows the
		// matching star icon.
		if (mExhibitionStarred) {

			values.put("starred", 0);
			mExhibitionStarred = false;

		} else {
			values.put("starred", 1);
			mExhibitionStarred = true;
		}
		cr.update(mExhibitionUri, values, null, null);
		getSherlockActivity().supportInvalidateOptionsMenu();
	}

	private void addEventIntoCalendar() {
		// If the calendar already has something in the exhibition's time span, the user chooses
		// between opening the calendar and adding the event anyway.
		if (isBusyDate()) {
			showAlertDialogCalendar();
		} else {
			insertEventIntoCalendar();
			Log.d(DEBUG_TAG, "Insert event");
		}

	}

	public void showAlertDialogCalendar() {

		// Positive opens the calendar at the start date; negative inserts the event despite the
		// overlap.
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.alert_dialog_calendar_title)
				.setMessage(R.string.alert_dialog_calendar_message)
				.setIcon(R.drawable.ic_action_add_event)
				.setPositiveButton(R.string.go_to_calendar,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								goToCalendar();

							}

						})
				.setNegativeButton(R.string.add_to_calendar_anyway,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								insertEventIntoCalendar();

							}
						}).create();
		alertDialog.show();
	}

	public boolean isBusyDate() {
		boolean isBusyDate;
		// The Instances Uri takes the range begin and end as two appended millisecond segments;
		// any instance overlapping that range makes the date busy.
		Uri.Builder builder = CalendarContract.Instances.CONTENT_URI
				.buildUpon();

		ContentUris.appendId(builder, exhibitionStartDate);
		ContentUris.appendId(builder, exhibitionEndDate);
		Cursor cursor = getActivity().getContentResolver().query(
				builder.build(), CALENDAR_PROJECTION, null, null, null);

		// The cursor is closed on both branches once it has been counted and logged.
		if (cursor != null && cursor.getCount() > 0) {
			Log.d(DEBUG_TAG, "Event found");
			Log.d(DEBUG_TAG, DatabaseUtils.dumpCursorToString(cursor));
			isBusyDate = true;
			cursor.close();
		} else {
			Log.d(DEBUG_TAG, "Event not found");
			isBusyDate = false;
			if (cursor != null)
				cursor.close();
		}

		return isBusyDate;

	}

	public void insertEventIntoCalendar() {
		Intent intent = new Intent(Intent.ACTION_INSERT,
				CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.TITLE, exhibitionName);
		String description;
		// With target 0 the recipients line is left out, matching the hidden target field in the
		// UI.
		if (target == 0) {
			description = exhibitionEditionNumber + "\nQualifica: "
					+ exhibitionType + "\nOrganizzatore: " + exhibitionOrganizer;
		} else {
			description = exhibitionEditionNumber + "\nQualifica: "
					+ exhibitionType + "\nDestinatari: " + exhibitionTarget
					+ "\nOrganizzatore: " + exhibitionOrganizer;
		}
		intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
		intent.putExtra(CalendarContract.Events.EVENT_LOCATION, exhibitionPlace);
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
				exhibitionStartDate);
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
				exhibitionEndDate);
		// The event is passed as all-day with the exhibition's start and end, and the calendar
		// app's insert screen is opened for the user to confirm.
		intent.putExtra(CalendarContract.Events.ALL_DAY, true);

		// The current time in milliseconds is kept in tempEventId and passed as the event _ID
		// extra.
		tempEventId = System.currentTimeMillis();
		intent.putExtra(CalendarContract.Events._ID, tempEventId);
		startActivity(intent);

	}

	public void goToCalendar() {
		Log.d(DEBUG_TAG, "View calendar");
		// Builds the calendar's time Uri with the start millis appended, which opens the calendar
		// app's view at that moment.
		Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
		builder.appendPath("time");
		ContentUris.appendId(builder, exhibitionStartDate);
		Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
		startActivity(intent);
	}

	/**
	 * Replaces the view's current text with its upper-case form in the default locale; running it
	 * again on each update changes nothing more.
	 */
	private void setAllCaps(int resId) {
		TextView tv = (TextView) getView().findViewById(resId);
		tv.setText(tv.getText().toString().toUpperCase());
	}

}
