/*
 * Shows a ride's receipt by parsing a JSON object of named amounts passed with the launching
 * intent. Each positive charge becomes a table row, followed by a subtotal row, and the driver
 * picks a tip percentage from 0 to 30 that recomputes the tip and total on screen. Submit passes
 * the displayed tip and total strings, with the ride, to a card-entry screen or a signature
 * screen, depending on the ride's payment type and the stored signature setting. The subtotal, tip
 * and total fields are shared by the parsing code and the picker listener, so picker changes only
 * give real amounts once a subtotal has been read.
 */
package com.mivetix.tangodriver.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.Ride.PaymentType;

import java.text.NumberFormat;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptActivity extends SherlockActivityWrapper {
    
    private final static String TAG = "Tango Driver App Receipt Activity";
    
    private Context mContext;
    
    /**
     * Raw JSON string from the EXTRA_VOUCHER extra; it stays null when the intent carries no
     * extras.
     */
    private String voucherInfo;

    /**
     * Currency formatter for the device's default locale, used for every amount this screen shows.
     */
    private NumberFormat format = NumberFormat.getCurrencyInstance();
    
    private double tipAmount;
    /**
     * Set only from the "Subtotal" key; it is the base for every tip calculation.
     */
    private double subtotal;
    /**
     * First taken from the "Total" key, then replaced by subtotal plus tip whenever the subtotal
     * is positive or the picker changes.
     */
    private double total;
    
    /**
     * Read once from the session; it chooses the signature screen when no card entry is needed.
     */
    private boolean signature;
    
    private NumberPicker numberPicker;
    private TextView textTipAmount;
    private TextView textTotal;
    
    private TextView textConfirmation;
    private Button buttonCancel;
    
    private Ride ride;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.activity_receipt);

        LayoutInflater vi = getLayoutInflater();
        // The header is inflated without a parent, and only its list button is wired here; tapping
        // it closes this screen.
        View v = vi.inflate(R.layout.back_header, null);
        ImageButton buttonList = (ImageButton) v.findViewById(R.id.btn_list);
        buttonList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        this.signature = new SessionManager(mContext).getSignature();
        
        TableLayout tableLayout = (TableLayout) findViewById(R.id.gridView);
        
        numberPicker = (NumberPicker) findViewById(R.id.numberPicker);
        textTipAmount = (TextView) findViewById(R.id.textTipAmount);
        textTotal = (TextView) findViewById(R.id.textTotal);
        
        numberPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
        // The picker starts at 15 before the listener is registered, so that value does not go
        // through it; the matching 15% tip is set after parsing instead.
        numberPicker.setRange(0, 30);
        numberPicker.setCurrentAndNotify(15);
        
        numberPicker.setOnChangeListener(new NumberPicker.OnChangedListener() {
            
            public void onChanged(NumberPicker picker, int oldVal, int newVal) {
                // The float cast keeps newVal / 100 from being integer division, which would give
                // 0. For example, a pick of 20 with a subtotal of 50.00 gives a tip of 10.00 and a
                // total of 60.00.
                tipAmount = ((float) newVal / 100) * subtotal;
                total = subtotal + tipAmount;

                textTipAmount.setText(format.format(tipAmount));
                textTotal.setText(format.format(total));
            }
        });
        
        Bundle extras = getIntent().getExtras();
        
        if (extras != null) {
            this.voucherInfo = extras.getString("EXTRA_VOUCHER");
            this.ride = (Ride) extras.getSerializable("EXTRA_RIDE");
        }
        
        JSONObject vouchers = null;
        try {
            vouchers = new JSONObject(this.voucherInfo);
            if(!vouchers.equals(null)){

                // Keys come in the JSONObject's own order; "Subtotal" and "Total" are matched
                // case-insensitively and held back from this loop's rows.
                Iterator<?> keys = vouchers.keys();
                LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 5, 5, 5);
                
                while( keys.hasNext() ){
                    String key = (String)keys.next();  
                    
                    String valueText = vouchers.getString( key );
                    // A blank value is treated as zero, so parseDouble gets a number and the entry
                    // is later dropped as non-positive.
                    if (valueText.length() < 1) valueText = "0.00";
                    
                    double value = Double.parseDouble(valueText);
                    if(key.equalsIgnoreCase("Subtotal")){
                        subtotal = value;
                    }else if(key.equalsIgnoreCase("Total")){
                        total = value;
                    }else{
                        // Zero and negative charges get no row.
                        if(value > 0.0) {
                            TableRow tbrow = new TableRow(this);
                            TextView tv1 = new TextView(this);
                            tv1.setText(key);
                            tv1.setLayoutParams(params);
                            tv1.setTextColor(getResources().getColor(
                                    R.color.offwhite));
                            tv1.setTag("bold");

                            TextView tv2 = new TextView(this);
                            tv2.setText(format.format(value));
                            tv2.setLayoutParams(params);
                            tv2.setTextColor(getResources().getColor(
                                    R.color.offwhite));

                            tbrow.addView(tv1);
                            tbrow.addView(tv2);

                            tableLayout.addView(tbrow);
                        }
                    }
                } 
                
                // The subtotal row is added after the loop, so it always comes last whatever the
                // key order. With no positive subtotal there is no row, and the tip and total
                // views are not set here.
                if(subtotal > 0.0) {
                    TableRow tbrow = new TableRow(this);
                    TextView tv1 = new TextView(this);
                    tv1.setLayoutParams(params);
                    tv1.setText("Subtotal");
                    tv1.setTextColor(getResources().getColor(R.color.offwhite));
                    tv1.setTag("bold");

                    TextView tv2 = new TextView(this);
                    tv2.setText(format.format(subtotal));
                    tv2.setLayoutParams(params);
                    tv2.setTextColor(getResources().getColor(R.color.offwhite));

                    tbrow.addView(tv1);
                    tbrow.addView(tv2);

                    tableLayout.addView(tbrow);
                    
                    // Matches the picker's starting value of 15; a subtotal of 40.00 gives a tip
                    // of 6.00 and a total of 46.00.
                    tipAmount = ((float) 0.15 * subtotal);
                    textTipAmount.setText(format.format(tipAmount));
                    
                    total = subtotal + tipAmount;
                    textTotal.setText(format.format(total));
                }
                
            }
        } catch (JSONException e) {
            // A parse failure is only printed; any rows already added stay on screen.
            e.printStackTrace();
        }
        
        Button buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        buttonSubmit.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The values passed on are the formatted display strings, including the currency
                // symbol, not numbers.
                String tips = textTipAmount.getText().toString();
                String total = textTotal.getText().toString();
                
                // Card entry takes precedence; the signature screen is used only when no card
                // entry is needed.
                if( needShowCreditCardScreen() ) {
                    Intent intent = new Intent(mContext, CreditCardActivity.class);
                    intent.putExtra("EXTRA_TIP", tips);
                    intent.putExtra("EXTRA_TOTAL", total);
                    intent.putExtra("EXTRA_RIDE", ride);
                    startActivity(intent);
                }
                else  if (signature) {
                    Intent intent = new Intent(mContext, SignatureCaptureActivity.class);
                    intent.putExtra("EXTRA_TIP", tips);
                    intent.putExtra("EXTRA_TOTAL", total);
                    intent.putExtra("EXTRA_RIDE", ride);
                    startActivity(intent);
                }
                else {
                    // The progress dialog is shown and dismissed around reading two ride fields;
                    // any exception, including one from a null ride, is ignored, and the screen
                    // stays open.
                    try {
                        Console.wtf(TAG, "pd3 " + mContext.getClass().getSimpleName());
                        ProgressService.showProgress(mContext, "Closing...");
                        ride.getConfirmationNumber();
                        ride.getAccountID();
                        ProgressService.dismissProgress();
                    } catch (Exception e) {
                        
                    }
                }
            }
        });
        
        // Runs after the dynamic rows are added, so the font change reaches them too.
        Utils.setFontAllView((ViewGroup) this.getWindow().getDecorView());
    }
    
    /**
     * Returns true unless the ride is an invoice, cash, or a credit-card ride with a positive card
     * ID. For example, CREDIT_CARD with ID 0 gives true, CREDIT_CARD with ID 42 gives false, and
     * INVOICE gives false. The ride must be non-null.
     */
    private boolean needShowCreditCardScreen() {
    	PaymentType paymentType;
    	int creditCardID;
    	
    	paymentType = ride.getPaymentType();
        creditCardID = ride.getCreditCardID();
        return ( ( paymentType != PaymentType.INVOICE) &&
                 ( paymentType != PaymentType.CASH) &&
                 (( paymentType != PaymentType.CREDIT_CARD ) || (creditCardID <= 0 ))
               );
    }
    
}
