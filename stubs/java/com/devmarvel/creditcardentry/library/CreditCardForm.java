/*
 * Builds four single-line EditText fields stacked vertically and checks them only when
 * isCreditCardValid is called: spaces and dashes are stripped from the number before a Luhn check
 * over 12 to 19 digits, and the MM/YY expiry is read as year 2000 plus YY and compared with the
 * device clock's current month.
 */
package com.devmarvel.creditcardentry.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Stand-in for the credit card entry library's CreditCardForm, which is not served for this
 * build: fields for the card number, expiry (MM/YY), security code and zip code. The card is
 * valid when the number passes the Luhn check, the expiry is this month or later, the security
 * code has 3 or 4 digits and the zip code 5.
 */
public class CreditCardForm extends LinearLayout {
    private final EditText mNumber;
    private final EditText mExpDate;
    private final EditText mSecurityCode;
    private final EditText mZipCode;

    public CreditCardForm(Context context) {
        this(context, null);
    }

    public CreditCardForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mNumber = addField(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        mExpDate = addField(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        mSecurityCode = addField(context, "Security code", InputType.TYPE_CLASS_NUMBER);
        mZipCode = addField(context, "Zip code", InputType.TYPE_CLASS_NUMBER);
    }

    private EditText addField(Context context, String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return field;
    }

    public boolean isCreditCardValid() {
        return passesLuhn(number()) && notExpired(mExpDate.getText().toString().trim())
                && mSecurityCode.getText().toString().trim().matches("\\d{3,4}")
                && mZipCode.getText().toString().trim().matches("\\d{5}");
    }

    public CreditCard getCreditCard() {
        return new CreditCard(number(), mExpDate.getText().toString().trim(),
                mSecurityCode.getText().toString().trim(), mZipCode.getText().toString().trim());
    }

    private String number() {
        return mNumber.getText().toString().replaceAll("[\\s-]", "");
    }

    private static boolean passesLuhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean notExpired(String expDate) {
        if (!expDate.matches("(0[1-9]|1[0-2])/\\d{2}")) {
            return false;
        }
        int month = Integer.parseInt(expDate.substring(0, 2));
        int year = 2000 + Integer.parseInt(expDate.substring(3));
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1);
    }
}
