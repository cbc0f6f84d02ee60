/*
 * Screen for creating an on-demand job. onResume reverse-geocodes the last known location into the
 * pickup address. The destination button opens AddressActivity with the current coordinates, and
 * onActivityResult stores the chosen address and swaps the button for the drop-off text. The
 * create button sends pickup, destination, the current local time and the entered name and email
 * through createReservation, showing progress during the request and an alert on failure. pickup
 * and destinationAddress are filled only by those callbacks.
 */
package com.mivetix.tangodriver.fragments;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.AddressActivity;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DriverHelper;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.GeocoderWrapper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.services.BetterLocationManager;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OnDemandJobFragment extends Fragment {
	private static final String TAG = "TRANSit OnDemandJobFragment";

	/**
	 * This is taken from getActivity in onCreateView, and the listeners and callbacks below all
	 * use it.
	 */
	private Context context;

	private Address pickup;
	private Address destinationAddress;
	private TextView textDropoff;
	private TextView textPickup;
	private Button buttonJob;
	private Button buttonSetDestination;
    private EditText editFirstName;
    private EditText editLastName;
    private EditText editEmailAddress;

	/**
	 * LIMIT is passed to GeocoderWrapper.fromLocation, and onReceive uses only the entry at
	 * ADDRESS_INDEX.
	 */
	private static final int ADDRESS_INDEX = 0;
	private static final int LIMIT = 1;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_ondemandjob, null);

		context = getActivity();

		textPickup = (TextView) view.findViewById(R.id.textPickupAddress); // the
		// pick
		// up
		// address
		textDropoff = (TextView) view.findViewById(R.id.textDropoffAddress); // the
		// drop
		// off
		// address
        editEmailAddress = (EditText) view.findViewById(R.id.editEmailAddress);
        editFirstName = (EditText) view.findViewById(R.id.editFirstName);
        editLastName = (EditText) view.findViewById(R.id.editLastName);
		buttonJob = (Button) view.findViewById(R.id.buttonCreateJob);

		buttonJob.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// The timestamp is the click time in device local time, with a 24-hour clock:
				// year-month-day hours:minutes:seconds.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = sdf.format(new Date());

				// The name and email fields are read at click time, so whatever is typed when the
				// button is pressed is sent.
				TransportationJSONClientUsage.createReservation(context, pickup, destinationAddress, date, "", "", "1",
                                                                editFirstName.getText().toString(),
                                                                editLastName.getText().toString(),
                                                                editEmailAddress.getText().toString(),
                                                                new TransportationJsonResponseHandler.TransportationCallback() {

					@Override
					public void onStart() {
						super.onStart();
						Console.wtf(TAG, "pd25 " + context.getClass().getSimpleName());
						// The progress opened here is closed in onFinish below.
						ProgressService.showProgress(Global.visibleContext, "Creating Job...");
					}

					@Override
					public void onSuccess(JSONObject response) {
					}

					@Override
					public void onFailure(String errorResponse) {
						// The error text passed to the callback is shown in a form alert.
						FormHelper.formAlert(context, errorResponse);
					}

					@Override
					public void onFinish() {
						ProgressService.dismissProgress();
						super.onFinish();
					}
				});
			}
		});

		// Go to AddressActivity screen
		buttonSetDestination = (Button) view.findViewById(R.id.buttonSetDestination);
		buttonSetDestination.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens AddressActivity for a result, with the last known latitude and longitude
				// as double extras.
				final Intent intent = new Intent(context, AddressActivity.class);

				// Location
				final BetterLocationManager betterLocationManager = new BetterLocationManager(context, true);
				final Location currentLocation = betterLocationManager.getLastKnownLocation();
				final double latitude = currentLocation.getLatitude();
				final double longitude = currentLocation.getLongitude();
				intent.putExtra("AddressActivity.LATITUDE", latitude);
				intent.putExtra("AddressActivity.LONGITUDE", longitude);

				// onActivityResult does not check this request code; the EXTRA_ADDRESS extra is
				// what identifies the result.
				startActivityForResult(intent, 69);
			}
		});

		Utils.setFontAllView((ViewGroup) view);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// This runs on every resume, so returning from AddressActivity also looks up the pickup
		// again from a fresh last known location.
		final BetterLocationManager betterLocationManager = new BetterLocationManager(context, true);
		final Location currentLocation = betterLocationManager.getLastKnownLocation();
		double latitude = currentLocation.getLatitude();
		double longitude = currentLocation.getLongitude();

		// onReceive sets pickup and shows its formatted text. onNotFound shows a fixed message and
		// leaves pickup as it was. onFailed does the same and adds a short error toast.
		GeocoderWrapper.fromLocation(context, latitude, longitude, LIMIT, new GeocoderWrapper.GeocoderCallback() {

			@Override
			public void onReceive(List<Address> result) {
				pickup = result.get(ADDRESS_INDEX);

				String addressText = DriverHelper.formatAddress(pickup);
				textPickup.setText(addressText);
			}

			@Override
			public void onNotFound() {
				textPickup.setText("Could not find current address");
			}

			@Override
			public void onFailed(String message) {
				onNotFound();
				FormHelper.showShortToast(context, "ERROR: " + message);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without data or without EXTRA_ADDRESS, the destination and the screen stay as they were.
		if (data != null) {
			if (data.hasExtra("EXTRA_ADDRESS")) { // make sure the
													// intent came
													// from the
													// AddressActivity
				destinationAddress = (Address) data.getExtras().getParcelable("EXTRA_ADDRESS");

				String addressText = DriverHelper.formatAddress(destinationAddress);
				textDropoff.setText(addressText);

				textDropoff.setVisibility(View.VISIBLE);
				// After a destination is chosen the button is removed from the layout, and nothing
				// in this class makes it visible again, so a destination can be picked once per
				// created view.
				buttonSetDestination.setVisibility(View.GONE);
			}

		}
	}
}
