/*
 * Fragment showing a pull-to-refresh list of zones through ZonesAdapter. onCreateView finds the
 * list and wires the click and refresh listeners. onResume and each pull call refreshZones, which
 * creates the adapter once over the zones list, afterwards only notifies it, and then calls
 * loadRides. onCreateView must run before refreshZones, because it sets listView and context.
 */
package com.mivetix.tangodriver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.adapters.ZonesAdapter;
import com.mivetix.tangodriver.models.Item;

import java.util.ArrayList;

public class BookInZoneFragment extends Fragment implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {

	private static final String TAG = "TRANSit BookInZoneFragment";
	private Context context;
	private PullToRefreshListView listView;
	/**
	 * Once the adapter exists it holds a reference to this list, so items must be changed inside
	 * this list; assigning a new list does not reach the adapter.
	 */
	private ArrayList<Item> zones = new ArrayList<Item>();
	private ZonesAdapter zonesAdapter = null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_rides, null);

		context = getActivity();

		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		listView.setOnItemClickListener(this);
		// The list shows this view while the adapter holds no items.
		listView.setEmptyView(view.findViewById(R.id.emptyView));

		// Set a listener to be invoked when the list should be refreshed.
		listView.setOnRefreshListener(this);

		zones = new ArrayList<Item>();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// refresh data
		refreshZones();
	}

	public void refreshZones() {
		if (zonesAdapter == null) {
			// get adapter
			zonesAdapter = new ZonesAdapter(context, zones);
			listView.setAdapter(zonesAdapter); // setting the listview to an
												// adapter. adapters take array
			zonesAdapter.notifyDataSetChanged(); // updates the item list
		} else {
			zonesAdapter.notifyDataSetChanged(); // updates the item list
		}

		loadRides();
	}

	public void loadRides() {
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

	}

	@Override
	public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
				DateUtils.formatDateTime(getActivity().getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));

		refreshZones();
		// refreshZones runs synchronously, so the pull indicator closes as soon as it returns.
		refreshView.onRefreshComplete();
	}
}
