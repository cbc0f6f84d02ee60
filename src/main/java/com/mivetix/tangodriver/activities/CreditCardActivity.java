/*
 * Collects card details, authorizes a charge for a ride, then closes the ride out and hands
 * control back to the caller. The closeout model comes from the launching intent, or is built from
 * a bare Ride when only that is sent. On Authorize the form is validated, and the card fields and
 * ride data go to TransportationJSONClientUsage.authenticateCard. On success
 * CloseoutProvider.closeRide runs before the result is set and the activity finishes, and
 * signature capture opens first when the session asks for it.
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
import android.widget.LinearLayout;

import com.devmarvel.creditcardentry.library.CreditCard;
import com.devmarvel.creditcardentry.library.CreditCardForm;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.CloseoutModel;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.CloseoutProvider;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class CreditCardActivity extends SherlockActivityWrapper {

	private static final String TAG = "Credit Card Activity";
	private CreditCardForm form;
	/**
	 * Set in onCreate from the extras and read by the Authorize handler; it stays null when the
	 * intent has no extras.
	 */
	private CloseoutModel mCloseoutModel;
	private LinearLayout linearLayout;
    private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.back_header, null);
        ImageButton dismissButton = (ImageButton) mCustomView.findViewById(R.id.btn_list);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCloseoutModel = (CloseoutModel) extras
					.getSerializable("EXTRA_CLOSEOUT_MODEL");
			// ReceiptActivity passes the ride (with the tip and total) instead of a closeout model.
			if (mCloseoutModel == null) {
				// Builds the model with an empty map and a null third argument, so only the ride's
				// own fields feed the closeout.
				mCloseoutModel = new CloseoutModel((Ride) extras.getSerializable("EXTRA_RIDE"), new HashMap<Integer, Double>(), null);
			}
		}

		// The form is created in code and added to the 'layer' container after the layout is set,
		// since findViewById needs setContentView first.
		form = new CreditCardForm(this);
        setContentView(R.layout.activity_credit_card);
        linearLayout = (LinearLayout) findViewById(R.id.layer);
		linearLayout.addView(form);

		Button buttonAuthorize = (Button) findViewById(R.id.buttonAuthorize);

		buttonAuthorize.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (form.isCreditCardValid()) {
					Console.wtf(TAG, "valid card");
					CreditCard creditCard = form.getCreditCard();
					Ride ride = mCloseoutModel.getRide();
					String confirmationNumber = ride.getConfirmationNumber();
					// Joins first and last name with one space, so 'Ann' and 'Lee' give 'Ann Lee';
					// a null part prints as 'null'.
					String customerName = String.format("%s %s", ride.getFirstName(), ride.getLastName()); 
					// No amount is sent with the authorization.
					String amount = null;
					String cardCode = creditCard.getSecurityCode();
					String cardNumber = creditCard.getCardNumber();
					String expiredDate = creditCard.getExpDate();
					String zipCode = creditCard.getZipCode();
					TransportationJSONClientUsage.authenticateCard(mContext, confirmationNumber, customerName, amount, cardNumber, cardCode, expiredDate, zipCode, new TransportationJsonResponseHandler.TransportationCallback() {
						
						@Override
						public void onStart() {
							super.onStart();
                            Console.wtf(TAG, "pd1 " + mContext.getClass().getSimpleName());
                            // The progress dialog opens when the request starts, and onFinish
                            // dismisses it on success and failure alike.
                            ProgressService.showProgress(mContext, "Authorizing...");
						}

						@Override
						public void onFinish() {
							super.onFinish();
							ProgressService.dismissProgress();
						}

						@Override
						public void onSuccess(JSONObject response) {
							Console.wtf(TAG, "onSuccess()");
							
							// Created here to read, once the closeout finishes, whether a
							// signature is required.
							final SessionManager sessionManager = new SessionManager(mContext);
							
							// The ride is closed out (route, then charges) as the voucher does, then the signature follows
							// when the config asks for it; "successful_sent" lets the voucher below finish.
							CloseoutProvider.closeRide(mContext, mCloseoutModel, new Runnable() {
								@Override
								public void run() {
									ProgressService.dismissProgress();
									// The result is set before finish so the caller sees
									// successful_sent even when signature capture opens on top.
									setResult(RESULT_OK, new Intent().putExtra("successful_sent", true));
									if (sessionManager.getSignature()) {
										Intent intent = new Intent(mContext, SignatureCaptureActivity.class);
										intent.putExtra("EXTRA_CLOSEOUT_MODEL", mCloseoutModel);
										startActivity(intent);
									}
									finish();
								}
							});
						}

						@Override
						public void onFailure(String message) {
							// On failure the activity stays open with the entered card so the
							// driver can try again.
							FormHelper.formAlert(mContext, message);
						}
					});
				} else {
                    FormHelper.formAlert(mContext, "Credit Card not valid");
				}
			}
		});
        Utils.setFontAllView((ViewGroup)getWindow().getDecorView());
	}
}
