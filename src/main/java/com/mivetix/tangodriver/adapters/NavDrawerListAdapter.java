/*
 * Binds a list of NavDrawerItem to drawer rows. It inflates drawer_list_item only when ListView
 * has no recycled row, then sets that row's icon and title.
 */
package com.mivetix.tangodriver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.models.NavDrawerItem;

import java.util.ArrayList;

/**
 * The side menu's rows: each shows its item's icon and title.
 */
public class NavDrawerListAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * The caller's list is kept rather than copied, so changes to it show after
	 * notifyDataSetChanged.
	 */
	private final ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount() {
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// attachToRoot is false because ListView adds the row itself. The parent is still
			// passed so the row's layout params apply.
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
		}
		// A reused row is fully overwritten, since both icon and title are set on every call.
		NavDrawerItem item = navDrawerItems.get(position);
		((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.getIcon());
		((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
		return convertView;
	}
}
