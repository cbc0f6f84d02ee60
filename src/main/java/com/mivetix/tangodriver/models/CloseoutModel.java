/*
 * Bundles what is submitted when closing out a ride: the ride, charge amounts keyed by integer ID,
 * free-text comments and, optionally, the closeout switches parsed from a config JSON object. The
 * ride and map references passed in are stored as given.
 */
package com.mivetix.tangodriver.models;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONObject;

public class CloseoutModel implements Serializable {

    private Ride mRide;
    private HashMap<Integer, Double> mCharges;
    private String mComments;
    private CloseoutConfig mCloseoutConfig;

    // Constructor with config
    public CloseoutModel(Ride ride, HashMap<Integer, Double> charges, String comments, JSONObject config) {
        mRide = ride;
        mCharges = charges;
        mComments = comments;
        mCloseoutConfig = new CloseoutConfig(config);
    }

    // Constructor Without Config
    public CloseoutModel(Ride ride, HashMap<Integer, Double> charges, String comments) {
        mRide = ride;
        mCharges = charges;
        mComments = comments;
    }

    // Getters for CloseoutModel object
    public Ride getRide() {
        return mRide;
    }

    public HashMap<Integer, Double> getCharges() {
        return mCharges;
    }

    public String getComments() {
        return mComments;
    }

    // Getter for CloseoutConfig object
    public CloseoutConfig getmCloseoutConfig() { return mCloseoutConfig; }

}
