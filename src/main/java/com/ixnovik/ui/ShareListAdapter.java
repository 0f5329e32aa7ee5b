/*
 * Adapter that shows each ResolveInfo in the given list as a grid item with its application's icon
 * and label. The list is held as passed, so its size and order are the grid's; getItem returns the
 * ResolveInfo itself, and the position doubles as the item id.
 */
package com.ixnovik.ui;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnovik.Ixnovik.R;

import java.util.List;

public class ShareListAdapter extends BaseAdapter {

	Activity				mActivity;
	List<ResolveInfo>	mShareList;
	
	public ShareListAdapter (Activity activity, List<ResolveInfo> shareList) {
		mActivity = activity;
		mShareList = shareList;
	}
	
	@Override
	public View getView (int position, View view, ViewGroup parent) {
		ResolveInfo info = mShareList.get(position);
		
		LinearLayout row = (LinearLayout)mActivity.getLayoutInflater().inflate(R.layout.share_dialog_item, null);
		
		ImageView icon = row.findViewById(R.id.share_app_icon);
	    // Icon and label are read from the application, not the activity, so two activities of one
	    // app show the same icon and label.
	    icon.setImageDrawable(info.activityInfo.applicationInfo.loadIcon(mActivity.getPackageManager()));
	    
	    TextView title = row.findViewById(R.id.share_app_label);
	    title.setText(info.activityInfo.applicationInfo.loadLabel(mActivity.getPackageManager()));
	    
	    return row;
	}
	
	@Override
	public int getCount () {
		return mShareList.size();
	}

	@Override
	public Object getItem (int position) {
		return mShareList.get(position);
	}

	@Override
	public long getItemId (int position) {
		return position;
	}
}
