/*
 * Adds an OK button to the dialog the base class builds and reports its click to the activity it
 * is attached to. onAttach takes that activity as the listener and throws ClassCastException when
 * it does not implement InformationDialogListener, so any activity showing this dialog must
 * implement it. The listener receives the fragment itself and can read from it the tag the dialog
 * was shown with.
 */
package com.ixnovik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

import com.ixnovik.Ixnovik.R;

/**
 * One-button dialog that tells the host activity when the user has read it.
 */
public class InformationDialogFragment extends IxnovikDialogFragment {
	InformationDialogListener	mListener;
	
	public interface InformationDialogListener {
		public void onDialogNeutralClick (DialogFragment dialog);
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (InformationDialogListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement InformationDialogListener");
		}
	}
	
	@Override
	protected AlertDialog.Builder createDialogBuilder () {
		AlertDialog.Builder builder = super.createDialogBuilder();
		builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int id) {
				mListener.onDialogNeutralClick(InformationDialogFragment.this);
			}
		});
		return builder;
	}
}
