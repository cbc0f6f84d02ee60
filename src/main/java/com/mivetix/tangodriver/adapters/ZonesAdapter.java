/*
 * List adapter over a mixed list of Item, where each row is either a section header
 * (ItemsSections) or a Zone. getView chooses the layout with isSectionItem. It reuses a recycled
 * view only when that view's tag is the holder last created for that row kind, then fills the
 * layout's single TextView.
 */
package com.mivetix.tangodriver.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.models.Item;
import com.mivetix.tangodriver.models.ItemsSections;
import com.mivetix.tangodriver.models.Zone;

import java.util.ArrayList;

public class ZonesAdapter extends ArrayAdapter<Item> {

	private static final String TAG = "TRANSit Zones Adapter";
	Context context;
	/**
	 * This is overwritten on every getView call and is only read within that call.
	 */
	private Item currentItem;
	private ArrayList<Item> items;
	private LayoutInflater inflater;
	ViewHolderName holderName;
	ViewHolderSectionName holderSection;

	public ZonesAdapter(final Context context, final ArrayList<Item> items) {
		super(context, 0, items);

		this.context = context;

		this.items = items;

		this.inflater = LayoutInflater.from(context);

	}

	/**
	 * For example, with items [section "North", zone A], position 0 inflates ride_separator and
	 * shows "North", and position 1 inflates row_zones and shows A's zone text.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		currentItem = items.get(position);

		// section items get the separator layout, all others a zone row
		if (currentItem.isSectionItem()) {

			final ItemsSections item = (ItemsSections) currentItem;

			// getting a new version of the view or an reference old version of
			// the view
			if ((convertView == null) || !convertView.getTag().equals(holderSection)) {
				convertView = inflater.inflate(R.layout.ride_separator, null);

				holderSection = new ViewHolderSectionName();

				convertView.setTag(holderSection);

			} else {
				holderSection = (ViewHolderSectionName) convertView.getTag();
			}

			holderSection.section = (TextView) convertView.findViewById(R.id.ride_section_name);
			holderSection.section.setText(String.valueOf(item.getSectionName()));

			convertView.setClickable(false);

		} else {

			final Zone item = (Zone) currentItem;

			// getting a new version of the view or an reference old version of
			// the view
			if ((convertView == null) || !convertView.getTag().equals(holderName)) {
				convertView = inflater.inflate(R.layout.row_zones, null);

				holderName = new ViewHolderName();

				convertView.setTag(holderName);

			} else {
				holderName = (ViewHolderName) convertView.getTag();
			}

			holderName.zone = (TextView) convertView.findViewById(R.id.textZone);

			// If row_zones has no textZone view, the row is returned with its text unset.
			if (holderName.zone != null) {
				holderName.zone.setText(item.getZone());
			}
		}

		return convertView;
	}

	public static class ViewHolderSectionName {
		public TextView section;
	}

	public static class ViewHolderName {
		public TextView zone;
	}

}
