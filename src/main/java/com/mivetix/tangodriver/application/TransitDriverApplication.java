/*
 * Runs once per process in onCreate. It stores the application context for static access, opens
 * the private preferences into Global, starts Crashlytics, and registers a show listener that
 * updates the connectivity dialog on every activity start except FirstActivity. It then loads
 * fonts and starts DriverService if it is not already running. The ACRA annotation makes crash
 * reports appear as a toast.
 */
package com.mivetix.tangodriver.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.crashlytics.android.Crashlytics;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.activities.wrapper.ApplicationStateHandler;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DriverHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.services.DriverService;

import io.fabric.sdk.android.Fabric;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", mailTo = "support@driver-app.example", mode = ReportingInteractionMode.TOAST, forceCloseDialogAfterToast = false, resToastText = R.string.crash_toast_text)

public class TransitDriverApplication extends Application {
	private static final String TAG = "TransitDriverApplication";

	/**
	 * This stays null until onCreate runs, so getContext returns null if it is called earlier.
	 */
	private static Context mApplicationContext;

	public static Context getContext()

	{
		return mApplicationContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// initialize application context
		TransitDriverApplication.mApplicationContext = getApplicationContext();
		Global.appPreferences = getSharedPreferences("transit_driver_preferences", MODE_PRIVATE);

		getApplicationContext();
		Fabric.with(this, new Crashlytics());

		ApplicationStateHandler.bind(ApplicationStateHandler.ActionName.ON_SHOW, new ApplicationStateHandler.ActionEvent()
		{
			@Override
			public void onAction(Context context)
			{
				// This is an exact class comparison, so a subclass of FirstActivity still gets the
				// connectivity check.
				if(context.getClass() != FirstActivity.class)
				{
					// Each activity start either shows or hides the dialog, so a dialog shown
					// earlier is hidden on the next start that needs no prompt.
					if (ConnectivityChecker.needShowPrompt(context))
					{
						ConnectivityChecker.showDialog(context);
					}
					else
					{
						ConnectivityChecker.hideDialog();
					}
				}
			}
		});

		if ("google_sdk".equals(Build.PRODUCT)) {
			System.setProperty("java.net.preferIPv6Addresses", "false");
			System.setProperty("java.net.preferIPv4Stack", "true");
		}

		// load fonts to use in app
		Utils.loadFonts(this);

		final Intent intent = new Intent(this, DriverService.class);
		if (DriverHelper.isMyServiceRunning(this)) {
			Console.i(TAG, "Driver Service is running!");
		} else {
			Console.i(TAG, "Driver Service is not running...starting!");
			startService(intent);
		}

	}
}
