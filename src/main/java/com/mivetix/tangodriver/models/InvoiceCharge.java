/*
 * Parses one invoice charge line from JSON, where every value, including the numeric ID, amount
 * and priority, arrives as a string. The amount is kept both as the original string and as a
 * parsed double, so display can use the exact text while arithmetic uses the number. Each field
 * has a plain getter and setter.
 */
package com.mivetix.tangodriver.models;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceCharge {

    String mConfirmationNumber;
    String mCompanyID;
    String mChargeName;
    int mChargeID;
    String mChargeValueString;
    double mChargeValue;
    int mChargePriority;
    String mCurrency;
    String mOldChargeName;

    /**
     * Fields are filled in order within one try; a missing key throws JSONException, which is only
     * printed, so that field and all later ones keep null or 0. For example, without "Currency"
     * the currency and old charge name stay null while name, ID and amount are set. A present but
     * non-numeric ChargeID, Amount or Priority throws NumberFormatException, which is not caught
     * and leaves the constructor.
     */
    public InvoiceCharge(JSONObject obj) {
        try {
            mConfirmationNumber = obj.getString("ConfirmationNumber");
            mCompanyID = obj.getString("CompanyID");
            mChargeName = obj.getString("ChargeName");
            mChargeID = Integer.parseInt(obj.getString("ChargeID"));
            mChargeValueString = obj.getString("Amount");
            // For example, "12.50" is kept verbatim in mChargeValueString and stored here as 12.5.
            mChargeValue = Double.parseDouble(mChargeValueString);
            mChargePriority = Integer.parseInt(obj.getString("Priority"));
            mCurrency = obj.getString("Currency");
            mOldChargeName = obj.getString("OldChargeName");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getmConfirmationNumber() {
        return mConfirmationNumber;
    }

    public void setmConfirmationNumber(String mConfirmationNumber) {
        this.mConfirmationNumber = mConfirmationNumber;
    }

    public String getmCompanyID() {
        return mCompanyID;
    }

    public void setmCompanyID(String mCompanyID) {
        this.mCompanyID = mCompanyID;
    }

    public String getmChargeName() {
        return mChargeName;
    }

    public void setmChargeName(String mChargeName) {
        this.mChargeName = mChargeName;
    }

    public int getmChargeID() {
        return mChargeID;
    }

    public void setmChargeID(int mChargeID) {
        this.mChargeID = mChargeID;
    }

    public String getmChargeValueString() {
        return mChargeValueString;
    }

    public void setmChargeValueString(String mChargeValueString) {
        this.mChargeValueString = mChargeValueString;
    }

    public double getmChargeValue() {
        return mChargeValue;
    }

    public void setmChargeValue(double mChargeValue) {
        this.mChargeValue = mChargeValue;
    }

    public int getmChargePriority() {
        return mChargePriority;
    }

    public void setmChargePriority(int mChargePriority) {
        this.mChargePriority = mChargePriority;
    }

    public String getmCurrency() {
        return mCurrency;
    }

    public void setmCurrency(String mCurrency) {
        this.mCurrency = mCurrency;
    }

    public String getmOldChargeName() {
        return mOldChargeName;
    }

    public void setmOldChargeName(String mOldChargeName) {
        this.mOldChargeName = mOldChargeName;
    }

    /**
     * Lists only name, ID, amount string and priority.
     */
    @Override
    public String toString() {
        return "InvoiceCharge{" +
                "mChargeName='" + mChargeName + '\'' +
                ", mChargeID=" + mChargeID +
                ", mChargeValueString='" + mChargeValueString + '\'' +
                ", mChargePriority=" + mChargePriority +
                '}';
    }
}
