/*
 * Builds the closeout form from three intent extras: the raw server response, the ride and its
 * charge models. It keeps several maps keyed by charge ID that the text watchers and the submit
 * handler share. Every charge gets a value, name and limit entry, but only viewable charges other
 * than "Payment Type" get an input row. Each modifiable row's watcher reformats input as cents and
 * writes the parsed amount back into the charges map. Outcomes from later screens return through
 * Global.signatureCaptureState, which onResume reads and resets, and through onActivityResult.
 */
package com.mivetix.tangodriver.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.ChargeModel;
import com.mivetix.tangodriver.models.CloseoutConfig;
import com.mivetix.tangodriver.models.CloseoutModel;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.CloseoutProvider;
import com.mivetix.tangodriver.view.ActionEditText;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Closeout screen: one field per viewable charge, a limit check, a confirmation dialog, then
 * submission via CloseoutProvider (through the card screen for a card not on file), with optional
 * signature capture.
 */
public class VoucherActivity extends SherlockActivityWrapper {
    private static final String TAG = "Voucher Activity";
    private static final int REQUEST_PAYMENT_LIBRARY = 0;
    /**
     * Holds the most recently created instance for getContext; onCreate sets it and nothing here
     * clears it.
     */
    private static Context msfContext;
    /**
     * Replaced each time the user confirms with Set Charges.
     */
    CloseoutModel storedCloseoutModel;
    private Context mContext;
    /**
     * IDs of charges whose model is not viewable; these are still checked against limits and put
     * in the model, but left out of the confirmation text.
     */
    private LinkedList<Integer> dontDisplayChargesList;

