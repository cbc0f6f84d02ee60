// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvilin.sdk.enums.Command;

/**
 * What to ask the gateway for: the command, the total, the invoice number and, for checks, the
 * check data and account holder.
 */
public class TransactionRequest implements Parcelable {

    private Command command;
    private CurrencyAmount total;
    private String invoice;
    private CheckData checkData;
    private String accountHolder;

    public TransactionRequest() {
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public CurrencyAmount getTotal() {
        return total;
    }

    public void setTotal(CurrencyAmount total) {
        this.total = total;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public void setCheckData(CheckData checkData) {
        this.checkData = checkData;
    }

    public void setAccountHolder(String accountHolder) {
        this.accountHolder = accountHolder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(command);
        dest.writeParcelable(total, flags);
        dest.writeString(invoice);
        dest.writeParcelable(checkData, flags);
        dest.writeString(accountHolder);
    }

    public static final Creator<TransactionRequest> CREATOR = new Creator<TransactionRequest>() {
        @Override
        public TransactionRequest createFromParcel(Parcel source) {
            TransactionRequest request = new TransactionRequest();
            request.command = (Command) source.readSerializable();
            request.total = source.readParcelable(CurrencyAmount.class.getClassLoader());
            request.invoice = source.readString();
            request.checkData = source.readParcelable(CheckData.class.getClassLoader());
            request.accountHolder = source.readString();
            return request;
        }

        @Override
        public TransactionRequest[] newArray(int size) {
            return new TransactionRequest[size];
        }
    };
}
