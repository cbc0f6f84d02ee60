package com.mivetix.tangodriver.models;

import android.location.Location;

import java.util.GregorianCalendar;

/**
 * A location fix with the time it was received.
 */
public class LocationUpdate {

    private final Location location;
    private final GregorianCalendar time;

    public LocationUpdate(Location location, GregorianCalendar time) {
        this.location = location;
        this.time = time;
    }
}
