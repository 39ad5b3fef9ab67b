/*
 * Lists exhibitions whose end_date is later than the current time in a sticky-header list, ordered
 * by start date or by province. An action-bar search box narrows the rows by name, and a date
 * picker dialog sets a period filter. Each change of sort, search text or filter first updates
 * fields and then calls doLoad, which restarts the cursor loader. onCreateLoader reads mSortType,
 * mSearchStarted, mSearchQuery and mFilter to build the selection and order. onLoadFinished reads
 * mSortType and the search state again to configure the adapter. Sort type, scroll position and a
 * non-empty filter survive recreation through the saved-state bundle; the search text does not.
 */
package it.ixtenex.exhibitions.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;

import it.ixtenex.exhibitions.OnExhibitionSelectedListener;
import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.adapter.ExhibitionsAdapter;
import it.ixtenex.exhibitions.provider.ExhibitionContract;
import it.ixtenex.exhibitions.util.Filter;
import it.ixtenex.exhibitions.util.SortType;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExhibitionsListFragment extends StickyListHeadersListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String DEBUG_TAG = "ExhibitionsListFragment";
	private static final String KEY_SORT = "sort";
	private static final String KEY_FIRST_VISIBLE_POSITION = "pos";
	private static final String KEY_FILTER = "filter";
	/**
	 * Loader id shared by restartLoader and destroyLoader; both act on the same loader only while
	 * they use this value.
	 */
	private int EXHIBITIONS_LIST_LOADER = 1;
	private ExhibitionsAdapter mExhibitionsAdapter;
	/**
	 * Starts as BY_DATE in onActivityCreated unless saved state holds another value;
	 * onCreateLoader and onLoadFinished treat anything other than BY_DATE as province order.
	 */
	private SortType mSortType;
	private OnExhibitionSelectedListener mExhibitionSelectedCallback;

	private static final String[] PROJECTION = new String[] { 
		"_id",
		"name", 
		"start_date",
		"end_date",
		"city",
		"province",
		"notification" };

	/**
	 * -1 means no pending scroll restore; otherwise it is the position applied once after the next
	 * load.
	 */
	private int mFirstVisiblePosition = -1;

	/**
	 * Holds the trimmed search text. New text is compared against it, so typing "art " after "art"
	 * changes nothing and triggers no reload.
	 */
	protected String mSearchQuery = "";
	/**
	 * True while a name search is applied. filterListView sets it; clearing the text or closing
	 * the search view resets it.
	 */
	private boolean mSearchStarted = false;
	/**
	 * "No period filter" is tested by reference (!=) against Filter.EMPTY, both in onCreateLoader
	 * and onSaveInstanceState.
	 */
	private Filter mFilter = Filter.EMPTY;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(DEBUG_TAG, "onActivityCreated");
		mSortType = SortType.BY_DATE;

		if (savedInstanceState != null) {
			/*
			 * See if we have to set the sort type to BY_PROVINCE instead of
			 * BY_DATE
			 */
			if (savedInstanceState.containsKey(KEY_SORT)) {
				mSortType = (SortType) savedInstanceState.getSerializable(KEY_SORT);
			}

			if (savedInstanceState.containsKey(KEY_FIRST_VISIBLE_POSITION)) {
				mFirstVisiblePosition = savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION);
			}

			if (savedInstanceState.containsKey(KEY_FILTER)) {
				mFilter = (Filter) savedInstanceState.getSerializable(KEY_FILTER);
			}

		}
		mExhibitionsAdapter = new ExhibitionsAdapter(getActivity());
		setListAdapter(mExhibitionsAdapter);
		getListView().setEmptyView(getView().findViewById(android.R.id.empty));
		loadExhibitions();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mExhibitionSelectedCallback = (OnExhibitionSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnExhibitionSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateView");
		return inflater.inflate(R.layout.fragment_exhibitions_list, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(DEBUG_TAG, "onCreateLoader");
		StringBuilder selection = new StringBuilder();
		CursorLoader cl = new CursorLoader(getSherlockActivity());
		cl.setUri(ExhibitionContract.CONTENT_URI);
		cl.setProjection(PROJECTION);

		// always filter out exhibitions that have already ended
		selection.append("end_date" + " > " + System.currentTimeMillis());

		// With search text ab"c, the condition added is: AND name LIKE "%ab""c%".
		if (mSearchStarted) {
			// double quotes are escaped so the query can't break out of the literal
			selection.append(" AND " + "name" + " LIKE \"%" + mSearchQuery.replace("\"", "\"\"") + "%\"");
		}

		// Date order breaks ties by end_date; province order breaks ties by start_date.
		String sortOrder = null;
		if (mSortType == SortType.BY_DATE) {
			sortOrder = String.format("%s ASC, %s ASC", "start_date", "end_date");
		} else {
			sortOrder = String.format("%s ASC, %s ASC", "province", "start_date");
		}

		if (mFilter != Filter.EMPTY) {
			// The filter appends its own conditions, and the builder it returns is used from this
			// point on.
			selection = mFilter.addToSelection(selection);
		}

		if (selection.length() > 0) {
			cl.setSelection(selection.toString());
		}
		cl.setSortOrder(sortOrder);
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		TextView emptyTextView = (TextView) getView().findViewById(R.id.empty);
		if (cursor == null || cursor.getCount() == 0) {
			getListView().setEmptyView(getView().findViewById(R.id.empty));
			emptyTextView.setText(R.string.no_exhibition);
		} else {
			getView().findViewById(R.id.empty).setVisibility(View.GONE);
			getListView().setEmptyView(null);

		}
		// Both this method and onCreateLoader pick the mode from mSortType, so the adapter's
		// grouping matches the SQL order of the rows.
		ExhibitionsAdapter.AdapterMode mode;
		if (mSortType == SortType.BY_DATE) {
			mode = ExhibitionsAdapter.AdapterMode.SORTED_BY_DATE;
		} else {
			mode = ExhibitionsAdapter.AdapterMode.SORTED_BY_PROVINCE;
		}
		mExhibitionsAdapter.setCursor(cursor, mode);
		// The adapter receives the query only while a search is active; otherwise its query is
		// reset, so leftover text from an earlier search is not applied.
		if (mSearchStarted) {
			mExhibitionsAdapter.setSearchQuery(mSearchQuery);
		} else {
			mExhibitionsAdapter.resetSearchQuery();
		}
		if (mFirstVisiblePosition != -1) {
			getListView().setSelectionFromTop(mFirstVisiblePosition, 0);
			mFirstVisiblePosition = -1;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDetach() {
		getLoaderManager().destroyLoader(EXHIBITIONS_LIST_LOADER);
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_exhibitions_list, menu);
		// The SearchView is built with the action bar's themed context and installed as the action
		// view of menu_search.
		SearchView searchView = new SearchView(getSherlockActivity().getSupportActionBar().getThemedContext());
		MenuItem item = menu.findItem(R.id.menu_search);
		item.setActionView(searchView);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getSherlockActivity().getString(R.string.find_exhibition));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// do nothing because we are searching on the fly
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Reloads only when the trimmed text differs from the stored query. Non-empty text
				// starts or refines a search; empty text ends the search and reloads the full
				// list.
				if (!newText.trim().equals(mSearchQuery)) {
					mSearchQuery = newText.trim();
					if (newText.length() > 0) {
						// This flag is read only by the menu_sort case, which shows a toast while
						// it is set.
						mDisableSortOrderChange = true;
						filterListView(newText);
					} else {
						mSearchStarted = false;
						loadExhibitionAfterSearch();
						mDisableSortOrderChange = false;
					}
				}

				return true;
			}

		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				// Reloads only if a search was active. Returning false lets the SearchView carry
				// out its default close behaviour.
				if (mSearchStarted) {
					mSearchStarted = false;
					loadExhibitionAfterSearch();
				}
				return false;
			}

		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch (item.getItemId()) {
		// Each sort choice sets mSortType before doLoad, because onCreateLoader reads the field
		// when the loader restarts.
		case R.id.submenu_data_sort:
			mSortType = SortType.BY_DATE;
			doLoad();
			item.setChecked(true);
			break;

		case R.id.submenu_province_sort:
			mSortType = SortType.BY_PROVINCE;
			doLoad();
			item.setChecked(true);
			break;
		case R.id.menu_sort:
			// The flag is checked only here; the two sort submenu cases below it do not read it.
			if (mDisableSortOrderChange) {
				Toast.makeText(getSherlockActivity(), R.string.alert_sort_during_search, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_filter_period:
			// The dialog receives this fragment and the current filter under "filter"; these are
			// the same steps as showDialog.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			DatePickerDialogFragment dialog = new DatePickerDialogFragment(this);
			Bundle b = new Bundle();
			b.putSerializable(KEY_FILTER, mFilter);
			dialog.setArguments(b);
			dialog.show(ft, "dialog");
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	/**
	 * Opens the period dialog with the current filter, exactly as the menu_filter_period case
	 * does.
	 */
	void showDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		DatePickerDialogFragment dialog = new DatePickerDialogFragment(this);
		Bundle b = new Bundle();
		b.putSerializable(KEY_FILTER, mFilter);
		dialog.setArguments(b);
		dialog.show(ft, "dialog");

	}

	protected boolean mDisableSortOrderChange;

	protected void filterListView(String newText) {
		setListShownNoAnimation(false, false);
		// mSearchStarted must be set before doLoad so that onCreateLoader adds the name condition.
		mSearchStarted = true;
		doLoad();
	}

	private void doLoad() {
		// The old loader, and the cursor the list still shows, live until the new one delivers.
		getLoaderManager().restartLoader(EXHIBITIONS_LIST_LOADER, Bundle.EMPTY, this);
	}

	private void loadExhibitions() {
		ExhibitionsListFragment.this.setListShownNoAnimation(false, true);
		doLoad();
	}

	private void loadExhibitionAfterSearch() {
		// Differs from loadExhibitions only in the second argument passed to
		// setListShownNoAnimation.
		ExhibitionsListFragment.this.setListShownNoAnimation(false, false);
		doLoad();
	}

	@Override
	public void onListItemClick(StickyListHeadersListView listview, View view, int position, long id) {
		super.onListItemClick(listview, view, position, id);

		Uri exhibitionUri = ContentUris.withAppendedId(ExhibitionContract.CONTENT_URI, id);
		mExhibitionSelectedCallback.onExhibitionSelected(exhibitionUri);
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Sort type is saved every time. The filter is saved only when it is not Filter.EMPTY; if
		// the key is absent, restore keeps the default.
		out.putSerializable(KEY_SORT, mSortType);
		if (!isDetached()) {
			out.putInt(KEY_FIRST_VISIBLE_POSITION, getListView().getFirstVisiblePosition());
		}
		if (mFilter != Filter.EMPTY) {
			out.putSerializable(KEY_FILTER, mFilter);
		}
		super.onSaveInstanceState(out);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getLoaderManager().destroyLoader(EXHIBITIONS_LIST_LOADER);
	}

	/**
	 * Replaces the period filter and reloads; the restarted loader adds it to the selection
	 * through addToSelection.
	 */
	public void filter(Filter filter) {
		mFilter = filter;
		loadExhibitions();
	}
}
