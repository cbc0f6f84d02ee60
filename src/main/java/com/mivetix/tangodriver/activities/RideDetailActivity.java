/*
 * Fills the ride detail screen from the Ride in the starting intent. Each field goes into its own
 * TextView with a fixed label, the stops are joined into one labelled block, and the notes row is
 * hidden when there is no real comment. The font pass runs last so it reaches every text view,
 * including those just filled.
 */
package com.mivetix.tangodriver.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.Stop;
import com.mivetix.tangodriver.res.TransitDriverResources;

import java.text.SimpleDateFormat;

/**
 * Shows the details of the ride RideView passes as EXTRA_RIDE (a Serializable Ride).
 */
public class RideDetailActivity extends SherlockActivityWrapper {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ride_detail);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// The extra is required, because every line below reads this ride.
		Ride ride = (Ride) getIntent().getSerializableExtra(TransitDriverResources.EXTRA_RIDE);

		setText(R.id.textDetailConfirmation, "Conf #  " + ride.getmConfirmationNumberToShow());
		setText(R.id.textDetailStatus, ride.getStatusName());
		// The pattern gives a month abbreviation, a two-digit day and a 12-hour time with an AM/PM
		// marker, in the device locale.
		setText(R.id.textDetailPickupTime, "Pickup time: "
				+ new SimpleDateFormat("MMM dd h:mm a").format(ride.getPickupTime()));
		setText(R.id.textDetailPassenger, "Passenger: " + ride.getFirstName() + " " + ride.getLastName());
		setText(R.id.textDetailPhone, "Phone: " + ride.getPhoneNumber());
		setText(R.id.textDetailPassengers, "Passengers: " + ride.getPassengers());
		setText(R.id.textDetailAccount, "Account: " + ride.getmAccountName());

		// the first stop is the pickup and the last the drop-off
		Stop[] stops = ride.getmStops();
		StringBuilder addresses = new StringBuilder();
		// Each stop is labelled by its position: three stops read Pickup, Stop 1, Drop-off. A
		// single stop is labelled Pickup because index 0 is tested first.
		for (int i = 0; i < stops.length; i++) {
			String label = i == 0 ? "Pickup" : (i == stops.length - 1 ? "Drop-off" : "Stop " + i);
			addresses.append(label).append(": ").append(stops[i].getmAddress()).append("\n");
		}
		// trim drops the newline after the last line, and with no stops the text is empty.
		setText(R.id.textDetailStops, addresses.toString().trim());

		// the text "null" counts as no comment, as in RideView
		String comments = ride.getComments();
		if (Utils.notNullNotEmpty(comments) && !"null".equals(comments)) {
			setText(R.id.textDetailNotes, "Notes: " + comments);
		} else {
			findViewById(R.id.textDetailNotes).setVisibility(View.GONE);
		}

		Utils.setFontAllView((ViewGroup) getWindow().getDecorView());
	}

	/**
	 * The view is looked up on each call, so every id passed in must name a TextView in
	 * activity_ride_detail.
	 */
	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
