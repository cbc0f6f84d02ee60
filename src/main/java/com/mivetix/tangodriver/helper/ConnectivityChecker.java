/*
 * Shows one app-wide prompt that cannot be cancelled when location services are off, and removes
 * it once the checks pass. needShowPrompt and isLocationProviderEnabled decide whether the prompt
 * is needed. showDialog builds it from the connection_prompt layout, with buttons that open the
 * system location or Wi-Fi settings and a recheck button that calls hideDialog. The dialog and the
 * message case live in static fields shared by all callers, so setDialogCase must run before
 * showDialog for the chosen text to appear.
 */
package com.mivetix.tangodriver.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.application.TransitDriverApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectivityChecker {
	private final static String TAG = "Connectivity Checker";

	/**
	 * Each case carries the string resource that showDialog puts in the prompt's message view.
	 */
	public enum DialogCase {
		ONLY_OPENED(R.string.status_only_opened), IN_RESERVATION(R.string.status_in_reservation), NOT_IN_RESERVATION(R.string.status_not_in_reservation);
		
		private int mMessageID;
		
		private DialogCase(int messageID) {
			this.mMessageID = messageID;
		}
	}
	
	/**
	 * The prompt currently built, or null; hideDialog clears it and showDialog replaces it.
	 */
	private static Dialog mDialog;
	
	private static DialogCase mDialogCase = DialogCase.ONLY_OPENED; // default dialog case
	
	private ConnectivityChecker() {
	}
	
	public static void setDialogCase(DialogCase dialogCase) {
		ConnectivityChecker.mDialogCase = dialogCase;
	}
	
	/**
	 * Any earlier prompt is first dismissed and cleared, so the null check below always passes and
	 * a fresh dialog is built with the current case and context. The listeners capture this
	 * context to start settings activities.
	 */
	public static void showDialog(final Context context) {
		hideDialog();
		
		if (mDialog == null) {
			mDialog = new Dialog(context);
			
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);        
			mDialog.setContentView(R.layout.connection_prompt);
			
			TextView message = (TextView)mDialog.findViewById(R.id.text_message);
			message.setText(mDialogCase.mMessageID);
			
			Button buttonLocationSettings = (Button)mDialog.findViewById(R.id.button_location_settings);
			buttonLocationSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					context.startActivity(intent);
				}
			});
			
			Button buttonWirelessSettings = (Button)mDialog.findViewById(R.id.button_wifi_settings);
			buttonWirelessSettings.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					context.startActivity(intent);
				}
			});
			
			Button buttonRecheck = (Button) mDialog.findViewById(R.id.button_recheck);
			buttonRecheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closes the prompt only when both checks pass; otherwise it stays, since it
					// cannot be cancelled.
					if (isLocationProviderEnabled(context) && isWifiEnabled(context)) {
						hideDialog();
					}
				}
			});
			
			// Widens the dialog window to the full screen width.
			Window window = mDialog.getWindow();
		    WindowManager.LayoutParams wlp = window.getAttributes();
		    wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		    window.setAttributes(wlp);
			
			mDialog.setCancelable(false);
			
			mDialog.show();
		}
	}
	
	/**
	 * A failing dismiss is ignored and the field is cleared anyway, so the next showDialog always
	 * builds a new dialog.
	 */
	public static void hideDialog() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
				}
			}
			mDialog = null;
		}
	}
	
	/**
	 * True when either check fails; a null context falls back to the application context.
	 */
	public static boolean needShowPrompt(Context context) {
		if (context == null) {
			context = TransitDriverApplication.getContext();
		}
		boolean isLocationProviderAvailable = isLocationProviderEnabled(context);
		boolean isWifiEnabled = isWifiEnabled(context);
		
		return !isLocationProviderAvailable || !isWifiEnabled;
	}
	
	// Wifi is not checked; it is always treated as enabled
	private static boolean isWifiEnabled(Context context) {
		return true;
	}
	
	/**
	 * Looks up a method named isWifiApEnabled on the WifiManager's class by reflection and invokes
	 * it. The result stays false if no such method exists or the call throws, and it is logged
	 * through Console.wtf.
	 */
	private static boolean isAccessPointEnabled(Context context) {
		if (context == null) {
			context = TransitDriverApplication.getContext();
		}
		
		boolean isWifiAPenabled = false;
		WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    	Method[] wmMethods = wifi.getClass().getDeclaredMethods();
        for (Method method : wmMethods) {
            if (method.getName().equals("isWifiApEnabled")) {
                try {
                	isWifiAPenabled = (Boolean)method.invoke(wifi);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }
        Console.wtf(TAG, "AP status = " + isWifiAPenabled);
        
        return isWifiAPenabled;
	}
	
	/**
	 * The device-ID match or the console override returns true before any provider is queried.
	 * Otherwise both the GPS and the network providers must be enabled; any exception during the
	 * lookup gives false.
	 */
	public static boolean isLocationProviderEnabled(Context context) {
		if (context == null) {
			context = TransitDriverApplication.getContext();
		}
		if (Utils.getDeviceID(context).matches("000000000000000") || Global.consoleOverride){
			return true;
		}

		boolean available = false;
		try {

			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean is_gps_provider_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	        boolean is_network_provider_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	        
	        if (is_gps_provider_enabled && is_network_provider_enabled) {
	        	available = true;
	        }
		} catch (Exception ex) {
		}
		return available;
	}
}
