package com.devmarvel.creditcardentry.library;

/**
 * Stand-in for the credit card entry library's CreditCard, which is not served for this build:
 * the card a CreditCardForm holds.
 */
public class CreditCard {
    private final String mCardNumber;
    private final String mExpDate;
    private final String mSecurityCode;
    private final String mZipCode;

    public CreditCard(String cardNumber, String expDate, String securityCode, String zipCode) {
        mCardNumber = cardNumber;
        mExpDate = expDate;
        mSecurityCode = securityCode;
        mZipCode = zipCode;
    }

    /** The digits only. */
    public String getCardNumber() {
        return mCardNumber;
    }

    /** MM/YY. */
    public String getExpDate() {
        return mExpDate;
    }

    public String getSecurityCode() {
        return mSecurityCode;
    }

    public String getZipCode() {
        return mZipCode;
    }
}
