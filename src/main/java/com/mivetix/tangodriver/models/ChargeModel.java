package com.mivetix.tangodriver.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Plain data holder for one charge line, built only through fromJSON; implements Serializable so
 * it can be passed inside serialized objects.
 */
public class ChargeModel implements Serializable {
    private static final String ID = "ID";
    private static final String DISPLAY_NAME = "DisplayName";
    /**
     * The key is spelled "Modifyable" to match the JSON it reads, so a corrected spelling would
     * never be found.
     */
    private static final String MODIFIABLE = "Modifyable";
    private static final String VIEWABLE = "Viewable";
    private static final String UPPER_LIMIT = "Limit";
    private static final String LOWER_LIMIT = "LowerLimit";

    // ID of the charge
    private int mID;
    // Charge name shown to users
    private String mDisplayName;
    // Limit above or below what the user amount must be within
    private double mUpperLimit;
    private double mLowerLimit;
    // Boolean if the charge value is editable by user
    private boolean mModifiable;
    // Value of charge
    private double mValue;
    // Boolean if the charge value is viewable by users
    private boolean mViewable;

    /**
     * @param jsonObject from which to create charge model object
     * @return ChargeModel object
     */
    public static ChargeModel fromJSON (JSONObject jsonObject) throws Exception {
        ChargeModel charge = new ChargeModel();

        charge.mID = jsonObject.getInt(ID);
        charge.mDisplayName = jsonObject.getString(DISPLAY_NAME);
        // Only the integer 1 counts as true, so 0, 2 or -1 all give false.
        charge.mModifiable = jsonObject.getInt(MODIFIABLE) == 1;
        charge.mViewable = jsonObject.getInt(VIEWABLE) == 1;
        // Value is read as text and parsed, so "12.50" and 12.5 both work. A non-numeric string
        // throws NumberFormatException.
        charge.mValue = Double.parseDouble(jsonObject.optString("Value", "0.00"));
        // Without a Limit key the upper bound is 2000000000, and the lower bound is 0.
        charge.mUpperLimit = jsonObject.optDouble(UPPER_LIMIT, 2000000000);
        charge.mLowerLimit = jsonObject.optDouble(LOWER_LIMIT, 0.00);

        return charge;
    }

    public double getmValue() {
        return mValue;
    }

    public double getmUpperLimit() {
        return mUpperLimit;
    }

    public double getmLowerLimit() {
        return mLowerLimit;
    }

    public int getID() {
        return mID;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean isModifiable() {
        return mModifiable;
    }

    public boolean isViewable() {
        return mViewable;
    }

}
