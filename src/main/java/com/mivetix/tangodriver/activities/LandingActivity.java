package com.mivetix.tangodriver.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.EncryptionHelper;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.services.ExternalReceiver;
import com.mivetix.tangodriver.services.login.QuickLogin;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen and hub: a logged-in session goes straight on to the rides list, the "extras"
 * bundle of the login deep link (or an external login) logs in at once, otherwise the driver
 * logs in with email and password.
 */
public class LandingActivity extends SherlockActivityWrapper {

	private static final String TAG = "LandingActivity";

	private Context mContext;
	private EditText editEmail;
	private EditText editPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		mContext = this;
		Global.appContext = this;
		Global.visibleContext = this;

		Intent intent = getIntent();

		// after a manual logout the socket client must not log in again by itself
		if (intent.getBooleanExtra("justLoggedOut", false)) {
			Global.forceAutoLoginStop = true;
		}

		Bundle extras = intent.getBundleExtra("extras");
		if (extras == null && intent.getBooleanExtra(ExternalReceiver.ACTION_EXTERNAL_LOGIN, false)) {
			extras = intent.getExtras();
		}

		if (extras == null && new SessionManager(this).isLoggedIn()) {
			Console.wtf(TAG, "logged in, going on to the rides list");
			Intent i = new Intent(this, RidesListActivity.class);
			if (intent.hasExtra(ExternalReceiver.ACTION_EXTERNAL_FOCUS)) {
				i.putExtras(intent);
			}
			startActivity(i);
			finish();
			return;
		}

		setContentView(R.layout.activity_landing);
		editEmail = (EditText) findViewById(R.id.editLoginEmail);
		editPassword = (EditText) findViewById(R.id.editLoginPassword);
		fillSavedLogin();

		Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = FormHelper.textFromEdit(editEmail);
				String password = FormHelper.textFromEdit(editPassword);
				if (email.length() == 0 || password.length() == 0) {
					FormHelper.showShortToast(mContext, "Please enter your email and password");
					return;
				}
				Global.loginButtonPressed = true;
				login(email, password, false);
			}
		});

		Utils.setFontAllView((ViewGroup) getWindow().getDecorView());

		if (extras != null) {
			Console.wtf(TAG, "auto login from outside");
			Global.externalStart = true;
			editEmail.setText(extras.getString("username"));
			editPassword.setText(extras.getString("password"));
			login(extras.getString("username"), extras.getString("password"),
					extras.getBoolean(ExternalReceiver.TURN_DUTY));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.appContext = this;
		Global.visibleContext = this;
		Global.welcomeVisible = true;
	}

	// the email kept by the session, and the password when the driver chose to save it
	private void fillSavedLogin() {
		SessionManager sessionManager = new SessionManager(this);
		editEmail.setText(sessionManager.getEmail());

		if (Utils.checkForFile(this, "savepassword")) {
			try {
				JSONObject saved = new JSONObject(Utils.returnInternalStorageInfo(this, "savepassword"));
				if (saved.optBoolean("savePassword", false)) {
					editEmail.setText(saved.optString("email", sessionManager.getEmail()));
					editPassword.setText(EncryptionHelper.decode(saved.optString("password")));
				}
			} catch (IOException | JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void login(String email, String password, boolean turnDuty) {
		// a new login lifts the block that a manual logout put on every socket connect
		if (Utils.checkForFile(this, "reloginstop")) {
			Utils.deleteInternalFile(this, "reloginstop");
		}
		QuickLogin.login(this, email, password, turnDuty);
	}
}
