/*
 * Pairs a map position with a remaining-time value and derives a heat value that falls linearly
 * from 100 at zero remaining to 0 at 60.
 */
package com.mivetix.tangodriver.models;

import com.google.android.gms.maps.model.LatLng;

public class HeatmapItem {

    LatLng mLatLng;
    double mTimeRemaining;
    double mHeatValue;

    public HeatmapItem(LatLng latLng, double timeRemaining) {
        mLatLng = latLng;
        mTimeRemaining = timeRemaining;
        // scale from 100 to 0
        mHeatValue = (60 - timeRemaining) * 100;
        // For example, timeRemaining 45 gives (60 - 45) * 100 = 1500, then 1500 / 60 = 25; values
        // above 60 go negative, and the setters do not recompute this.
        mHeatValue /= 60;
    }

    public LatLng getmLatLng() {
        return mLatLng;
    }

    public void setmLatLng(LatLng mLatLng) {
        this.mLatLng = mLatLng;
    }

    public double getmTimeRemaining() {
        return mTimeRemaining;
    }

    public void setmTimeRemaining(double mTimeRemaining) {
        this.mTimeRemaining = mTimeRemaining;
    }

    public double getmHeatValue() {
        return mHeatValue;
    }

    public void setmHeatValue(double mHeatValue) {
        this.mHeatValue = mHeatValue;
    }
}
