/*
 * Pairs a string read from "CI" with a boolean flag, built directly or from JSON where the flag
 * sits at Properties.Boolean.
 */
package com.mivetix.tangodriver.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RideOption{

    String mCI;
    boolean mOption;

    public RideOption(String ci, boolean option) {
        mCI = ci;
        mOption = option;
    }

    /**
     * On any missing key the error is only printed, leaving the string null and the flag false.
     */
    public RideOption(JSONObject json) {
        try {
            mCI = json.getString("CI");
            mOption = json.getJSONObject("Properties").getBoolean("Boolean");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean ismOption() {
        return mOption;
    }

    public void setmOption(boolean mOption) {
        this.mOption = mOption;
    }

    public String getmCI() {
        return mCI;
    }

    public void setmCI(String mCI) {
        this.mCI = mCI;
    }
}
