/*
 * Keeps at most one progress dialog in a static field and shows or dismisses it on the UI thread
 * through UIThreadProvider. The showProgress overloads turn a message ID into text and wrap the
 * message, the cancelable flag and an optional dismiss action into a ProgressFactory. The core
 * showProgress builds a dialog from that factory only when none is showing. Global.progressShowing
 * follows the dialog's visibility, and dismissing always clears the static field so the next
 * request builds a new dialog.
 */
package com.mivetix.tangodriver.helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.res.ResourcesStorage;
import com.mivetix.tangodriver.services.DriverService;

public class ProgressService {
	private static final String TAG = "Progress Service";

	private static XProgressDialog mProgressDialog;
	private static final boolean USE_CUSTOM_DIALOG = true;
	private final static boolean THROW_EXCEPTION_IF_PROGRESS_VISIBLE = false;

	private ProgressService() {
	}

	public static void resetService() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	public static void showProgress(final Context contextIn,
			final ProgressFactory progressFactory) {
		// Read at call time, not when the posted task runs; contextIn is used only when this is
		// null.
		final Context context = Global.visibleContext;

		UIThreadProvider.postAction(new Runnable() {
			public void run() {

			// A request made while a dialog is already showing is dropped.
			if (mProgressDialog == null || !mProgressDialog.isShowing()) {
				Context dialogContext;
				if (context == null) {
					dialogContext = contextIn;
				} else if (context.getClass() == DriverService.class) {
					dialogContext = Global.visibleContext;
				} else {
					dialogContext = context;
				}

				mProgressDialog = progressFactory.buildProgressDialog(dialogContext);

				try {
					if (mProgressDialog.isShowing()) // force dismiss open progress
						mProgressDialog.dismiss();
					mProgressDialog.onShow();
					// With no visible context the dialog is built from contextIn, and onShow sets
					// the flag, but the dialog is never shown.
					if (context != null) {
						mProgressDialog.show();
						Global.progressShowing = true;
						
						// the voucher screen gets its progress dismissed automatically after a delay
						if (context.getClass().getSimpleName().matches("VoucherActivity"))
						{
							// Dismisses the dialog 11000 ms (11 seconds) later if it is still
							// showing.
							UIThreadProvider.postActionDelayed(new Runnable() {
								public void run() 
								{
									if (mProgressDialog != null && mProgressDialog.isShowing())
									{
										mProgressDialog.dismiss();
										Global.progressShowing = false;
									}
								}
							}, 11000);
						}	
					}
				} catch (Exception e) {
					// If building or showing throws, onDismiss clears the flag and, for dialogs
					// made by the message overload, runs the dismiss action.
					mProgressDialog.onDismiss();
				}

			}
			}
		});
	}

	public static void dismissProgress() {
		UIThreadProvider.postAction(new Runnable() {
			public void run() {
				if (mProgressDialog != null) {
					if (mProgressDialog.isShowing()) 
					{

						if (mProgressDialog.getContext() != null)
						{	

						}
						mProgressDialog.dismiss();
						Global.progressShowing = false;
					}
					// Cleared even when the dialog was not showing, so the next showProgress
					// builds a new one.
					mProgressDialog = null;
				}
			}});
	}

	public static void showProgress(final Context context, final String message,
			final boolean cancelable, final Runnable dismissAction) {
		if (context != null) {
			// A null context shows nothing.
			showProgress(context, new ProgressFactory() {
				public XProgressDialog buildProgressDialog(Context context) {
					XProgressDialog result = new XProgressDialog(context,
							message) {
						@Override
						public void onDismiss() {
							if (dismissAction != null) {
								dismissAction.run();
							}
						}
					};
					result.setCancelable(cancelable);
					return result;
				}
			});
		}
	}

	public static void showProgress(final Context context,
			final int messageID, final boolean cancelable,
			final Runnable dismissAction) {
		final String message = ResourcesStorage.getString(context, messageID);

		showProgress(context, message, cancelable, dismissAction);
	}

	public static void showProgress(final Context context, String message) {
		showProgress(context, message, true, null);
	}

	public static void showProgress(final Context context, int messageID) {
		showProgress(context, messageID, true);
	}

	public static void showProgress(final Context context, String message,
			boolean cancelable) {
		showProgress(context, message, cancelable, null);
	}

	public static void showProgress(final Context context, int messageID,
			boolean cancelable) {
		final String message = ResourcesStorage.getString(context, messageID);

		showProgress(context, message, cancelable, null);
	}

	public interface ProgressFactory {
		XProgressDialog buildProgressDialog(Context context);
	}

	public static class XProgressDialog extends Dialog {
		public XProgressDialog(Context context) {
			super(context);

		}

		public XProgressDialog(Context context, int messageID) {
			super(context);
			final String message = ResourcesStorage
					.getString(context, messageID);

			initDialog(message);
		}

		public XProgressDialog(Context context, int messageID,
				boolean cancelable) {
			super(context);
			final String message = ResourcesStorage
					.getString(context, messageID);

			initDialog(message);
			setCancelable(cancelable);
		}

		public XProgressDialog(Context context, String message) {
			super(context);

			initDialog(message);
		}

		public XProgressDialog(Context context, String message,
				boolean cancelable) {
			super(context);

			initDialog(message);
			setCancelable(cancelable);
		}

		/**
		 * requestWindowFeature has to run before setContentView, which Android requires for window
		 * features.
		 */
		private void initDialog(String message) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			if (USE_CUSTOM_DIALOG) {
				setContentView(R.layout.progress_dialog);
				
				ImageView iv_placeholder = (ImageView) findViewById(R.id.progress_image_placeholder); 
				iv_placeholder.setBackgroundResource(R.drawable.progress_animation_test);
				// The frame animation is the view's background, so it has to be set before it can
				// be fetched and started.
				AnimationDrawable frameAnimation = (AnimationDrawable) iv_placeholder.getBackground();
				frameAnimation.start();
			}

			TextView text = (TextView) findViewById(R.id.text);
			text.setText(message);

			// adjust width
			Window window = getWindow();
			WindowManager.LayoutParams attr = window.getAttributes();
			// MATCH_PARENT widens the dialog to the full window width.
			attr.width = WindowManager.LayoutParams.MATCH_PARENT;
			window.setAttributes(attr);
		}

		public void onShow() {
			Global.progressShowing = true;
		}

		public void onDismiss() {
			Global.progressShowing = false;
		}

		/**
		 * Final, so subclasses hook in through onDismiss. The static field is cleared before
		 * super.dismiss(), so no stale reference stays even if that call throws. On an exception
		 * the flag stays as onDismiss left it.
		 */
		@Override
		public final void dismiss() {
			onDismiss();
			mProgressDialog = null;

			try {
				super.dismiss();
				Global.progressShowing = false;
			} catch (Exception e) {
			}
		}
	}
}