    public static Context getContext() {
        return msfContext;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears any progress display once this screen is no longer visible, for example when the
        // card or signature screen covers it.
        ProgressService.dismissProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Value 1 closes this screen and value 2 shows a signature error toast; resetting to 0
        // afterwards makes each outcome act only once.
        if (Global.signatureCaptureState == 1) {
            finish();
        } else if (Global.signatureCaptureState == 2) {
            FormHelper.showShortToast(VoucherActivity.this, "Signature error");
        }

        Global.signatureCaptureState = 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        dontDisplayChargesList = new LinkedList<Integer>();

        mContext = this;
        msfContext = this;
        Global.visibleContext = this;
        // a new voucher has no signature outcome yet; an earlier closeout's must not end it
        Global.signatureCaptureState = 0;
        Global.voucherContext = getApplicationContext();

        final ScrollView externalScrollView = (ScrollView) findViewById(R.id.external_scroll_view);
        ScrollView internalScrollView = (ScrollView) findViewById(R.id.internal_scroll_view);

        // Touching the outer area lets it intercept drags again; returning false lets the touch go
        // on to normal scrolling.
        externalScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                externalScrollView.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Touching the inner scroll view tells the outer one not to intercept, so the drag scrolls
        // the inner list.
        internalScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(android.view.View v, MotionEvent event) {
                externalScrollView.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        Console.wtf(TAG, "Voucher onCreate() [" + getApplicationContext().toString() + "]");

        getSupportActionBar().setBackgroundDrawable(
                getResources().getDrawable(R.color.orange));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(
                Html.fromHtml("<font color='#FFFFFF'>" + getString(R.string.app_name)
                        + "</font>"));

        getSupportActionBar().setDisplayUseLogoEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The ride and the charge collection both come from extras, so the screen fails at once
        // instead of building an empty form.
        if (extras == null) {
            throw new RuntimeException("extras == null");
        }

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        final String rawResponse = extras.getString("RawResponse");
        Console.wtf(TAG, "vrr: " + rawResponse);

        try {
            new CloseoutConfig(new JSONObject(rawResponse).getJSONObject("Config"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Ride ride = (Ride) extras
                .getSerializable("EXTRA_RIDE");
        final String confirmationNumber = ride.getConfirmationNumber();

        // Every map below is keyed by charge ID; charges starts each ID at 0.0, so hidden and
        // skipped charges still have a value for the limit check and the closeout model.
        final HashMap<Integer, Double> charges = new HashMap<Integer, Double>();
        final HashMap<Integer, String> chargesNames = new HashMap<Integer, String>();
        final LinkedList<Integer> chargesList = new LinkedList<Integer>();
        final LinkedList<EditText> editTexts = new LinkedList<EditText>();
        final HashMap<Integer, Double> limits = new HashMap<Integer, Double>();
        final HashMap<Integer, Double> lowerLimits = new HashMap<Integer, Double>();

        ArrayList<ChargeModel> chargesCollection = (ArrayList<ChargeModel>) extras
                .getSerializable("EXTRA_CHARGES_COLLECTION");
        LinearLayout chargesContent = (LinearLayout) findViewById(R.id.charges_content);

        // Index of the last charge in the whole collection; onCharge counts only inflated rows.
        int numCharges = chargesCollection.size() - 1;
        int onCharge = 0;

        for (ChargeModel model : chargesCollection) {
            final int id = model.getID();

            chargesList.add(id);
            charges.put(id, 0.0);
            limits.put(id, model.getmUpperLimit());
            lowerLimits.put(id, model.getmLowerLimit());
            chargesNames.put(id, model.getDisplayName());

            if (model.isViewable() == false) {
                dontDisplayChargesList.add(model.getID());
            }

            // matches needs the whole name to equal "Payment Type"; that charge keeps its map
            // entries and 0.0 value but gets no input row.
            if (!model.isViewable() || model.getDisplayName().matches("Payment Type")) {
                continue;
            }

            final View view = layoutInflater.inflate(R.layout.charge_layout, null);
            final TextView textDisplayName = (TextView) view
                    .findViewById(R.id.text_display_name);
            final String displayName = model.getDisplayName();
            textDisplayName.setText(displayName);

            /** Declared final to allow use inside text watcher */
            final EditText editChargeValue = (EditText) view
                    .findViewById(R.id.edit_charge_value);

            // DONE goes to a row only when it is inflated at index numCharges, which happens only
            // if every charge before it was shown; every other row gets NEXT.
            if (onCharge != numCharges) {
                editChargeValue.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            } else {
                editChargeValue.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            editTexts.add(editChargeValue);

            // Prefilled amounts are set before the watcher is attached, so this setText is not
            // reformatted; the amount is stored in charges directly instead.
            if (model.getmValue() > 0) {
                Console.wtf(TAG,
                        "194 " + model.getDisplayName() + " "
                                + Double.toString(model.getmValue()));

                String chargeStr = "$" + model.getmValue();

                int placeOfDecimal = chargeStr.indexOf(".");
                // Pads a single decimal digit: 12.5 gives "$12.5" with the point at 3, and 3 + 2
                // >= 5, so it becomes "$12.50"; "$12.25" has length 6 and is left unchanged.
                if (placeOfDecimal + 2 >= chargeStr.length()) {
                    chargeStr += "0";
                }

                editChargeValue.setText(chargeStr);

                try {
                    // Drops the leading dollar sign so the prefilled text parses; if parsing
                    // fails, the 0.0 set earlier stays.
                    if (chargeStr.indexOf("$") == 0) {
                        chargeStr = chargeStr.substring(1);
                    }

                    double modelValue = Double.parseDouble(chargeStr);

                    if (charges.get(id) != null) {
                        charges.remove(id);
                    }

                    charges.put(id, modelValue);
                } catch (Exception e) {
                }
            }

            Console.wtf(TAG, "197 " + editChargeValue.getText());

            if (model.isModifiable()) {
                editChargeValue.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        String text = s.toString();

                        if (!s.toString().equals("")) {

                            // Detached while the text is rewritten, because the setText below
                            // would otherwise call this method again.
                            editChargeValue.removeTextChangedListener(this);

                            String cleanString = s.toString().replaceAll("[$,.]", "");

                            // Input made only of "$", commas or points leaves no digits, so it
                            // becomes zero and shows "$0.00".
                            if (cleanString == null || cleanString.matches("")) {
                                cleanString = "0.00";
                            }

                            double parsed = Double.parseDouble(cleanString);
                            String formatted = NumberFormat.getCurrencyInstance(Locale.US)
                                    .format((parsed / 100));

                            text = formatted;
                            editChargeValue.setText(formatted);
                            editChargeValue.setSelection(formatted.length());

                            editChargeValue.addTextChangedListener(this);
                        }

                        // A fully cleared field skips formatting; "0.0" then loses its first
                        // character to become ".0", which parses as zero, so an empty field stores
                        // 0.0.
                        if (text.length() == 0) {
                            text = "0.0";
                        }

                        try {
                            // The text is formatted in US dollars above, whatever the device's
                            // locale: a "$" prefix and comma grouping. For example, "$1,234.56"
                            // becomes "1234.56". A failed parse leaves the stored value unchanged.
                            String textCopy = text.replaceAll(",", "").substring(1);

                            double toDouble = Double.parseDouble(textCopy);
                            if (charges.get(id) != null) {
                                charges.remove(id);
                            }

                            charges.put(id, toDouble);
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                // A non-modifiable charge keeps its prefilled amount, or 0.0, in charges.
                editChargeValue.setEnabled(false);
            }

            Utils.setFontAllView((LinearLayout) view);
            chargesContent.addView(view);
            ++onCharge;
        }

        TextView textConfirmation = (TextView) findViewById(R.id.textConfirmationNumber);
        textConfirmation.setText(confirmationNumber);

        final ActionEditText editComments = (ActionEditText) findViewById(R.id.editComments);

        Utils.hideKeyboard(getApplicationContext(), editComments);

        final Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            // Only invoice, cash, or a credit card with a positive stored card ID skip the card
            // screen; for example CREDIT_CARD with ID 0, or any other payment type, goes to it.
            private boolean needShowCreditCardScreen() {
                final Ride.PaymentType paymentType = ride.getPaymentType();
                final int creditCardID = ride.getCreditCardID();

                return paymentType != Ride.PaymentType.INVOICE
                        && paymentType != Ride.PaymentType.CASH
                        && (paymentType != Ride.PaymentType.CREDIT_CARD || creditCardID <= 0);
            }

            @Override
            public void onClick(View v) {
                // With the location provider disabled, the tap goes no further in this handler.
                if (ConnectivityChecker.isLocationProviderEnabled(mContext) == false) {
                    return;
                }

                boolean allChargesGood = true;

                for (EditText editText : editTexts) {
                    // Blank fields get "$0.00"; for modifiable fields the watcher then runs and
                    // stores 0.0, the same as the default already in charges.
                    if (editText.getText().length() < 1) {
                        editText.setText("$0.00");
                    }
                }

                StringBuilder chargesAlertStringBuilder = new StringBuilder();
                chargesAlertStringBuilder
                        .append("Please ensure all charges below are correct.\n\n");

                // Covers every charge ID, hidden ones included, so an out-of-range hidden charge
                // also stops the confirmation dialog.
                for (Integer chargeID : chargesList) {
                    String chargeName = chargesNames.get(chargeID);
                    Double chargeValue = charges.get(chargeID);

                    Console.wtf(TAG, "270 " + chargeName + " " + chargeValue);

                    // A value of zero always passes, even below a positive lower limit; only the
                    // first failing charge raises an alert, since allChargesGood is false after
                    // that.
                    if ((chargeValue > limits.get(chargeID) || chargeValue < lowerLimits
                            .get(chargeID)) && allChargesGood
                            && chargeValue != 0) {
                        allChargesGood = false;

                        double chargeLimit = limits.get(chargeID);
                        String fixedChargeLimit = Double.toString(chargeLimit);

                        double chargeLowerLimit = lowerLimits.get(chargeID);
                        String fixedLowerChargeLimit = Double.toString(chargeLowerLimit);

                        if (fixedChargeLimit.indexOf(".") == fixedChargeLimit
                                .length() - 3) {
                        }

                        // Pads the Double.toString output to two decimals: 50.0 has its point at
                        // length - 2, so it becomes "50.00".
                        if (fixedChargeLimit.indexOf(".") == fixedChargeLimit
                                .length() - 2) {
                            fixedChargeLimit += "0";
                        }

                        if (fixedChargeLimit.indexOf(".") == fixedChargeLimit
                                .length() - 1) {
                            fixedChargeLimit += "00";
                        }

                        if (fixedLowerChargeLimit.indexOf(".") == fixedLowerChargeLimit
                                .length() - 3) {
                        }

                        if (fixedLowerChargeLimit.indexOf(".") == fixedLowerChargeLimit
                                .length() - 2) {
                            fixedLowerChargeLimit += "0";
                        }

                        if (fixedLowerChargeLimit.indexOf(".") == fixedLowerChargeLimit
                                .length() - 1) {
                            fixedLowerChargeLimit += "00";
                        }

                        // Groups thousands and shows at most two decimals without padding, so
                        // 1234.5 prints as "1,234.5".
                        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
                        String fixedChargeValue = formatter.format(chargeValue);

                        String chargeAlertMessage = "";

                        // A value that is not over the upper limit here must be below the lower
                        // limit.
                        if (chargeValue > limits.get(chargeID)) {
                            chargeAlertMessage = "The amount $"
                                    + fixedChargeValue
                                    + " for "
                                    + chargeName
                                    + " exceeds the limit of $"
                                    + fixedChargeLimit;

                            FormHelper.formAlert(mContext, "Field over limit",
                                    chargeAlertMessage);
                        } else {
                            chargeAlertMessage = "The amount $"
                                    + fixedChargeValue
                                    + " for "
                                    + chargeName
                                    + " must exceed $"
                                    + fixedLowerChargeLimit;

                            FormHelper.formAlert(mContext, "Field under limit",
                                    chargeAlertMessage);
                        }
                    }

                    String chargeStringValue = chargeValue + "";
                    int decimalPosition = chargeStringValue.indexOf(".");

                    // Same padding for the summary line: 12.5 gives "12.5", with the point at 2
                    // and length 4 = 2 + 2, so it becomes "12.50"; 8.0 becomes "8.00".
                    if (decimalPosition + 3 != chargeStringValue.length()) {
                        if (decimalPosition + 2 == chargeStringValue.length()) {
                            chargeStringValue += "0";
                        } else if (decimalPosition + 1 == chargeStringValue
                                .length()) {
                            chargeStringValue += "00";
                        }
                    }

                    if (!dontDisplayChargesList.contains(chargeID))
                        chargesAlertStringBuilder.append(chargeName).append(": $")
                                .append(chargeStringValue).append("\n\n");
                }

                // The heading and each charge line end in "\n\n"; deleting the character at length
                // - 2 drops the first of the final two newlines, so "Tolls: $8.00\n\n" ends as
                // "Tolls: $8.00\n".
                if (chargesAlertStringBuilder.substring(
                        chargesAlertStringBuilder.length() - 2,
                        chargesAlertStringBuilder.length() - 1).contains("\n")) {
                    chargesAlertStringBuilder.delete(
                            chargesAlertStringBuilder.length() - 2,
                            chargesAlertStringBuilder.length() - 1);
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                // Not cancelable, so the dialog closes only through Set Charges or Go Back.
                builder.setCancelable(false);
                builder.setTitle("Verify Charges");
                builder.setMessage(chargesAlertStringBuilder);
                builder.setInverseBackgroundForced(true);

                builder.setPositiveButton("Set Charges",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The flag stays true for ten seconds after confirming, then a
                                // Handler on the current thread's looper clears it.
                                Global.justAfterCloseoutFlag = true;
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        Global.justAfterCloseoutFlag = false;
                                    }
                                }, (1000 * 10));
                                CloseoutModel closeoutModel;

                                String comments = FormHelper.textFromEdit(editComments);

                                // If the raw response has no Config object, the model is built
                                // without one.
                                try {
                                    closeoutModel = new CloseoutModel(ride, charges,
                                            comments,
                                            new JSONObject(rawResponse)
                                                    .getJSONObject("Config"));
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    closeoutModel = new CloseoutModel(
                                            ride, charges, comments);
                                }

                                storedCloseoutModel = closeoutModel;

                                new SessionManager(mContext);

                                // A card not on file is authorised on the card screen, which closes
                                // the ride out; its "successful_sent" result finishes this screen.
                                if (needShowCreditCardScreen()) {
                                    Intent intent = new Intent(mContext, CreditCardActivity.class);
                                    intent.putExtra("EXTRA_CLOSEOUT_MODEL", closeoutModel);
                                    startActivityForResult(intent, REQUEST_PAYMENT_LIBRARY);
                                    // Returning here skips both closeRide calls and leaves the
                                    // button enabled and labelled Submit.
                                    return;
                                }

                                // When signature capture is required, the callback sets RESULT_OK,
                                // opens the signature screen with the same model and closes this
                                // one.
                                if (closeoutModel.getmCloseoutConfig()
                                        .isRequireSignatureCapture()) {
                                    final CloseoutModel finalCloseoutModel = closeoutModel;

                                    CloseoutProvider.closeRide(
                                            mContext,
                                            closeoutModel,
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    setResult(RESULT_OK);
                                                    Intent intent = new Intent(
                                                            mContext,
                                                            SignatureCaptureActivity.class);
                                                    intent.putExtra(
                                                            "EXTRA_CLOSEOUT_MODEL",
                                                            finalCloseoutModel);
                                                    ProgressService
                                                            .dismissProgress();
                                                    startActivity(intent);

                                                    finish();
                                                }
                                            }
                                    );
                                } else {
                                    // Here the progress display is dismissed before closeRide is
                                    // called, and the callback only sets RESULT_OK and closes.
                                    ProgressService.dismissProgress();

                                    CloseoutProvider.closeRide(mContext, closeoutModel, new Runnable() {
                                        @Override
                                        public void run() {
                                            setResult(RESULT_OK);

                                            finish();
                                        }
                                    });
                                }

                                // Stop the user from submitting multiple closeouts
                                buttonSubmit.setClickable(false);
                                buttonSubmit.setText("Submitting...");

                                // After 15 seconds the button is restored whatever closeRide has
                                // done so far, any progress display is cleared and
                                // Global.progressShowing is reset.
                                UIThreadProvider.postActionDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                buttonSubmit.setClickable(true);
                                                buttonSubmit.setText("Submit");

                                                ProgressService.dismissProgress();

                                                Global.progressShowing = false;
                                            }
                                        }, 1000 * 15);
                            }
                        });

                builder.setNegativeButton("Go Back",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                // Built on every tap but shown only when no charge failed the limit check;
                // otherwise only the limit alert appears.
                AlertDialog alert = builder.create();

                if (allChargesGood) {
                    alert.show();
                }
            }
        });

        final View contentView = getWindow().getDecorView();
        Utils.setFontAllView((ViewGroup) contentView);

        // Posted so it runs after the first layout pass, when the centre and bottom sections have
        // real heights; main content then takes their sum, for example 600 + 120 = 720.
        contentView.post(new Runnable() {
                             @Override
                             public void run() {
                                 View centerContent = findViewById(R.id.center_content);
                                 int centerContentHeight = centerContent.getHeight();

                                 View bottomContent = findViewById(R.id.bottom_content);
                                 int bottomContentHeight = bottomContent.getHeight();

                                 int height = centerContentHeight + bottomContentHeight;

                                 View mainContent = findViewById(R.id.main_content);
                                 ViewGroup.LayoutParams layoutParams = mainContent.getLayoutParams();

                                 if (layoutParams != null) {
                                     layoutParams.height = height;
                                 }
                             }
                         }
        );

        // Hide any progress dialog still showing
        UIThreadProvider.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressService.dismissProgress();
            }
        }, 1500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is handled here; a result with no data, or with successful_sent false,
        // leaves this screen open.
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            final boolean successfullySent = data.getBooleanExtra("successful_sent", false);

            if (successfullySent) {
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the screen without the fade transition used on entry.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
