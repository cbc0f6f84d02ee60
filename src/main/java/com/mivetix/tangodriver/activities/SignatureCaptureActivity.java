/*
 * Collects a handwritten signature for one ride and sends it to the server. onCreate takes the
 * ride from either the closeout model or the ride extra, shows its confirmation number and puts a
 * SignatureView in the frame. Clear wipes that view, and Submit does nothing but warn until at
 * least one stroke is finished. uploadSignature encodes the view's bitmap as PNG bytes and passes
 * them, with the confirmation number, to the upload call. That call's callbacks show progress and
 * record the outcome in Global, and on success they close the screen with RESULT_OK.
 */
package com.mivetix.tangodriver.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.wrapper.SherlockActivityWrapper;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.models.CloseoutModel;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.res.TransitDriverResources;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

/**
 * Captures the customer's signature for a ride (from EXTRA_CLOSEOUT_MODEL, or EXTRA_RIDE with
 * EXTRA_TIP and EXTRA_TOTAL) and uploads it as a PNG. Global.signatureCaptureState becomes 1 on
 * success and 2 on failure.
 */
public class SignatureCaptureActivity extends SherlockActivityWrapper {

	private static final String TAG = "SignatureCaptureActivity";

	private Context mContext;
	private Ride mRide;
	private SignatureView mSignatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signature_capture);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		mContext = this;

		Bundle extras = getIntent().getExtras();
		// A closeout model takes priority. Without one, the ride and the tip and total strings
		// come from separate extras, so one of the two routes must supply a ride for the
		// confirmation line to work.
		CloseoutModel closeoutModel = (CloseoutModel) extras.getSerializable(TransitDriverResources.EXTRA_CLOSEOUT_MODEL);
		TextView textAmount = (TextView) findViewById(R.id.textSignatureAmount);
		if (closeoutModel != null) {
			mRide = closeoutModel.getRide();
			textAmount.setVisibility(View.GONE);
		} else {
			mRide = (Ride) extras.getSerializable(TransitDriverResources.EXTRA_RIDE);
			textAmount.setText("Tip: " + extras.getString(TransitDriverResources.EXTRA_TIP)
					+ "   Total: " + extras.getString(TransitDriverResources.EXTRA_TOTAL));
		}
		((TextView) findViewById(R.id.textSignatureConfirmation)).setText("Conf #  " + mRide.getmConfirmationNumberToShow());

		// The view is built in code and becomes the frame's only child. It gets its size, and its
		// blank bitmap, when the frame lays it out.
		mSignatureView = new SignatureView(this);
		((FrameLayout) findViewById(R.id.signatureFrame)).addView(mSignatureView);

		Button buttonClear = (Button) findViewById(R.id.buttonSignatureClear);
		buttonClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSignatureView.clear();
			}
		});

		Button buttonSubmit = (Button) findViewById(R.id.buttonSignatureSubmit);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!mSignatureView.isSigned()) {
					FormHelper.showShortToast(mContext, "Please sign first");
					return;
				}
				uploadSignature();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.visibleContext = this;
	}

	private void uploadSignature() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// The bitmap holds only finished strokes, so a line still under the finger is not sent.
		// PNG keeps the black-on-white image without loss.
		mSignatureView.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);

		// the upload runs on its own thread, so the screen is changed on the UI thread
		TransportationJSONClientUsage.uploadSignature(mContext, mRide.getConfirmationNumber(), stream.toByteArray(),
				new TransportationJsonResponseHandler.TransportationCallback() {

			@Override
			public void onStart() {
				super.onStart();
				ProgressService.showProgress(mContext, "Sending signature...");
			}

			@Override
			public void onSuccess(JSONObject response) {
				Console.wtf(TAG, "signature sent " + response.toString());
				// The state is set on the callback's thread before the UI work is posted, so
				// Global already holds the outcome when the screen closes.
				Global.signatureCaptureState = 1;
				UIThreadProvider.postAction(new Runnable() {
					public void run() {
						FormHelper.showShortToast(mContext, "Signature sent");
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void onFailure(final String message) {
				Console.wtf(TAG, "signature failure " + message);
				// The screen stays open with the signature intact, so Submit can be pressed again.
				Global.signatureCaptureState = 2;
				UIThreadProvider.postAction(new Runnable() {
					public void run() {
						FormHelper.showShortToast(mContext, "Signature error");
					}
				});
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Closes the progress dialog opened in onStart.
				ProgressService.dismissProgress();
			}
		});
	}

	/**
	 * A white surface that records the finger's path onto a bitmap.
	 */
	private static class SignatureView extends View {

		private final Paint mPaint = new Paint();
		private final Path mPath = new Path();
		/**
		 * Holds every finished stroke on white. It is recreated, and so wiped, whenever the view's
		 * size changes.
		 */
		private Bitmap mBitmap;
		private Canvas mCanvas;
		/**
		 * Becomes true only when a stroke ends with ACTION_UP, and false again on clear or resize.
		 */
		private boolean mSigned;

		SignatureView(Context context) {
			super(context);
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeJoin(Paint.Join.ROUND);
			mPaint.setStrokeCap(Paint.Cap.ROUND);
			mPaint.setStrokeWidth(5f);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// The new bitmap matches the view's new size exactly, and the earlier bitmap and its
			// strokes are dropped.
			mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			mCanvas = new Canvas(mBitmap);
			clear();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The stored bitmap is drawn first and the stroke in progress over it, so the line
			// appears under the finger before it is stored.
			canvas.drawBitmap(mBitmap, 0, 0, null);
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
				// Returning true for ACTION_DOWN is what makes Android send this view the MOVE and
				// UP events of the same gesture.
				case MotionEvent.ACTION_DOWN:
					mPath.moveTo(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					mPath.lineTo(x, y);
					break;
				case MotionEvent.ACTION_UP:
					mPath.lineTo(x, y);
					// On lift the path is drawn into the bitmap and then reset. Each stroke is
					// therefore stored once, and the live path holds only the current one.
					mCanvas.drawPath(mPath, mPaint);
					mPath.reset();
					mSigned = true;
					break;
				// Other actions, such as ACTION_CANCEL, are not consumed and cause no redraw.
				default:
					return false;
			}
			invalidate();
			return true;
		}

		void clear() {
			// Painting the bitmap white gives the uploaded PNG a white background rather than a
			// transparent one.
			mBitmap.eraseColor(Color.WHITE);
			mPath.reset();
			mSigned = false;
			invalidate();
		}

		boolean isSigned() {
			return mSigned;
		}

		Bitmap getBitmap() {
			// Returns the view's own bitmap, so later strokes change this same object.
			return mBitmap;
		}
	}
}
