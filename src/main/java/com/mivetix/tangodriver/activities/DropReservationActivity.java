/*
 * Sends a comment to drop the reservation whose confirmation number arrives in the launching
 * intent. The submit button reads the comment and calls dropReservationOAuth with a callback that
 * shows progress while the request runs. An object response shows a success alert that finishes
 * the activity when confirmed; a failure toasts the error and finishes at once.
 */
package com.mivetix.tangodriver.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class DropReservationActivity extends SherlockActivityWrapper {
	/**
	 * Type: String
	 */
	public static final String CONFIRMATION_NUMBER = "DropReservationActivity.CONFIRMATION_NUMBER";

	private String mConfirmationNumber;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_drop_reservation_comment);
		mContext = this;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Callers must start this activity with CONFIRMATION_NUMBER in the extras; it is sent
		// unchanged as the reservation to drop.
		mConfirmationNumber = extras.getString(CONFIRMATION_NUMBER);

		Button buttonSubmitDropReservation = (Button) findViewById(R.id.buttonSubmitDropReservation);
		buttonSubmitDropReservation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comment is read at click time, so all edits made before the press are sent.
				EditText editText = (EditText) findViewById(R.id.editDropReservationComment);
				String textFromEdit = FormHelper.textFromEdit(editText);
				TransportationJsonResponseHandler.TransportationCallback callback = new TransportationJsonResponseHandler.TransportationCallback() {
					@Override
					public void onStart() {
						super.onStart();
                        Console.wtf("DRA", "pd2 " + mContext.getClass().getSimpleName());
						ProgressService.showProgress(mContext, "Please wait...");
					}

					@Override
					public void onSuccess(JSONArray response) {
                        Console.wtf("DRA", "onSuccess 1 " + response.toString());
                        // An array response is only logged and passed to the base handler; no
                        // alert is shown and the activity stays open.
                        super.onSuccess(response);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// Dismissal sits in onFinish so the progress dialog closes after success
						// and failure alike.
						ProgressService.dismissProgress();
					}

					@Override
					public void onSuccess(JSONObject response) {
                        Console.wtf("DRA", "onSuccess 2 " + response.toString());
						
						FormHelper.formAlert(mContext, "Success", "Reservation dropped", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Finishing waits until the user confirms the alert.
								finish();
							}
						});
					}

					@Override
					public void onFailure(String e) {
						FormHelper.showShortToast(mContext, "Error: " + e);
						// A failure closes the screen right after the toast, so the comment is not
						// kept for another try.
						finish();
					}
				};
				TransportationJSONClientUsage.dropReservationOAuth(mContext,
						textFromEdit, mConfirmationNumber, callback);
			}
		});

        LayoutInflater mInflater = getLayoutInflater();
        View mCustomView = mInflater.inflate(R.layout.back_header, null);
        ImageButton dismissButton = (ImageButton) mCustomView.findViewById(R.id.btn_list);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        Utils.setFontAllView((ViewGroup)getWindow().getDecorView());
	}

}
