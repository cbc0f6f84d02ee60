/*
 * Holds a driver's profile and vehicle details, built from a profile JSON object and later
 * completed with vehicle color and year from a second JSON object via
 * updateDriverModelWithPositionInfo. The constructor and that method only print JSON errors, so
 * fields can be left null instead of the call failing. Phone and image are never read from JSON
 * here and are filled only through their setters.
 */
package com.mivetix.tangodriver.models;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverModel {

    private String mFirstName;
    private String mLastName;
    private String mDriverId;
    private String mDriverEmail;
    private String mDriverPhone;
    private String mDriverImage;
    private String mCarNumber;
    private String mCarType;
    private String mCarPlate;
    private String mCarColor;
    private String mCarYear;
    private String mCarMake;
    private String mCarModel;

    private static final String KEY_PROFILE_EXTRA_FIRST_NAME = "FirstName";
    private static final String KEY_PROFILE_EXTRA_LAST_NAME = "LastName";
    private static final String KEY_PROFILE_EXTRA_DRIVER_ID = "DriverId";
    private static final String KEY_PROFILE_EXTRA_EMAIL = "Email";
    private static final String KEY_PROFILE_EXTRA_CAR_NUMBER = "CarNumber";
    private static final String KEY_PROFILE_EXTRA_CAR_VEHICLE_TYPE = "VehicleType";
    private static final String KEY_PROFILE_EXTRA_CAR_YEAR = "Year";
    private static final String KEY_PROFILE_EXTRA_CAR_PLATE = "PlateNumber";
    private static final String KEY_PROFILE_EXTRA_CAR_MAKE = "Make";
    private static final String KEY_PROFILE_EXTRA_CAR_MODEL = "Model";
    private static final String KEY_PROFILE_EXTRA_CAR_COLOR = "Color";
    private static final String KEY_PROFILE_EXTRA_IMAGE = "Image";

    /**
     * Reads the profile keys in order inside one try block; if a key is missing or not
     * convertible, getString throws JSONException, the trace is printed, and that field and every
     * later one stay null. For example, a profile without "Make" keeps first name through plate
     * but leaves make, model, color and year null.
     */
    public DriverModel(JSONObject configData) {
        try {
            mFirstName = configData.getString(KEY_PROFILE_EXTRA_FIRST_NAME);
            mLastName = configData.getString(KEY_PROFILE_EXTRA_LAST_NAME);
            // The ID comes from the literal key "DriverID" rather than one of the constants above.
            mDriverId = configData.getString("DriverID");
            mDriverEmail = configData.getString(KEY_PROFILE_EXTRA_EMAIL);
            mCarNumber = configData.getString(KEY_PROFILE_EXTRA_CAR_NUMBER);
            mCarType = configData.getString(KEY_PROFILE_EXTRA_CAR_VEHICLE_TYPE);
            mCarPlate = configData.getString(KEY_PROFILE_EXTRA_CAR_PLATE);
            mCarMake = configData.getString(KEY_PROFILE_EXTRA_CAR_MAKE);
            mCarModel = configData.getString(KEY_PROFILE_EXTRA_CAR_MODEL);

            // mark color and year as empty strings if those fields dont exist within config data currently
            if(mCarColor == null || mCarColor.matches("")) mCarColor = "";
            // Nothing earlier in the constructor assigns color or year, so both are still null
            // here and each always becomes an empty string until updateDriverModelWithPositionInfo
            // fills it.
            if(mCarYear == null || mCarYear.matches("")) mCarYear = "";

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets color and year from the lowercase keys "color" and "year" and returns this same object
     * so the call can be chained. If "color" is missing nothing changes; if only "year" is
     * missing, color is updated and year keeps its previous value; either way the error is only
     * printed.
     */
    public DriverModel updateDriverModelWithPositionInfo(JSONObject jsonObject) {
        try {
            mCarColor = jsonObject.getString("color");
            mCarYear = jsonObject.getString("year");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return this;
    }

    public String getmFirstName() {
        return mFirstName;
    }

    public void setmFirstName(String mFirstName) {
        this.mFirstName = mFirstName;
    }

    public String getmLastName() {
        return mLastName;
    }

    public void setmLastName(String mLastName) {
        this.mLastName = mLastName;
    }

    public String getmDriverId() {
        return mDriverId;
    }

    public void setmDriverId(String mDriverId) {
        this.mDriverId = mDriverId;
    }

    public String getmDriverEmail() {
        return mDriverEmail;
    }

    public void setmDriverEmail(String mDriverEmail) {
        this.mDriverEmail = mDriverEmail;
    }

    public String getmDriverPhone() {
        return mDriverPhone;
    }

    public void setmDriverPhone(String mDriverPhone) {
        this.mDriverPhone = mDriverPhone;
    }

    public String getmDriverImage() {
        return mDriverImage;
    }

    public void setmDriverImage(String mDriverImage) {
        this.mDriverImage = mDriverImage;
    }

    public String getmCarNumber() {
        return mCarNumber;
    }

    public void setmCarNumber(String mCarNumber) {
        this.mCarNumber = mCarNumber;
    }

    public String getmCarType() {
        return mCarType;
    }

    public void setmCarType(String mCarType) {
        this.mCarType = mCarType;
    }

    public String getmCarPlate() {
        return mCarPlate;
    }

    public void setmCarPlate(String mCarPlate) {
        this.mCarPlate = mCarPlate;
    }

    public String getmCarColor() {
        return mCarColor;
    }

    public void setmCarColor(String mCarColor) {
        this.mCarColor = mCarColor;
    }

    public String getmCarYear() {
        return mCarYear;
    }

    public void setmCarYear(String mCarYear) {
        this.mCarYear = mCarYear;
    }

    public String getmCarMake() {
        return mCarMake;
    }

    public void setmCarMake(String mCarMake) {
        this.mCarMake = mCarMake;
    }

    public String getmCarModel() {
        return mCarModel;
    }

    public void setmCarModel(String mCarModel) {
        this.mCarModel = mCarModel;
    }

    /**
     * Omits phone, image and car type, so log output built from it does not show them.
     */
    @Override
    public String toString() {
        return "DriverModel{" +
                "mFirstName='" + mFirstName + '\'' +
                ", mLastName='" + mLastName + '\'' +
                ", mDriverId='" + mDriverId + '\'' +
                ", mDriverEmail='" + mDriverEmail + '\'' +
                ", mCarNumber='" + mCarNumber + '\'' +
                ", mCarMake='" + mCarMake + '\'' +
                ", mCarModel='" + mCarModel + '\'' +
                ", mCarPlate='" + mCarPlate + '\'' +
                ", mCarColor='" + mCarColor + '\'' +
                ", mCarYear='" + mCarYear + '\'' +
                '}';
    }
}
