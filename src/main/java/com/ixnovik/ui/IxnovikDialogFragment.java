/*
 * Base dialog fragment holding an optional title and message, each set as a string or a string
 * resource id, and turning them into an AlertDialog.Builder. Subclasses override
 * createDialogBuilder, call this version first and add their own content; onCreateDialog only
 * creates the dialog from the returned builder.
 */
package com.ixnovik.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class IxnovikDialogFragment extends DialogFragment {
	protected int mTitleResource = -1;
	protected int mMessageResource = -1;
	protected String mTitle = null;
	protected String mMessage = null;
	
	public IxnovikDialogFragment setTitle (int resource) {
		mTitleResource = resource;
		return this;
	}
	
	public IxnovikDialogFragment setTitle (String title) {
		mTitle = title;
		return this;
	}

	public IxnovikDialogFragment setMessage (int resource) {
		mMessageResource = resource;
		return this;
	}
	
	public IxnovikDialogFragment setMessage (String message) {
		mMessage = message;
		return this;
	}
	
	@Override
	public Dialog onCreateDialog (Bundle savedInstanceState) throws IllegalStateException {
        AlertDialog.Builder builder = createDialogBuilder();
        return builder.create();
	}
	
	protected AlertDialog.Builder createDialogBuilder () {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// A string wins over a resource id, and -1 marks an unset id, so a dialog given neither
		// gets no message (likewise no title below).
		if (mMessage != null) builder.setMessage(mMessage);
		else if (mMessageResource != -1) builder.setMessage(mMessageResource);
		if (mTitle != null) builder.setTitle(mTitle);
		else if (mTitleResource != -1) builder.setTitle(mTitleResource);
		
		return builder;
	}
}
