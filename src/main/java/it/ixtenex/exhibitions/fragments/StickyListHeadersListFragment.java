/*
 * Gives a plain SherlockFragment the list helpers over a StickyListHeadersListView: the adapter
 * goes on the view, item clicks are forwarded to an overridable hook, and a data-change observer
 * reveals the list and hides the progress indicator.
 */
package it.ixtenex.exhibitions.fragments;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.SherlockFragment;

import it.ixtenex.exhibitions.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * ListFragment's part for the StickyListHeadersListView of fragment_exhibitions_list, which the
 * subclass inflates. A hidden list comes back when the adapter's data change.
 */
public class StickyListHeadersListFragment extends SherlockFragment {

	public StickyListHeadersListView getListView() {
		// Valid only while the fragment has a view; before onCreateView or after onDestroyView
		// getView is null and this throws.
		return (StickyListHeadersListView) getView().findViewById(R.id.list);
	}

	public void setListAdapter(StickyListHeadersAdapter adapter) {
		getListView().setAdapter(adapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onListItemClick(getListView(), view, position, id);
			}
		});
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// The adapter can report a change after the fragment's view is gone, when
				// getListView would fail.
				if (getView() != null) {
					setListShownNoAnimation(true, false);
				}
			}
		});
	}

	public void onListItemClick(StickyListHeadersListView listView, View view, int position, long id) {
	}

	/**
	 * Shows or hides the list at once; while it is hidden the progress indicator shows when
	 * showProgress is true.
	 */
	public void setListShownNoAnimation(boolean shown, boolean showProgress) {
		getListView().setVisibility(shown ? View.VISIBLE : View.GONE);
		// Example: (false, true) hides the list and shows progress; (true, anything) shows the
		// list and hides progress.
		getView().findViewById(R.id.progress).setVisibility(
				!shown && showProgress ? View.VISIBLE : View.GONE);
	}
}
