/*
 * Static helpers shared by screens and services. Small private files under the app's files
 * directory serve as flags and stores: snooze, savepassword and reloginstop. The class also
 * applies a typeface over view trees and converts units, text, URLs and version info. loadFonts
 * should run before setFontAllView, since the font field starts null.
 */
package com.mivetix.tangodriver.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.mivetix.tangodriver.application.TransitDriverApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;

public class Utils {
	private static final String TAG = "Utils";

	// The typeface every screen applies through setFontAllView
	private static Typeface font;

	private Utils() {
	}

	// Internal files are the app's private files (Context.openFileInput / openFileOutput)
	public static boolean checkForFile(Context context, String fileName) {
		// Resolves the name in the same private directory that openFileInput and openFileOutput
		// use, and only tests whether it exists.
		return context.getFileStreamPath(fileName).exists();
	}

	public static void deleteInternalFile(Context context, String fileName) {
		context.deleteFile(fileName);
	}

	public static void writeIntoInternalStorage(Context context, String fileName, String data) {
		try {
			// MODE_PRIVATE replaces any earlier content. A failed write is only logged, so callers
			// cannot tell it from success.
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			out.write(data.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			Console.e(TAG, "cannot write " + fileName + ": " + e);
		}
	}

	/**
	 * Returns the whole content of the file; a missing file throws FileNotFoundException.
	 */
	public static String returnInternalStorageInfo(Context context, String fileName) throws IOException {
		FileInputStream in = context.openFileInput(fileName);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// Bytes are collected first and decoded as UTF-8 once at the end, so a multi-byte
		// character split across two 4096-byte reads still decodes correctly.
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			content.write(buffer, 0, read);
		}
		in.close();
		return content.toString("UTF-8");
	}

	public static void loadFonts(Context context) {
		// The context is not used, and the font is the system sans-serif family.
		font = Typeface.create("sans-serif", Typeface.NORMAL);
	}

	// Applies the app font to every TextView under the group, keeping each view's style
	public static void setFontAllView(ViewGroup group) {
		// Only ViewGroup children are descended into, so each TextView is visited once. Button and
		// EditText are TextView subclasses and get the font too.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof TextView) {
				TextView textView = (TextView) child;
				// Keeping the old style means bold text stays bold. A view without a typeface gets
				// NORMAL.
				int style = textView.getTypeface() == null ? Typeface.NORMAL : textView.getTypeface().getStyle();
				textView.setTypeface(font, style);
			} else if (child instanceof ViewGroup) {
				setFontAllView((ViewGroup) child);
			}
		}
	}

	public static boolean notNullNotEmpty(String text) {
		// Whitespace-only text counts as non-empty.
		return text != null && text.length() > 0;
	}

	public static float dipToPixels(Context context, float dipValue) {
		// Scales by screen density: 10 dip at a density of 2.0 gives 20 px.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				context.getResources().getDisplayMetrics());
	}

	// The full URL of a request, with its parameters as the query string
	public static String getURL(String url, RequestParams params) {
		return AsyncHttpClient.getUrlWithQueryString(true, url, params);
	}

	// A snooze is active while the deadline (epoch ms) in the "snooze" file is in the future
	public static boolean isSnoozeActive() {
		Context context = TransitDriverApplication.getContext();
		if (!checkForFile(context, "snooze")) {
			return false;
		}
		try {
			// The file holds one epoch-millisecond deadline as text, so a deadline 60000 ms ahead
			// keeps this true for one minute. An unreadable file counts as no snooze.
			return Long.parseLong(returnInternalStorageInfo(context, "snooze")) > System.currentTimeMillis();
		} catch (IOException e) {
			Console.e(TAG, "cannot read snooze: " + e);
			return false;
		}
	}

	public static int getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// 0 tells callers the version code could not be read.
			return 0;
		}
	}

	public static String getVersionName(Context context) {
		try {
			return "v" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The fallback keeps the same v prefix, so callers get one form either way.
			return "v0.0.0";
		}
	}

	public static boolean isValidEmail(String email) {
		// matches() requires the whole string to be an address, not merely to contain one.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	// The phone's IMEI, or the Wi-Fi MAC address on devices without telephony
	public static String getDeviceID(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceID = telephonyManager.getDeviceId();
		if (deviceID == null) {
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			deviceID = wifiManager.getConnectionInfo().getMacAddress();
		}
		return deviceID;
	}

	public static String removeDiacritic(String text) {
		// NFD splits a letter such as é into a base letter and a combining mark, and the regex
		// removes the marks, so café becomes cafe.
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view only supplies the window token, so any attached view in the window works.
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
