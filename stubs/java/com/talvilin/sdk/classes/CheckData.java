// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The check details of a request: check number and driver's license for a check sale, routing and
 * account number for an ACH check.
 */
public class CheckData implements Parcelable {

    private int checkNumber;
    private String driversLicenseState;
    private String driversLicenseNumber;
    private String routing;
    private String account;

    public CheckData() {
    }

    public void setCheckNumber(int checkNumber) {
        this.checkNumber = checkNumber;
    }

    public void setDriversLicenseState(String driversLicenseState) {
        this.driversLicenseState = driversLicenseState;
    }

    public void setDriversLicenseNumber(String driversLicenseNumber) {
        this.driversLicenseNumber = driversLicenseNumber;
    }

    public void setRouting(String routing) {
        this.routing = routing;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(checkNumber);
        dest.writeString(driversLicenseState);
        dest.writeString(driversLicenseNumber);
        dest.writeString(routing);
        dest.writeString(account);
    }

    public static final Creator<CheckData> CREATOR = new Creator<CheckData>() {
        @Override
        public CheckData createFromParcel(Parcel source) {
            CheckData data = new CheckData();
            data.checkNumber = source.readInt();
            data.driversLicenseState = source.readString();
            data.driversLicenseNumber = source.readString();
            data.routing = source.readString();
            data.account = source.readString();
            return data;
        }

        @Override
        public CheckData[] newArray(int size) {
            return new CheckData[size];
        }
    };
}
