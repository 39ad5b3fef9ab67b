package it.ixtenex.exhibitions.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import com.actionbarsherlock.app.SherlockDialogFragment;

import it.ixtenex.exhibitions.R;
import it.ixtenex.exhibitions.util.Filter;

import java.util.Calendar;

/**
 * Dialog for picking the start date of the exhibition filter; the chosen date goes back to the
 * list fragment given in the constructor, or to the target fragment after a recreation.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DatePickerDialogFragment extends SherlockDialogFragment {

	private static final String DEBUG_TAG = "FilterDialogFragment";

	private static final String KEY_FILTER = "filter";

	private DatePicker mStartDatePicker;

	private ExhibitionsListFragment mFragment;
	// The filter that users has created.
	private Filter mCurrentFilter = Filter.EMPTY;

	// Android re-creates the dialog through this constructor after a rotation.
	public DatePickerDialogFragment() {
	}

	public DatePickerDialogFragment(ExhibitionsListFragment callback) {
		this.mFragment = callback;
		// The target fragment survives a recreation; onCreateDialog takes it back as the callback.
		setTargetFragment(callback, 0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.d(DEBUG_TAG, "onCreateDialog");
		if (mFragment == null)
			mFragment = (ExhibitionsListFragment) getTargetFragment();
		// Retrieve the filter that users has created if we are restoring the
		// dialog.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_FILTER)) {
			mCurrentFilter = (Filter) savedInstanceState
					.getSerializable(KEY_FILTER);
		} else {
			mCurrentFilter = (Filter) getArguments().getSerializable("filter");
		}

		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.date_picker_dialog_fragment, null);

		mStartDatePicker = (DatePicker) view.findViewById(R.id.startDatePicker);
		// setMinDate needs API 11. 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, so yesterday is
		// still selectable; the product fits in an int.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mStartDatePicker
					.setMinDate(System.currentTimeMillis() - 1000 * 60 * 60 * 24);

		// Reference comparison: only a filter other than the shared EMPTY instance preloads the
		// picker.
		if (mCurrentFilter != Filter.EMPTY) {
			Calendar c = Calendar.getInstance();

			c.setTimeInMillis(mCurrentFilter.getStartDate());
			int year = c.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, as DatePicker.init expects, so no adjustment is
			// needed.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			mStartDatePicker.init(year, month, day, null);

		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(R.drawable.ic_menu_go_to_date_dark);

		builder.setView(view);

		builder.setTitle(R.string.date_picker_dialog_title);

		builder.setPositiveButton(R.string.alert_dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Filter f = createFilter();
						if (mFragment != null)
							mFragment.filter(f);
					}
				});
		builder.setNegativeButton(R.string.alert_dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancel sends EMPTY, which clears any active filter instead of leaving it
						// unchanged.
						if (mFragment != null)
							mFragment.filter(Filter.EMPTY);
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		// Save the filter that user has created.
		out.putSerializable(KEY_FILTER, createFilter());
		// Saves the date currently shown in the picker, not mCurrentFilter.
		super.onSaveInstanceState(out);
	}

	private Filter createFilter() {
		int day = mStartDatePicker.getDayOfMonth();
		int month = mStartDatePicker.getMonth();
		int year = mStartDatePicker.getYear();

		Calendar c = Calendar.getInstance();

		// set(year, month, day) leaves the hour, minute, second and millisecond of the moment of
		// the call, so the millis are not the start of the day.
		c.set(year, month, day);

		return new Filter(c.getTimeInMillis());
	}

}
