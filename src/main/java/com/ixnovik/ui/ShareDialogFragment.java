package com.ixnovik.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixnovik.Ixnovik.R;

import java.util.List;

/**
 * Lists every activity that can handle mShareIntent in a grid. Call setIntent before the dialog is
 * shown, because createDialogBuilder queries with that intent; the intent is kept in the saved
 * state, so a dialog that the system recreates has it too. If no activity matches, the grid is
 * simply empty.
 */
public class ShareDialogFragment extends IxnovikDialogFragment {
	private static final String KEY_SHARE_INTENT = "share_intent";
	
	ShareDialogListener	mListener;
	Intent				mShareIntent;
	ShareListAdapter	mAdapter;
	
	public interface ShareDialogListener {
		public void onShareChoiceClick (DialogFragment dialog, String packageName, String activityName);
	}
	
	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement ShareDialogListener. If it does not, attaching
			// fails with a ClassCastException that names the activity.
			mListener = (ShareDialogListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ShareDialogListener");
		}
	}
	
	public ShareDialogFragment setIntent (Intent shareIntent) {
		mShareIntent = shareIntent;
		return this;
	}
	
	public Intent getIntent () {
		return mShareIntent;
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) mShareIntent = savedInstanceState.getParcelable(KEY_SHARE_INTENT);
	}
	
	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_SHARE_INTENT, mShareIntent);
	}
	
	@Override
	protected AlertDialog.Builder createDialogBuilder () {
		AlertDialog.Builder builder = super.createDialogBuilder();
		
		Activity activity = getActivity();
		
		// Collect all the activities that can handle this intent
		List<ResolveInfo> shareList = activity.getPackageManager().queryIntentActivities(mShareIntent, 0);
		mAdapter = new ShareListAdapter(activity, shareList);
		
		GridView content = (GridView)activity.getLayoutInflater().inflate(R.layout.share_dialog, null);
		content.setBackgroundColor(Color.WHITE);
		content.setAdapter(mAdapter);
		content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
				// Entries are the ResolveInfo objects from the query. Their package and class name
				// let the caller target that exact component.
				ResolveInfo info = (ResolveInfo)mAdapter.getItem(position);
				mListener.onShareChoiceClick(ShareDialogFragment.this, info.activityInfo.packageName, info.activityInfo.name);
			}
		});
		
		builder.setView(content);
		
		return builder;
	}
}
