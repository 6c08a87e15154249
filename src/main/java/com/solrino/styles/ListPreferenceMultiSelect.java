/*
 * Turns the single-choice list setting into a multi-choice one. Opening the dialog splits the
 * stored value into checked flags, one per entry. Each tap updates the flag for its entry, and a
 * positive close joins the flagged entry values back into one string. The flag array is shared by
 * both dialog callbacks, so onPrepareDialogBuilder must run before onDialogClosed.
 */
package com.solrino.styles;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

/**
 * A ListPreference whose dialog checks several entries. The checked values are stored joined by
 * SEPARATOR, e.g. "010COV=I=XseparatorX=I=VO010D"; nothing checked stores "".
 */
public class ListPreferenceMultiSelect extends ListPreference {
	public static final String SEPARATOR = "OV=I=XseparatorX=I=VO";

	private boolean[] mClickedDialogEntryIndices;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		CharSequence[] entryValues = getEntryValues();
		// Rebuilt on every open, so taps from a cancelled dialog are gone the next time it opens.
		mClickedDialogEntryIndices = new boolean[entryValues.length];
		String value = getValue();
		if (value != null) {
			List<String> checked = Arrays.asList(value.split(SEPARATOR));
			for (int i = 0; i < entryValues.length; i++) {
				// An entry is checked only by an exact match of its value, e.g. "010C". A stored
				// value that is no longer among the entries checks nothing and is dropped on the
				// next positive close.
				mClickedDialogEntryIndices[i] = checked.contains(entryValues[i].toString());
			}
		}
		builder.setMultiChoiceItems(getEntries(), mClickedDialogEntryIndices,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mClickedDialogEntryIndices[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			return;
		}
		CharSequence[] entryValues = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < entryValues.length; i++) {
			if (mClickedDialogEntryIndices[i]) {
				// The separator goes only between values, so a single checked entry is stored as
				// just its value.
				if (value.length() > 0) {
					value.append(SEPARATOR);
				}
				value.append(entryValues[i]);
			}
		}
		if (callChangeListener(value.toString())) {
			setValue(value.toString());
		}
	}
}
