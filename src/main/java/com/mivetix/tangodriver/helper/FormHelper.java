/*
 * Static shortcuts for user feedback on the screens: toasts of either length, a debug-only toast,
 * single-button alerts, and reading an EditText.
 */
package com.mivetix.tangodriver.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.mivetix.tangodriver.ProjectConfig;

public class FormHelper {

	private FormHelper() {
	}

	/**
	 * Toasts need a thread with a Looper, so callers on worker threads post here through the UI
	 * thread, as SignatureCaptureActivity does.
	 */
	public static void showShortToast(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showLongToast(Context context, CharSequence text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	// Shown only in debug builds
	public static void showShortDebugToast(Context context, CharSequence text) {
		if (ProjectConfig.DEBUG) {
			showShortToast(context, text);
		}
	}

	/**
	 * The shorter overloads pass null for whatever they omit, whether the title or the listener.
	 */
	public static void formAlert(Context context, String message) {
		formAlert(context, null, message, null);
	}

	public static void formAlert(Context context, String title, String message) {
		formAlert(context, title, message, null);
	}

	// An alert with a single OK button; the listener (may be null) runs when it is pressed
	public static void formAlert(Context context, String title, String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.show();
	}

	/**
	 * Returns a String snapshot of the current text. An empty field gives "", which
	 * LandingActivity tests by length.
	 */
	public static String textFromEdit(EditText editText) {
		return editText.getText().toString();
	}
}
