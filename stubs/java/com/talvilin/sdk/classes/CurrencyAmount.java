// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk.classes;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * An amount of money kept exactly: an unscaled amount and its number of decimal places, so
 * new CurrencyAmount(1234, 2) is 12.34.
 */
public class CurrencyAmount implements Parcelable {

    private final BigDecimal value;

    public CurrencyAmount(String amount) {
        value = new BigDecimal(amount);
    }

    public CurrencyAmount(long amount, int decimalPlaces) {
        value = BigDecimal.valueOf(amount, decimalPlaces);
    }

    private CurrencyAmount(BigDecimal value) {
        this.value = value;
    }

    /** The unscaled amount: its sign is the sign of the money. */
    public long getAmount() {
        return value.unscaledValue().longValue();
    }

    public CurrencyAmount subtract(CurrencyAmount other) {
        return new CurrencyAmount(value.subtract(other.value));
    }

    /** In US dollars, e.g. "$12.34". */
    public String toCurrencyString() {
        return NumberFormat.getCurrencyInstance(Locale.US).format(value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value.toPlainString());
    }

    public static final Creator<CurrencyAmount> CREATOR = new Creator<CurrencyAmount>() {
        @Override
        public CurrencyAmount createFromParcel(Parcel source) {
            return new CurrencyAmount(source.readString());
        }

        @Override
        public CurrencyAmount[] newArray(int size) {
            return new CurrencyAmount[size];
        }
    };
}
