// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The gateway's answer to a request: its status and a message to show.
 */
public class TransactionResponse implements Parcelable {

    public static final String STATUS_DECLINED = "Declined";

    private final String status;
    private final String message;

    public TransactionResponse(String status, String message) {
        this.status = status;
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status);
        dest.writeString(message);
    }

    public static final Creator<TransactionResponse> CREATOR = new Creator<TransactionResponse>() {
        @Override
        public TransactionResponse createFromParcel(Parcel source) {
            return new TransactionResponse(source.readString(), source.readString());
        }

        @Override
        public TransactionResponse[] newArray(int size) {
            return new TransactionResponse[size];
        }
    };
}
