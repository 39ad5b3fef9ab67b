/*
 * Shows the exhibitions whose starred column equals 1 in a sticky-header list, using the adapter's
 * SORTED_BY_DATE mode, and reports a tapped row to the host activity as the content URI with the
 * row id appended. onAttach binds the activity as the selection listener. onActivityCreated
 * restores any saved scroll position, creates the adapter and starts the cursor loader.
 * onLoadFinished passes the cursor to the adapter and switches the empty view. The first visible
 * position is saved under "pos", applied once after the next load, and then reset to -1.
 */
package it.ixtenex.exhibitions.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixtenex.exhibitions.OnExhibitionSelectedListener;
import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.adapter.ExhibitionsAdapter;
import it.ixtenex.exhibitions.provider.ExhibitionContract;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExhibitionsFavoriteFragment extends StickyListHeadersListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String DEBUG_TAG = "ExhibitionsFavoriteFragment";
	private static final String KEY_FIRST_VISIBLE_POSITION = "pos";
	/**
	 * Loader id shared by the init and destroy calls below; they only affect the same loader while
	 * they all use this value.
	 */
	private int EXHIBITIONS_LIST_LOADER = 1;
	private ExhibitionsAdapter mExhibitionsAdapter;
	private OnExhibitionSelectedListener mExhibitionSelectedCallback;

	/**
	 * Columns requested from the provider; unlike the list fragment's projection, this one
	 * includes starred.
	 */
	private static final String[] PROJECTION = new String[] { 
		"_id",
		"name", 
		"starred",
		"start_date",
		"end_date",
		"city",
		"province",
		"notification" };
	
	/**
	 * -1 means no scroll position is waiting to be restored; any other value is the list position
	 * to jump to after the next load.
	 */
	private int mFirstVisiblePosition = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(DEBUG_TAG, "onCreate");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach time if the host does not implement the listener, so onListItemClick
			// can call it without a check.
			mExhibitionSelectedCallback = (OnExhibitionSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnExhibitionSelectedListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(DEBUG_TAG, "onCreateView");
		return inflater.inflate(R.layout.fragment_exhibitions_list, null);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.d(DEBUG_TAG, "onCreateLoader");
		// The condition is built as a literal SQL WHERE string with no selection arguments; the
		// length check below is then always true.
		StringBuilder selection = new StringBuilder();
		CursorLoader cl = new CursorLoader(getSherlockActivity());
		cl.setUri(ExhibitionContract.CONTENT_URI);
		cl.setProjection(PROJECTION);

		// always filter on favourites
		selection.append("starred" + " = " + 1);

		if (selection.length() > 0) {
			cl.setSelection(selection.toString());
		}
		
		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i(DEBUG_TAG, "onLoadFinished... " + cursor.getCount());
		TextView emptyTextView = (TextView) getView().findViewById(R.id.empty);
		// A null or empty result puts the no-favorites text into R.id.empty and makes it the
		// list's empty view; otherwise that view is hidden and detached from the list.
		if (cursor == null || cursor.getCount() == 0) {
			getListView().setEmptyView(getView().findViewById(R.id.empty));
			emptyTextView.setText(R.string.no_favorites);
		} else {
			getView().findViewById(R.id.empty).setVisibility(View.GONE);
			getListView().setEmptyView(null);

		}
		mExhibitionsAdapter.setCursor(cursor, ExhibitionsAdapter.AdapterMode.SORTED_BY_DATE);
		// Restores the saved scroll only once; resetting to -1 keeps later reloads from jumping
		// back to it.
		if (mFirstVisiblePosition != -1) {
			getListView().setSelectionFromTop(mFirstVisiblePosition, 0);
			mFirstVisiblePosition = -1;
		}
		// Once the adapter has the cursor, the list's empty view is set to android.R.id.empty, the
		// same view onActivityCreated uses.
		getListView().setEmptyView(getView().findViewById(android.R.id.empty));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDetach() {
		// The loader is destroyed here and again in onDestroyView, which ties its lifetime to the
		// fragment's view and attachment.
		getLoaderManager().destroyLoader(EXHIBITIONS_LIST_LOADER);
		super.onDetach();
	}

	@Override
	public void onListItemClick(StickyListHeadersListView listview, View view, int position, long id) {
		super.onListItemClick(listview, view, position, id);

		Uri exhibitionUri = ContentUris.withAppendedId(ExhibitionContract.CONTENT_URI, id);
		mExhibitionSelectedCallback.onExhibitionSelected(exhibitionUri);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(KEY_FIRST_VISIBLE_POSITION)) {
				mFirstVisiblePosition = savedInstanceState.getInt(KEY_FIRST_VISIBLE_POSITION);
			}
		}
		mExhibitionsAdapter = new ExhibitionsAdapter(getActivity());
		setListAdapter(mExhibitionsAdapter);
		getListView().setEmptyView(getView().findViewById(android.R.id.empty));
		loadExhibitions();
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// getListView needs the fragment's view, so the position is stored only when not detached;
		// without the key, onActivityCreated leaves the value at -1.
		if (!isDetached()) {
			out.putInt(KEY_FIRST_VISIBLE_POSITION, getListView().getFirstVisiblePosition());
		}
		super.onSaveInstanceState(out);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getLoaderManager().destroyLoader(EXHIBITIONS_LIST_LOADER);
	}

	protected boolean mDisableSortOrderChange;

	private void doLoad() {
		// Destroying first means initLoader cannot reuse an existing loader, so onCreateLoader
		// runs again and the query is rebuilt.
		getLoaderManager().destroyLoader(EXHIBITIONS_LIST_LOADER);
		getLoaderManager().initLoader(EXHIBITIONS_LIST_LOADER, Bundle.EMPTY, this);
	}

	private void loadExhibitions() {
		ExhibitionsFavoriteFragment.this.setListShownNoAnimation(false, true);
		doLoad();
	}
	
}
