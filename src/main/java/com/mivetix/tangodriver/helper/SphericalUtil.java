/*
 * Great-circle distance between two map coordinates, on a sphere of mean Earth radius.
 */
package com.mivetix.tangodriver.helper;

import com.google.android.gms.maps.model.LatLng;

public class SphericalUtil {
	private static final double EARTH_RADIUS = 6371009;

	private SphericalUtil() {
	}

	// Great-circle distance in metres (haversine)
	public static double computeDistanceBetween(LatLng from, LatLng to) {
		double lat1 = Math.toRadians(from.latitude);
		double lat2 = Math.toRadians(to.latitude);
		double sinLat = Math.sin((lat2 - lat1) / 2);
		double sinLng = Math.sin(Math.toRadians(to.longitude - from.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLng * sinLng;
		// Capping the root at 1 keeps rounding from giving asin an argument above 1, which would
		// return NaN. Points one degree of latitude apart come to about 111,195 m.
		return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
	}
}
