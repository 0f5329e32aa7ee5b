/*
 * Two-button confirmation dialog that reports the user's choice to the hosting activity, which
 * must implement YesNoDialogListener or onAttach throws. Setters are chained before showing:
 * labels replace the default yes and no strings, and the id from setId is passed back with each
 * click so one listener can tell several dialogs apart. The extra string is only stored, for the
 * caller to read back from the fragment in its callback.
 */
package com.ixnovik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

import com.ixnovik.Ixnovik.R;

public class YesNoDialogFragment extends IxnovikDialogFragment {
	/**
	 * Assigned in onAttach; both button callbacks call through it.
	 */
	YesNoDialogListener	mListener;
	protected String	mNoLabel = null;
	protected String	mYesLabel = null;
	protected String	mExtra = null;
	/**
	 * -1 means setId was never called; it is still passed to the listener as is.
	 */
	protected int		mId = -1;
	
	public interface YesNoDialogListener {
		public void onDialogPositiveClick (DialogFragment dialog, int dialogId);
		public void onDialogNegativeClick (DialogFragment dialog, int dialogId);
	}
	
	public YesNoDialogFragment setNoLabel (String label) {
		mNoLabel = label;
		return this;
	}
	
	public YesNoDialogFragment setYesLabel (String label) {
		mYesLabel = label;
		return this;
	}
	
	public YesNoDialogFragment setExtra (String extra) {
		mExtra = extra;
		return this;
	}
	
	public String getExtra () {
		return mExtra;
	}
	
	public YesNoDialogFragment setId (int dialogId) {
		mId = dialogId;
		return this;
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (YesNoDialogListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement YesNoDialogListener");
		}
	}
	
	@Override
	protected AlertDialog.Builder createDialogBuilder () {
		AlertDialog.Builder builder = super.createDialogBuilder();
		
		// One variable serves both buttons; each listener is handed to the builder before the
		// variable is reassigned, so each button keeps its own.
		DialogInterface.OnClickListener listener;
		listener = new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick (DialogInterface dialog, int id) {
	        	   mListener.onDialogPositiveClick(YesNoDialogFragment.this, mId);
	           }
	       };
		if (mYesLabel != null) builder.setPositiveButton(mYesLabel, listener);
		else builder.setPositiveButton(R.string.yes, listener);
		
		listener = new DialogInterface.OnClickListener() {
	           public void onClick (DialogInterface dialog, int id) {
	        	   mListener.onDialogNegativeClick(YesNoDialogFragment.this, mId);
	           }
	       };
	    if (mNoLabel != null) builder.setNegativeButton(mNoLabel, listener);
		else builder.setNegativeButton(R.string.no, listener);
	    
		return builder;
	}
}
