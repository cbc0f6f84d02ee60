/*
 * Checks two screens started on their own: the address search screen and the landing screen's
 * connectivity prompt. For the address search, the device geocoder is replaced by a shadow that
 * knows a fixed set of addresses, and its Config annotation applies that shadow to that test
 * alone. The prompt is checked while location is switched off and then on.
 */
package com.mivetix.tangodriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.AddressActivity;
import com.mivetix.tangodriver.activities.LandingActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ScreensTest extends DriverAppTest {

	/**
	 * The device's geocoding service, which Robolectric does not give for a search within bounds:
	 * it knows a few addresses and answers those inside the bounds whose line holds the name.
	 */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * The three entries share the street part of their line but lie in different places, so
		 * only the bounds decide which of them match.
		 */
		static final List<Address> KNOWN = Arrays.asList(address("245 5th Ave, Brooklyn, NY", 40.6746, -73.9818),
				address("245 5th Ave, New York, NY", 40.7445, -73.9869), address("245 5th Ave, Pittsburgh, PA", 40.4406, -79.9959));

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
				double upperRightLatitude, double upperRightLongitude) {
			List<Address> found = new ArrayList<>();
			for (Address address : KNOWN) {
				// A match needs the name as a substring of the first address line, room left under
				// max, and both coordinates inside the box, edges included. An unknown name
				// therefore gets an empty list.
				if (address.getAddressLine(0).contains(name) && found.size() < max
						&& address.getLatitude() >= lowerLeftLatitude && address.getLatitude() <= upperRightLatitude
						&& address.getLongitude() >= lowerLeftLongitude && address.getLongitude() <= upperRightLongitude) {
					found.add(address);
				}
			}
			return found;
		}

		private static Address address(String line, double latitude, double longitude) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, line);
			address.setLatitude(latitude);
			address.setLongitude(longitude);
			return address;
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void addressSearchFindsAddressesNearThePointAndReturnsTheChosenOne() {
		// The screen searches around the point passed in, and the expected results leave out the
		// entry far to the west, outside the box it asks for.
		Activity screen = host.start(new Intent(RuntimeEnvironment.getApplication(), AddressActivity.class)
				.putExtra(AddressActivity.LATITUDE, 40.678856).putExtra(AddressActivity.LONGITUDE, -73.990240));
		AutoCompleteTextView search = (AutoCompleteTextView) screen.findViewById(R.id.search_text);
		search.setText("9 Nowhere St");
		screen.findViewById(R.id.button_search).performClick();
		// No known line contains this name, so the geocoder returns nothing and the screen says so
		// in a toast.
		assertTrue(host.runUntil(() -> "Nothing found".equals(ShadowToast.getTextOfLatestToast()), 5000));

		search.setText("245 5th Ave");
		// Typing alone, without the search button, brings up the suggestions popup.
		assertTrue(host.runUntil(search::isPopupShowing, 5000));
		ListAdapter found = search.getAdapter();
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < found.getCount(); i++) {
			// Each suggestion's text is read from a row view made by the adapter.
			lines.add(((TextView) found.getView(i, null, new FrameLayout(screen)).findViewById(R.id.text_view)).getText().toString());
		}
		assertEquals(Arrays.asList("245 5th Ave, Brooklyn, NY", "245 5th Ave, New York, NY"), lines);

		// Clicking the second row returns that address to the caller as a parcelable extra and
		// finishes the screen.
		found.getView(1, null, new FrameLayout(screen)).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Address chosen = shadowOf(screen).getResultIntent().getParcelableExtra("EXTRA_ADDRESS");
		assertEquals("245 5th Ave, New York, NY", chosen.getAddressLine(0));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void connectivityPromptShowsWhileLocationIsOffAndRecheckClosesIt() {
		// With location off, launching the app stays on the landing screen and shows the prompt
		// with the status message.
		host.setLocationOn(false);
		assertEquals(LandingActivity.class, host.start(launch()).getClass());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.status_only_opened),
				((TextView) prompt.findViewById(R.id.text_message)).getText().toString());
		// Rechecking while location is still off keeps the prompt open; once location is on, the
		// same button dismisses it.
		prompt.findViewById(R.id.button_recheck).performClick();
		assertTrue(prompt.isShowing());

		host.setLocationOn(true);
		prompt.findViewById(R.id.button_recheck).performClick();
		assertFalse(prompt.isShowing());
	}
}
