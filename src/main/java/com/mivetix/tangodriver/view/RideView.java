/*
 * Builds and keeps up to date one collapsible card for a single ride in the driver's job list. The
 * card has a coloured header with the confirmation number, pickup time and feature icons, and a
 * black body with addresses, comments and action buttons. The two-argument constructor builds the
 * whole widget tree in code and ends by calling updateFields; updateFields can be called again
 * with a fresh Ride to repaint the text, the header colour and the icons, and to rerun
 * setupButtonListeners. That method first applies a button preset for the ride's status. Each
 * setup method then overrides its own button's visibility and attaches a click listener, and the
 * two extra button rows are recomputed last. Click handlers confirm with dialogs, compare the last
 * known location with stop distance thresholds, send status changes through DriverSocketClient or
 * REST calls through TransportationJSONClientUsage, and post TriggerJobListRefreshEvent so the
 * list reloads.
 */
package com.mivetix.tangodriver.view;

import android.animation.LayoutTransition;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.indris.material.RippleView;
import com.fenvora.lighttextviewlib.LightTextView;
import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.DropReservationActivity;
import com.mivetix.tangodriver.activities.RideDetailActivity;
import com.mivetix.tangodriver.activities.SignatureCaptureActivity;
import com.mivetix.tangodriver.activities.VoucherActivity;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FailureHandler;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.GeocoderWrapper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.RouteTracker;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.ChargeModel;
import com.mivetix.tangodriver.models.CloseoutModel;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.Stop;
import com.mivetix.tangodriver.services.BetterLocationManager;
import com.mivetix.tangodriver.services.CloseoutProvider;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DisableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.EnableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.TriggerJobListRefreshEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view itself is only a padded outer container. Everything visible lives in mInternalLL, which
 * is added as its only child at the end of the two-argument constructor.
 */
public class RideView extends LinearLayout {
	String TAG = "RideView";
	/**
	 * Holds the context passed to the two-argument constructor. The new-stop dialog uses it as a
	 * late fallback when neither Global.visibleContext nor the listener's own context is set.
	 */
	public Context createdContext;

	/**
	 * Written only by getAddressForDestination. It is set at once when the location manager is
	 * already connected, otherwise later from the connection callback.
	 */
	Location currentLocation = null;
	/**
	 * Shared by the EN_ROUTE and MADE_PICKUP click handlers of the advance button. A reading taken
	 * during one click, or delivered later by a connection callback, is what the next click
	 * compares against stop thresholds.
	 */
	Location driverLocationDO;
	boolean showAllButtonsForCarAssign = false;
	boolean didUpdateTwice = false;
	/**
	 * The two-argument constructor does not create this. setupAdvanceStatusButton creates it
	 * lazily, and that method runs inside every setupButtonListeners call before any click can
	 * happen. The made-stop, passenger-returned and new-stop listeners read it. Several handlers
	 * replace it with a new manager when it reports it is not connected.
	 */
	BetterLocationManager betterLocationManagerDO;

	/**
	 * Wraps the global Otto bus. The card registers on it so the enable/disable subscribers below
	 * receive events, and it posts TriggerJobListRefreshEvent through it after successful server
	 * calls.
	 */
	MainThreadEventBus mainThreadEventBus;

	LightTextView lightTextView;

	/**
	 * Creates only a location manager and no widgets. For a view built this way
	 * mConfirmationNumberTV stays null, so updateFields returns false without touching anything.
	 */
	public RideView(Context context) {
		super(context);
		betterLocationManagerDO = new BetterLocationManager(context, true);
	}

	LinearLayout mInternalLL;

	LinearLayout mRideHeaderLL;
	LinearLayout mRideBodyLL;

	TextView mConfirmationNumberTV;
	TextView mRideTimeTV;

	LinearLayout headerIconsRowLL;
	ImageView mCommentIconIV;
	ImageView mMeetNGreetIconIV;
	ImageView mAirportIconIV;
	ImageView mStopIconIV;
	RelativeLayout mpassengersIconrl;

	TextView mPassengersTextView;

	ImageView mPassengersIconIV;
	TextView mRidePickupLocationTV;

	TextView mRideStatusTV;
	TextView mRideDropoffTextTV;
	TextView mRideDropoffLocationTV;
	TextView mRideDriverCommentTV;
	TextView mRideDriverCommentTextTV;

	LinearLayout mCallLL;
	RippleView mCallBut;
	LinearLayout mDirectionsLL;
	RippleView mDirectionsBut;
	LinearLayout mNewStopLL;
	RippleView mNewStopBut;
	LinearLayout mPassengerReturnedLL;
	RippleView mPassengerReturnedBut;
	LinearLayout mMadeStopLL;
	RippleView mMadeStopBut;
	LinearLayout mAdvanceStatusLL;
	RippleView mAdvanceStatusBut;

	LinearLayout mExtraRideButtonsTopRowLL;
	TextView ackDropSpacer;
	TextView mAckJobBut;
	TextView dropCancelSpacer;
	TextView mDropJobBut;
	TextView mCancelJobBut;

	LinearLayout mExtraRideButtonsBottomRowLL;
	TextView dropStopNoShowSpacer;
	TextView mDropStopBut;
	TextView mNoShowBut;

	ImageView mRideDetailsIV;

	LinearLayout mRideBodyButtonsLL;

	/**
	 * TargetApi(16) covers View.setBackground, used on the passenger icon container, which was
	 * added in API level 16. The constructor registers on the bus first, then builds header and
	 * body, and finally fills them through updateFields.
	 */
	@TargetApi(16)
	public RideView(Context context, final Ride ride) {
		super(context);
		mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
		mainThreadEventBus.register(this);
		createdContext = context;

		LinearLayout.LayoutParams mainLLLL = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The card spans the full width and is as tall as its content, with horizontal padding of
		// dim_10 and vertical padding of dim_5.
		RideView.this.setLayoutParams(mainLLLL);
		RideView.this.setPadding(
				this.getResources().getDimensionPixelSize(R.dimen.dim_10), this
						.getResources().getDimensionPixelSize(R.dimen.dim_5),
				this.getResources().getDimensionPixelSize(R.dimen.dim_10), this
						.getResources().getDimensionPixelSize(R.dimen.dim_5));

		// internalLL ( contains all others );
		LinearLayout.LayoutParams internalParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mInternalLL = new LinearLayout(context);
		mInternalLL.setLayoutParams(internalParams);
		mInternalLL.setOrientation(LinearLayout.VERTICAL);
		// A LayoutTransition on the container animates its children's visibility changes. The body
		// collapsing or expanding under a header tap therefore slides instead of jumping.
		mInternalLL.setLayoutTransition(new LayoutTransition());

		// contains top row and bottom row of header element
		mRideHeaderLL = new LinearLayout(context);
		// contains details and buttons for button ( has background )
		mRideBodyLL = new LinearLayout(context);

		LinearLayout.LayoutParams headerTopRowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout headerTopRowLL = new LinearLayout(context);
		headerTopRowLL.setLayoutParams(headerTopRowParams);
		headerTopRowLL.setOrientation(LinearLayout.HORIZONTAL);
		// A confirmation number shown with a slash, for example "1234/2", can be wide. In that
		// case the number and the time are stacked vertically, and the time is aligned left
		// further down instead of right.
		if (ride.getmConfirmationNumberToShow().contains("/"))
			headerTopRowLL.setOrientation(LinearLayout.VERTICAL);

		// header section
		LinearLayout.LayoutParams mRideHeaderLLParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mRideHeaderLL.setLayoutParams(mRideHeaderLLParams);
		mRideHeaderLL.setOrientation(LinearLayout.VERTICAL);
		mRideHeaderLL.setPadding(
				this.getResources().getDimensionPixelSize(R.dimen.dim_10), this
						.getResources().getDimensionPixelSize(R.dimen.dim_10),
				this.getResources().getDimensionPixelSize(R.dimen.dim_10), this
						.getResources().getDimensionPixelSize(R.dimen.dim_10));
		// Tapping the header toggles the body. Only cancelled rides record their expanded state,
		// in Global.cancelledJobsUncollapsedViews keyed by confirmation number. Collapsing removes
		// that entry, so code elsewhere can reopen the same cancelled cards after the list is
		// rebuilt.
		mRideHeaderLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRideBodyLL.getVisibility() == View.VISIBLE) {
					mRideBodyLL.setVisibility(View.GONE);
					// The shared list can be replaced or cleared by other code between the null
					// test and the contains/remove calls. A NullPointerException from that is only
					// printed, and the collapse itself has already happened.
					try {
						if (Global.cancelledJobsUncollapsedViews != null
								&& Global.cancelledJobsUncollapsedViews
										.contains(ride.getConfirmationNumber())) {
							Global.cancelledJobsUncollapsedViews.remove(ride
									.getConfirmationNumber());
						}
					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}
				} else {
					// The list is created on first use. Every expand of a cancelled ride appends
					// its confirmation number, while collapsing above removes one occurrence.
					if (ride.getStatus() == Ride.RideStatus.CANCELLED) {
						mRideBodyLL.setVisibility(View.VISIBLE);
						if (Global.cancelledJobsUncollapsedViews == null)
							Global.cancelledJobsUncollapsedViews = new LinkedList<String>();
						Global.cancelledJobsUncollapsedViews.add(ride
								.getConfirmationNumber());
					} else {
						mRideBodyLL.setVisibility(View.VISIBLE);
					}
				}
			}
		});

		// hide the body if this car assign is not the next one
		if (Utils.notNullNotEmpty(Global.nextCarAssignConfnum)
				&& ride.getStatus() == Ride.RideStatus.CAR_ASSIGN
				&& !ride.getConfirmationNumber().matches(
						Global.nextCarAssignConfnum)) {
			// The body is set visible again further down while it is being styled. What actually
			// leaves a non-next CAR_ASSIGN card collapsed is the same test repeated in
			// updateFields, which runs at the end of this constructor. String.matches treats the
			// stored confirmation number as a pattern, which acts as equality for numbers without
			// regex metacharacters.
			mRideBodyLL.setVisibility(View.GONE);
		}

		mConfirmationNumberTV = new TextView(context);

		RelativeLayout mConfirmationNumberRL = new RelativeLayout(context);
		RelativeLayout.LayoutParams mConfirmationNumberLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mConfirmationNumberLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		mConfirmationNumberTV.setLayoutParams(mConfirmationNumberLayoutParams);
		mConfirmationNumberTV.setTag("bold");
		mConfirmationNumberTV.setTextColor(getResources()
				.getColor(R.color.white));
		mConfirmationNumberRL.addView(mConfirmationNumberTV,
				mConfirmationNumberLayoutParams);

		mRideTimeTV = new TextView(context);
		RelativeLayout mRideTimeRL = new RelativeLayout(context);
		RelativeLayout.LayoutParams mRideTimeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// This mirrors the orientation choice above. In a horizontal row the time sits at the
		// right; in the stacked layout it lines up under the number at the left.
		if (!ride.getmConfirmationNumberToShow().contains("/"))
			mRideTimeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		else
			mRideTimeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		mRideTimeTV.setLayoutParams(mRideTimeLayoutParams);
		mRideTimeTV.setTag("bold");
		mRideTimeTV.setTextColor(getResources().getColor(R.color.white));
		mRideTimeRL.addView(mRideTimeTV, mRideTimeLayoutParams);

		headerIconsRowLL = new LinearLayout(context);
		LinearLayout.LayoutParams headerIconsRowLLParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		headerIconsRowLL.setLayoutParams(headerIconsRowLLParams);
		headerIconsRowLL.setOrientation(LinearLayout.HORIZONTAL);
		// This top padding of 5 is in raw pixels, unlike the dimension resources used for most
		// other spacing, so it looks smaller on dense screens.
		headerIconsRowLL.setPadding(0, 5, 0, 0);

		// One params object with weight 1 is shared by the comment, airport and stop icons, so
		// they split the row's spare width equally. Changing it changes all three.
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.weight = 1f;
		mCommentIconIV = new ImageView(context);
		mCommentIconIV.setLayoutParams(iconLayoutParams);
		mCommentIconIV.setImageDrawable(getResources().getDrawable(
				R.drawable.ico_notes));
		// Every icon starts dimmed at 20% opacity. decypherIconVisibility raises an icon to full
		// opacity when the ride has that feature and hides the whole row when none applies.
		mCommentIconIV.setAlpha(0.2f);
		mCommentIconIV.setScaleX(0.65f);
		mCommentIconIV.setScaleY(0.65f);
		mMeetNGreetIconIV = new ImageView(context);
		// The meet-and-greet icon has its own wrap-content params with a 15-pixel top margin
		// instead of the shared weighted params, so it takes only its natural width.
		LinearLayout.LayoutParams iconLayoutParamsm = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mMeetNGreetIconIV.setLayoutParams(iconLayoutParamsm);
		mMeetNGreetIconIV.setImageDrawable(getResources().getDrawable(
				R.drawable.ico_meetandgreet));
		mMeetNGreetIconIV.setAlpha(0.2f);
		mMeetNGreetIconIV.setPadding(0, 10, 0, 0);
		iconLayoutParamsm.setMargins(0, 15, 0, 0);
		mAirportIconIV = new ImageView(context);
		mAirportIconIV.setLayoutParams(iconLayoutParams);
		mAirportIconIV.setImageDrawable(getResources().getDrawable(
				R.drawable.ico_airplane));
		mAirportIconIV.setAlpha(0.2f);
		mAirportIconIV.setScaleX(0.65f);
		mAirportIconIV.setScaleY(0.65f);
		mStopIconIV = new ImageView(context);
		mStopIconIV.setLayoutParams(iconLayoutParams);
		mStopIconIV.setImageDrawable(getResources().getDrawable(
				R.drawable.ico_stop_sign));
		mStopIconIV.setAlpha(0.2f);
		mStopIconIV.setScaleX(0.65f);
		mStopIconIV.setScaleY(0.65f);

		// The passenger icon is a RelativeLayout with the icon as its background, not an
		// ImageView, so that decypherIconVisibility can overlay a TextView with the passenger
		// count on it.
		mpassengersIconrl = new RelativeLayout(context);

		LinearLayout.LayoutParams newIconLayoutParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT);
		newIconLayoutParams.weight = 1f;

		// Calling setBackground with a drawable is why the constructor carries TargetApi(16).
		mpassengersIconrl
				.setBackground(getResources().getDrawable(
						R.drawable.ico_passengers));
		mpassengersIconrl.setLayoutParams(newIconLayoutParams);
		mpassengersIconrl.setScaleX(0.8f);
		mpassengersIconrl.setScaleY(0.8f);
		mpassengersIconrl.setAlpha(0.2f);

		// body section
		LinearLayout.LayoutParams mRideBodyLLParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mRideBodyLL.setLayoutParams(mRideBodyLLParams);
		mRideBodyLL.setOrientation(LinearLayout.VERTICAL);
		// The black body background matches the spacer views between the red extra buttons, so
		// those spacers read as gaps.
		mRideBodyLL.setBackgroundColor(getResources().getColor(R.color.black));
		mRideBodyLL.setVisibility(View.VISIBLE);
		mRideBodyLL.setPadding(
				this.getResources().getDimensionPixelSize(R.dimen.dim_10), this
						.getResources().getDimensionPixelSize(R.dimen.dim_10),
				this.getResources().getDimensionPixelSize(R.dimen.dim_10), this
						.getResources().getDimensionPixelSize(R.dimen.dim_10));

		// PICKUP:
		RelativeLayout pickupStatusRL = new RelativeLayout(context);
		pickupStatusRL.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));

		TextView pickupTV = new TextView(context);
		pickupTV.setText("Pickup");
		pickupTV.setTag("bold");
		pickupTV.setTextColor(getResources().getColor(R.color.white));

		RelativeLayout pickupRL = new RelativeLayout(context);
		RelativeLayout.LayoutParams pickupLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		pickupLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pickupTV.setLayoutParams(pickupLayoutParams);
		pickupRL.addView(pickupTV, pickupLayoutParams);

		// The pickup address is filled in by updateFields on every refresh.
		mRidePickupLocationTV = new TextView(context);
		mRidePickupLocationTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		mRidePickupLocationTV.setTextColor(getResources()
				.getColor(R.color.white));

		// Shows ride.getStatusName(), set in updateFields. The right-align rule applies inside its
		// own wrap-content RelativeLayout.
		mRideStatusTV = new TextView(context);
		mRideStatusTV.setTag("bold");
		mRideStatusTV.setTextColor(getResources().getColor(R.color.white));
		RelativeLayout mRideStatusRL = new RelativeLayout(context);
		RelativeLayout.LayoutParams mRideStatusLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mRideStatusLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mRideStatusTV.setLayoutParams(mRideStatusLayoutParams);
		mRideStatusRL.addView(mRideStatusTV, mRideStatusLayoutParams);

		// DROPOFF:
		mRideDropoffTextTV = new TextView(context);
		mRideDropoffTextTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		mRideDropoffTextTV.setText("Destination");
		mRideDropoffTextTV.setTag("bold");
		mRideDropoffTextTV.setTextColor(getResources().getColor(R.color.white));
		mRideDropoffTextTV.setPadding(0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10), 0, 0);

		mRideDropoffLocationTV = new TextView(context);
		mRideDropoffLocationTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		mRideDropoffLocationTV.setPadding(0, 0, 0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_5));
		mRideDropoffLocationTV.setTextColor(getResources()
				.getColor(R.color.white));

		// NOTES:
		mRideDriverCommentTV = new TextView(context);
		mRideDriverCommentTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		mRideDriverCommentTV.setText("Driver Comment: ");
		mRideDriverCommentTV.setTag("bold");
		mRideDriverCommentTV.setTextColor(getResources().getColor(R.color.white));
		mRideDriverCommentTV.setPadding(0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_5), 0, 0);
		mRideDriverCommentTextTV = new TextView(context);
		mRideDriverCommentTextTV.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		// Placeholder text only: updateFields either replaces it with the ride's comments or hides
		// the view.
		mRideDriverCommentTextTV.setText("Comment");
		mRideDriverCommentTextTV.setTextColor(getResources().getColor(
				R.color.white));
		mRideDriverCommentTextTV.setPadding(0, 0, 0, 0);

		// ADDRESSES AND DETAILS ARROW:
		LinearLayout.LayoutParams addressesAndDetailsImageParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams addressesParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams detailsImageParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// With weightSum 1 on the row, the address column takes 80% of the width and the details
		// arrow 20%.
		addressesParams.weight = 0.8f;
		detailsImageParams.weight = 0.2f;
		detailsImageParams.gravity = Gravity.CENTER_VERTICAL;

		LinearLayout addressesAndDetailsImageLL = new LinearLayout(context);
		addressesAndDetailsImageLL.setLayoutParams(addressesAndDetailsImageParams);
		addressesAndDetailsImageLL.setOrientation(LinearLayout.HORIZONTAL);
		addressesAndDetailsImageLL.setWeightSum(1);

		LinearLayout addressesLL = new LinearLayout(context);
		addressesLL.setLayoutParams(addressesParams);
		addressesLL.setOrientation(LinearLayout.VERTICAL);
		addressesLL.addView(mRidePickupLocationTV);
		addressesLL.addView(mRideDropoffTextTV);
		addressesLL.addView(mRideDropoffLocationTV);
		addressesLL.addView(mRideDriverCommentTV);
		addressesLL.addView(mRideDriverCommentTextTV);
		addressesAndDetailsImageLL.addView(addressesLL);

		LinearLayout detailsImageLL = new LinearLayout(context);
		detailsImageLL.setOrientation(LinearLayout.VERTICAL);
		detailsImageLL.setLayoutParams(detailsImageParams);
		// The right-pointing arrow opens RideDetailActivity. Its listener is attached in
		// setupDetailsButton, not here.
		mRideDetailsIV = new ImageView(context);
		LinearLayout.LayoutParams detailsImageViewParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		detailsImageViewParams.gravity = Gravity.CENTER_VERTICAL;
		mRideDetailsIV.setLayoutParams(detailsImageViewParams);
		mRideDetailsIV.setImageDrawable(getResources().getDrawable(
				R.drawable.ico_right));
		detailsImageLL.addView(mRideDetailsIV);

		addressesAndDetailsImageLL.addView(detailsImageLL);

		// BUTTONS:
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		// This params object is shared by all six RippleView buttons, so a margin change here
		// shifts every one of them.
		buttonParams.setMargins(0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10), 0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10));

		// Shared by the six wrapper LinearLayouts. The show* methods toggle the wrappers, while
		// some setup methods toggle the inner buttons.
		RelativeLayout.LayoutParams buttonOutsideParams = new RelativeLayout.LayoutParams(
				new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
		buttonOutsideParams.setMargins(0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10), 0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10));

		// Each action button sits in its own LinearLayout wrapper with dim_5 vertical padding.
		// Hiding the wrapper removes both the button and that padding from the layout.
		mCallLL = new LinearLayout(context);
		mCallLL.setLayoutParams(buttonOutsideParams);
		mCallLL.setPadding(0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5), 0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5));
		// Each button is one line of white text on orange, with hover off and a red ripple at full
		// strength. The other five buttons below repeat the same setup.
		mCallBut = new RippleView(context);
		mCallBut.setLayoutParams(buttonParams);
		mCallBut.setLines(1);
		mCallBut.setBackgroundColor(getResources().getColor(R.color.orange));
		mCallBut.setText("Call");
		mCallBut.setTextColor(getResources().getColor(R.color.white));
		mCallBut.setHover(false);
		mCallBut.setRippleColor(getResources().getColor(R.color.red), 1.0f);
		mCallLL.addView(mCallBut);

		mDirectionsLL = new LinearLayout(context);
		mDirectionsLL.setLayoutParams(buttonOutsideParams);
		mDirectionsLL.setPadding(0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5), 0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5));
		mDirectionsBut = new RippleView(context);
		mDirectionsBut.setLayoutParams(buttonParams);
		mDirectionsBut.setLines(1);
		mDirectionsBut.setBackgroundColor(getResources()
				.getColor(R.color.orange));
		mDirectionsBut.setText("Directions");
		mDirectionsBut.setTextColor(getResources().getColor(R.color.white));
		mDirectionsBut.setHover(false);
		mDirectionsBut.setRippleColor(getResources().getColor(R.color.red),
				1.0f);
		mDirectionsLL.addView(mDirectionsBut);

		mNewStopLL = new LinearLayout(context);
		mNewStopLL.setLayoutParams(buttonOutsideParams);
		mNewStopLL.setPadding(0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5), 0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5));
		mNewStopBut = new RippleView(context);
		mNewStopBut.setLayoutParams(buttonParams);
		mNewStopBut.setLines(1);
		mNewStopBut.setBackgroundColor(getResources().getColor(R.color.orange));
		mNewStopBut.setText("New Stop");
		mNewStopBut.setTextColor(getResources().getColor(R.color.white));
		mNewStopBut.setHover(false);
		mNewStopBut.setRippleColor(getResources().getColor(R.color.red), 1.0f);
		mNewStopLL.addView(mNewStopBut);

		mPassengerReturnedLL = new LinearLayout(context);
		mPassengerReturnedLL.setLayoutParams(buttonOutsideParams);
		mPassengerReturnedLL.setPadding(0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_5), 0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_5));
		mPassengerReturnedBut = new RippleView(context);
		mPassengerReturnedBut.setLayoutParams(buttonParams);
		mPassengerReturnedBut.setLines(1);
		mPassengerReturnedBut.setBackgroundColor(getResources().getColor(
				R.color.orange));
		mPassengerReturnedBut.setText("Passenger Returned");
		mPassengerReturnedBut.setTextColor(getResources().getColor(R.color.white));
		mPassengerReturnedBut.setHover(false);
		mPassengerReturnedBut.setRippleColor(getResources().getColor(R.color.red),
				1.0f);
		mPassengerReturnedLL.addView(mPassengerReturnedBut);

		mMadeStopLL = new LinearLayout(context);
		mMadeStopLL.setLayoutParams(buttonOutsideParams);
		mMadeStopLL.setPadding(0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5), 0, this.getResources().getDimensionPixelSize(
				R.dimen.dim_5));
		mMadeStopBut = new RippleView(context);
		mMadeStopBut.setLayoutParams(buttonParams);
		mMadeStopBut.setLines(1);
		mMadeStopBut.setBackgroundColor(getResources()
				.getColor(R.color.orange));
		mMadeStopBut.setText("Made Stop");
		mMadeStopBut.setTextColor(getResources().getColor(R.color.white));
		mMadeStopBut.setHover(false);
		mMadeStopBut.setRippleColor(getResources().getColor(R.color.red), 1.0f);
		mMadeStopLL.addView(mMadeStopBut);

		mAdvanceStatusLL = new LinearLayout(context);
		mAdvanceStatusLL.setLayoutParams(buttonOutsideParams);
		mAdvanceStatusLL.setPadding(0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_5), 0, this.getResources()
				.getDimensionPixelSize(R.dimen.dim_5));
		mAdvanceStatusBut = new RippleView(context);
		mAdvanceStatusBut.setLayoutParams(buttonParams);
		mAdvanceStatusBut.setLines(1);
		mAdvanceStatusBut.setBackgroundColor(getResources().getColor(
				R.color.orange));
		mAdvanceStatusBut.setText("Next Status");
		mAdvanceStatusBut.setTextColor(getResources().getColor(R.color.white));
		mAdvanceStatusBut.setHover(false);
		mAdvanceStatusBut.setRippleColor(getResources().getColor(R.color.red),
				1.0f);
		// id derived from the confirmation number so the button can be found again
		mAdvanceStatusBut.setId(Integer.parseInt(ride.getConfirmationNumber()
				.hashCode()
				/ 50000 + "238"));
		// The id set just above comes from the confirmation number's hash. The hash is divided by
		// 50000 with integer division and the digits 238 are appended as text before parsing. For
		// a hash of 123456789 this gives 2469 and then 2469238; a negative hash of -123456789
		// gives -2469238. The quotient never exceeds 42949 in size, so the result always fits in
		// an int.
		mAdvanceStatusLL.addView(mAdvanceStatusBut);

		// One params object is shared by both extra rows and one by all five red buttons, so a
		// size change applies to every member.
		LinearLayout.LayoutParams extraButtonRowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams extraButtonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		// first display row
		mExtraRideButtonsTopRowLL = new LinearLayout(context);
		// Gravity END pushes the red buttons to the right edge. The order is Acknowledge, spacer,
		// Drop, spacer, Cancel; figureOutBottomButtonRowsVisibility decides which spacers appear.
		mExtraRideButtonsTopRowLL.setLayoutParams(extraButtonRowParams);
		mExtraRideButtonsTopRowLL.setPadding(0, 10, 0, 0);
		mExtraRideButtonsTopRowLL.setOrientation(LinearLayout.HORIZONTAL);
		mExtraRideButtonsTopRowLL.setGravity(Gravity.END);

		// Spacers are black TextViews dim_5 wide. Against the black body they show as gaps between
		// two visible red buttons.
		ackDropSpacer = new TextView(context);
		ackDropSpacer.setBackgroundColor(getResources().getColor(R.color.black));
		ackDropSpacer.setWidth(this.getResources().getDimensionPixelSize(
				R.dimen.dim_5));
		// Acknowledge is a plain TextView styled as a red button with dim_10 padding on all sides.
		// Drop, Cancel, Drop Stop and No Show below are built the same way.
		mAckJobBut = new TextView(context);
		mAckJobBut.setLayoutParams(extraButtonParams);
		mAckJobBut.setBackgroundColor(getResources()
				.getColor(R.color.red));
		mAckJobBut
				.setPadding(this.getResources().getDimensionPixelSize(
						R.dimen.dim_10), this.getResources()
						.getDimensionPixelSize(R.dimen.dim_10),
						this.getResources().getDimensionPixelSize(
								R.dimen.dim_10), this.getResources()
								.getDimensionPixelSize(R.dimen.dim_10));
		mAckJobBut.setText("Acknowledge Job");
		mAckJobBut.setTextColor(getResources().getColor(R.color.white));
		mAckJobBut.setTextSize(15);
		mAckJobBut.setTag("bold");
		mExtraRideButtonsTopRowLL.addView(mAckJobBut);
		mExtraRideButtonsTopRowLL.addView(ackDropSpacer);

		dropCancelSpacer = new TextView(context);
		dropCancelSpacer.setBackgroundColor(getResources().getColor(
				R.color.black));
		dropCancelSpacer.setWidth(this.getResources().getDimensionPixelSize(
				R.dimen.dim_5));
		mDropJobBut = new TextView(context);
		mDropJobBut.setLayoutParams(extraButtonParams);
		mDropJobBut.setBackgroundColor(getResources()
				.getColor(R.color.red));
		mDropJobBut
				.setPadding(this.getResources().getDimensionPixelSize(
						R.dimen.dim_10), this.getResources()
						.getDimensionPixelSize(R.dimen.dim_10),
						this.getResources().getDimensionPixelSize(
								R.dimen.dim_10), this.getResources()
								.getDimensionPixelSize(R.dimen.dim_10));
		mDropJobBut.setText("Drop Job");
		mDropJobBut.setTextColor(getResources().getColor(R.color.white));
		mDropJobBut.setTextSize(15);
		mDropJobBut.setTag("bold");
		mExtraRideButtonsTopRowLL.addView(mDropJobBut);
		mExtraRideButtonsTopRowLL.addView(dropCancelSpacer);

		mCancelJobBut = new TextView(context);
		mCancelJobBut.setLayoutParams(extraButtonParams);
		mCancelJobBut.setBackgroundColor(getResources().getColor(
				R.color.red));
		mCancelJobBut.setPadding(this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10), this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10), this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10), this.getResources()
				.getDimensionPixelSize(R.dimen.dim_10));
		mCancelJobBut.setText("Cancel Job");
		mCancelJobBut.setTextColor(getResources().getColor(R.color.white));
		mCancelJobBut.setTextSize(15);
		mCancelJobBut.setTag("bold");
		mExtraRideButtonsTopRowLL.addView(mCancelJobBut);

		// second display row
		mExtraRideButtonsBottomRowLL = new LinearLayout(context);
		// The second row holds Drop Stop, an 8-dim spacer and No Show, right-aligned like the
		// first.
		mExtraRideButtonsBottomRowLL.setLayoutParams(extraButtonRowParams);
		mExtraRideButtonsBottomRowLL.setPadding(0, 10, 0, 0);
		mExtraRideButtonsBottomRowLL.setOrientation(LinearLayout.HORIZONTAL);
		mExtraRideButtonsBottomRowLL.setGravity(Gravity.END);

		dropStopNoShowSpacer = new TextView(context);
		dropStopNoShowSpacer.setBackgroundColor(getResources().getColor(
				R.color.black));
		dropStopNoShowSpacer.setWidth(this.getResources()
				.getDimensionPixelSize(R.dimen.dim_8));
		mDropStopBut = new TextView(context);
		mDropStopBut.setLayoutParams(extraButtonParams);
		mDropStopBut.setBackgroundColor(getResources()
				.getColor(R.color.red));
		mDropStopBut
				.setPadding(this.getResources().getDimensionPixelSize(
						R.dimen.dim_10), this.getResources()
						.getDimensionPixelSize(R.dimen.dim_10),
						this.getResources().getDimensionPixelSize(
								R.dimen.dim_10), this.getResources()
								.getDimensionPixelSize(R.dimen.dim_10));
		mDropStopBut.setText("Drop Stop");
		mDropStopBut.setTextColor(getResources().getColor(R.color.white));
		mDropStopBut.setTextSize(15);
		mDropStopBut.setTag("bold");
		mExtraRideButtonsBottomRowLL.addView(mDropStopBut);
		mExtraRideButtonsBottomRowLL.addView(dropStopNoShowSpacer);

		mNoShowBut = new TextView(context);
		mNoShowBut.setLayoutParams(extraButtonParams);
		mNoShowBut.setBackgroundColor(getResources()
				.getColor(R.color.red));
		mNoShowBut.setPadding(this.getResources().getDimensionPixelSize(
				R.dimen.dim_10), this.getResources().getDimensionPixelSize(
				R.dimen.dim_10), this.getResources().getDimensionPixelSize(
				R.dimen.dim_10), this.getResources().getDimensionPixelSize(
				R.dimen.dim_10));
		mNoShowBut.setText("No Show");
		mNoShowBut.setTextColor(getResources().getColor(R.color.white));
		mNoShowBut.setTextSize(15);
		mNoShowBut.setTag("bold");
		mExtraRideButtonsBottomRowLL.addView(mNoShowBut);

		// header: top row and icon row
		headerTopRowLL.addView(mConfirmationNumberRL);
		// The header gets the number/time row first and the icon row second; the body then gets
		// the pickup/status row, the address column and the button stack, in that order.
		headerTopRowLL.addView(mRideTimeRL);
		mRideHeaderLL.addView(headerTopRowLL);

		headerIconsRowLL.addView(mCommentIconIV);
		headerIconsRowLL.addView(mMeetNGreetIconIV);
		headerIconsRowLL.addView(mAirportIconIV);
		headerIconsRowLL.addView(mStopIconIV);
		headerIconsRowLL.addView(mpassengersIconrl);
		mRideHeaderLL.addView(headerIconsRowLL);

		mInternalLL.addView(mRideHeaderLL);
		pickupStatusRL.addView(mRideStatusRL);
		pickupStatusRL.addView(pickupRL);
		mRideBodyLL.addView(pickupStatusRL);
		mRideBodyLL.addView(addressesAndDetailsImageLL);

		// All action buttons and both extra rows live in this one container. The Otto enable and
		// disable subscribers show or hide it as a whole.
		mRideBodyButtonsLL = new LinearLayout(context);
		mRideBodyButtonsLL.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mRideBodyButtonsLL.setOrientation(LinearLayout.VERTICAL);
		mRideBodyButtonsLL.addView(mCallLL);
		mRideBodyButtonsLL.addView(mDirectionsLL);
		mRideBodyButtonsLL.addView(mNewStopLL);
		mRideBodyButtonsLL.addView(mPassengerReturnedLL);
		mRideBodyButtonsLL.addView(mMadeStopLL);
		mRideBodyButtonsLL.addView(mAdvanceStatusLL);
		mRideBodyButtonsLL.addView(mExtraRideButtonsTopRowLL);
		mRideBodyButtonsLL.addView(mExtraRideButtonsBottomRowLL);
		mRideBodyLL.addView(mRideBodyButtonsLL);

		mInternalLL.addView(mRideBodyLL);

		// The font pass runs once after the tree is complete. The passenger count label is created
		// later in decypherIconVisibility and does not exist during this pass.
		Utils.setFontAllView(mInternalLL);
		RideView.this.addView(mInternalLL);

		// Fills all texts, colours, icons and buttons from the ride. The return value is ignored
		// here.
		updateFields(context, ride);
	}

	/**
	 * Convenience overload that reads the ride's current status.
	 */
	private static Ride.RideStatus findNextStatus(Ride ride) {
		return findNextStatus(ride.getStatus());
	}

	/**
	 * Maps the status forward along one fixed chain: CAR_ASSIGN to EN_ROUTE to ON_LOCATION to
	 * MADE_PICKUP to DROPPED_OFF to COMPLETED. Any other status, for example NEW, CLOSED or
	 * CANCELLED, yields null.
	 */
	private static Ride.RideStatus findNextStatus(Ride.RideStatus status) {
		Ride.RideStatus result = null;

		switch (status) {
		case CAR_ASSIGN:
			result = Ride.RideStatus.EN_ROUTE;
			break;
		case EN_ROUTE:
			result = Ride.RideStatus.ON_LOCATION;
			break;
		case ON_LOCATION:
			result = Ride.RideStatus.MADE_PICKUP;
			break;
		case MADE_PICKUP:
			result = Ride.RideStatus.DROPPED_OFF;
			break;
		case DROPPED_OFF:
			result = Ride.RideStatus.COMPLETED;
			break;
		default:
			result = null;
			break;
		}

		return result;
	}
	/**
	 * Otto calls these while this view is registered: from the constructor, and while it is on
	 * the screen. They show or hide the whole button area without touching individual buttons,
	 * so per-status choices survive a disable and enable cycle.
	 */
	@Subscribe
	public void enableButtonsRequestReceived(EnableButtonsRequest receivedData){
		mRideBodyButtonsLL.setVisibility(View.VISIBLE);
	}

	@Subscribe
	public void disableButtonsRequestReceived(DisableButtonsRequest receivedData){
		mRideBodyButtonsLL.setVisibility(View.GONE);
	}

	/**
	 * A card taken off the screen (a re-sort, a ride gone from the list, a closed screen) leaves
	 * the bus, so the bus keeps no replaced card alive; a card put back joins it again.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mainThreadEventBus != null)
			mainThreadEventBus.register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mainThreadEventBus != null)
			mainThreadEventBus.unregister(this);
	}

	public Context getCreatedContext() {
		return createdContext;
	}

	private enum ViewState {
		HEADER_ONLY, HEADER_DETAILS, HEADER_DETAILS_BUTTONS, SOME_BUTTONS;
	}

	/**
	 * Repaints the card from a ride and returns false only when the ride is null or the widgets
	 * were never built. A null context falls back to the application context, then
	 * Global.appContext, Global.homeContext and Global.visibleContext, in that order.
	 */
	public boolean updateFields(Context context, final Ride ride) {
		if (context == null)
			context = TransitDriverApplication.getContext();
		if (context == null)
			context = Global.appContext;
		if (context == null)
			context = Global.homeContext;
		if (context == null)
			context = Global.visibleContext;

		if (mConfirmationNumberTV != null && ride != null) {
			// confirmationNum and ride time
			mConfirmationNumberTV.setText("Conf #  "
					+ ride.getmConfirmationNumberToShow());
			// The format uses the default locale: abbreviated month, two-digit day, 12-hour hour
			// without a leading zero, minutes and an AM/PM marker.
			SimpleDateFormat displayFormat = new SimpleDateFormat(
					"MMM dd h:mm a");
			mRideTimeTV.setText(displayFormat.format(ride.getPickupTime()));
			
			mRideStatusTV.setText(ride.getStatusName());
			// Header colour by status: orange for CAR_ASSIGN and NEW, green while the ride is
			// active, red for either cancellation, yellow for NO_SHOW, blue for finished states,
			// light grey otherwise. Comparisons use String.matches on status IDs, which is
			// whole-string equality for IDs without regex characters.
			if (ride.getStatus().getStatusID()
					.matches(Ride.RideStatus.CAR_ASSIGN.getStatusID())
					|| ride.getStatus().getStatusID()
							.matches(Ride.RideStatus.NEW.getStatusID())) {
				mRideHeaderLL.setBackgroundColor(getResources().getColor(
						R.color.orange));
			} else if (ride.getStatus().getStatusID()
					.matches(Ride.RideStatus.EN_ROUTE.getStatusID())
					|| ride.getStatus().getStatusID()
							.matches(Ride.RideStatus.ON_LOCATION.getStatusID())
					|| ride.getStatus().getStatusID()
							.matches(Ride.RideStatus.MADE_PICKUP.getStatusID())) {
				mRideHeaderLL.setBackgroundColor(getResources().getColor(
						R.color.green));
			} else if (ride.getStatus().getStatusID()
					.matches(Ride.RideStatus.CANCELLED.getStatusID())
					|| ride.getStatus().getStatusID()
							.matches(Ride.RideStatus.LATE_CANCEL.getStatusID())) {
				mRideHeaderLL.setBackgroundColor(getResources().getColor(
						R.color.red));
			} else if (ride.getStatus().getStatusID()
					.matches(Ride.RideStatus.NO_SHOW.getStatusID())) {
				mRideHeaderLL.setBackgroundColor(getResources().getColor(
						R.color.gt_allstate_yellow));
			} else if (ride.getStatus().getStatusID()
					.matches(Ride.RideStatus.COMPLETED.getStatusID())
					|| ride.getStatus().getStatusID()
							.matches(Ride.RideStatus.CLOSED.getStatusID())
					|| ride.getStatus().getStatusID()
							.matches(Ride.RideStatus.DROPPED_OFF.getStatusID())) {
				mRideHeaderLL.setBackgroundColor(getResources().getColor(
						R.color.blue));
			} else {
				mRideHeaderLL.setBackgroundColor(getResources().getColor(
						R.color.btn_grey_light));
			}
			// setupButtonListeners, called further down, applies its own per-status preset
			// afterwards. The final button set therefore follows that switch, and the later
			// NO_SHOW step.
			if(!ride.isInProgress())
				showNoButtons();
			// ride details
			if (Utils.notNullNotEmpty(Global.nextCarAssignConfnum)
					&& ride.getStatus() == Ride.RideStatus.CAR_ASSIGN
					&& !ride.getConfirmationNumber()
							.matches(Global.nextCarAssignConfnum))
				mRideBodyLL.setVisibility(View.GONE);

			// The drop-off text set below is only a first value. fixDestinationLabel, run inside
			// setupButtonListeners, overwrites both the label and the address based on stop count
			// and stop progress.
			mRidePickupLocationTV.setText(ride.getPickupAddress());
			if (Utils.notNullNotEmpty(ride.getDropOffAddress()))
				mRideDropoffLocationTV.setText(ride.getDropOffAddress());
			else
				mRideDropoffLocationTV.setText("TBD");

			// Both comment views are switched together. With comments present they show one
			// ellipsized line each; with null or empty comments both are GONE so the address
			// column shrinks.
			if (Utils.notNullNotEmpty(ride.getComments())) {
				mRideDriverCommentTV.setVisibility(View.VISIBLE);
				mRideDriverCommentTV.setText("Driver Comments: ");
				mRideDriverCommentTV.setLines(1);
				mRideDriverCommentTV.setTag("bold");
				mRideDriverCommentTV.setEllipsize(TextUtils.TruncateAt.END);
				mRideDriverCommentTextTV.setVisibility(View.VISIBLE);
				mRideDriverCommentTextTV.setText(ride.getComments());
				mRideDriverCommentTextTV.setLines(1);
				mRideDriverCommentTextTV
						.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				mRideDriverCommentTV.setVisibility(View.GONE);
				mRideDriverCommentTextTV.setVisibility(View.GONE);
			}

			// rideview buttons
			decypherIconVisibility(context,ride);
			// Must run after the icon pass and the texts above, since fixDestinationLabel inside
			// it overwrites the drop-off text set here.
			setupButtonListeners(context, ride);
			
			// Runs after setupButtonListeners so that a no-show ride ends with no buttons, even
			// though NO_SHOW falls into that switch's default and first shows all of them.
			if(ride.getStatus() == Ride.RideStatus.NO_SHOW)
				showNoButtons();
			
		} else {
			// Reached for the single-argument constructor's view, which has no widgets, or for a
			// null ride.
			return false;
		}

		return true;
	}

	/**
	 * Visibility is decided in three passes: a per-status preset, then each setup method
	 * overriding its own button, then the row recomputation. Several setup methods read
	 * visibilities left by earlier ones, so the call order below must be kept.
	 */
	public void setupButtonListeners(final Context context, final Ride ride) {
		Console.d(TAG, "setupButtonListeners");

		// Statuses not listed, for example NO_SHOW or UNKNOWN, reach default and show every preset
		// button; updateFields hides them again for NO_SHOW.
		switch (ride.getStatus()) {
		case NEW:
			showNoButtons();
			break;
		case CAR_ASSIGN:
			showButtonsForCarAssign(ride);
			break;
		case EN_ROUTE:
			showButtonsForEnRoute();
			break;
		case ON_LOCATION:
			showButtonsForOnLocation(ride);
			break;
		case MADE_PICKUP:
			showButtonsForMadePickup();
			break;
		case DROPPED_OFF:
			showNoButtons();
			break;
		case COMPLETED:
			showNoButtons();
			break;
		case CLOSED:
			showNoButtons();
			break;
		case CANCELLED:
			showNoButtons();
			break;
		case LATE_CANCEL:
			showNoButtons();
			break;
		default:
			showAllButtons();
			break;
		}
		// set up each button's listener and its own visibility rules
		setupDetailsButton(context, ride);
		setupCallButton(context, ride);
		setupDirectionsButton(context, ride);
		setupArrivedAtStopButton(context, ride);
		// Must run before setupNewStopButton and setupDropStopButton, because both read
		// mPassengerReturnedLL's visibility to decide their own.
		setupPassengerReturnedButton(context, ride);
		setupNewStopButton(context, ride);
		// Runs after setupArrivedAtStopButton because it ends by hiding the advance button
		// whenever the made-stop wrapper is visible.
		setupAdvanceStatusButton(context, ride);
		setupNoShowButton(context, ride);
		setupAcknowledgeReservationButton(context, ride);
		setupDropJobButton(context, ride);
		setupDropStopButton(context, ride);
		setupCancelJobButton(context, ride);

		// Reads the final visibility of the five red buttons, so it has to follow every setup
		// method that changes them.
		figureOutBottomButtonRowsVisibility();

		// Overwrites the destination label and address set earlier in updateFields.
		fixDestinationLabel(ride);

		// The console override turns on every button in the preset set as the very last step,
		// after the rows were recomputed.
		if (Global.consoleOverride) {
			showAllButtons();
		}

	}

	/**
	 * Uses the same context fallback chain as updateFields, so the detail screen can still be
	 * started if the caller passed null. A null ride disables the arrow instead of attaching a
	 * listener.
	 */
	private void setupDetailsButton(Context contextIn, final Ride ride) {
		try {
			if (contextIn == null)
				contextIn = TransitDriverApplication.getContext();
			if (contextIn == null)
				contextIn = Global.appContext;
			if (contextIn == null)
				contextIn = Global.homeContext;
			final Context context = contextIn == null ? Global.visibleContext
					: contextIn;

			Console.d(TAG, "onClick mRideDetailsIV");
			if (ride == null) {
				mRideDetailsIV.setEnabled(false);
			} else {
				mRideDetailsIV.setEnabled(true);
				mRideDetailsIV.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The ride itself is passed as the "EXTRA_RIDE" extra.
						// FLAG_ACTIVITY_NEW_TASK is needed because the context may be the
						// application context rather than an Activity.
						Intent intent = new Intent(context,
								RideDetailActivity.class);
						intent.putExtra("EXTRA_RIDE", ride);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
			}
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupDetailsButton NPE");
			npe.printStackTrace();
		}
	}

	/**
	 * The button is shown only when the ride has a non-empty phone number. Its label becomes
	 * "Call" followed by first and last name. Without a number the inner button is hidden and
	 * greyed, while its wrapper keeps the preset's visibility.
	 */
	private void setupCallButton(final Context context, final Ride ride) {
		try {
			Console.d(TAG, "onClick mCallBut");
			String phoneNumber = ride.getPhoneNumber();
			if (phoneNumber != null && phoneNumber.length() > 0) {
				mCallBut.setVisibility(View.VISIBLE);
				mCallBut.setText("Call " + ride.getFirstName() + " "
						+ ride.getLastName());
				mCallBut.setBackgroundColor(getResources().getColor(
						R.color.orange));
				mCallBut.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// ACTION_DIAL opens the dialer with the number filled in but does not
						// place the call. A failure to start it, for example with no dialer
						// installed, is only logged.
						String uri = "tel:" + ride.getPhoneNumber();

						try {
							// call
							Intent myIntent = new Intent(Intent.ACTION_DIAL);
							myIntent.setData(Uri.parse(uri));
							myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(myIntent);
						} catch (Exception ex) {

							Console.e(TAG,
									"sIntent.ACTION_DIAL is not available");
						}

					}
				});
			} else {
				mCallBut.setVisibility(View.GONE);
				mCallBut.setBackgroundColor(getResources().getColor(
						R.color.gray_79));
			}
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupCallButton NPE");
			npe.printStackTrace();
		}
	}

	/**
	 * The destination depends on the status at click time, not at setup time, because the listener
	 * reads ride.getStatus() when tapped. Nothing happens while the location provider is off.
	 */
	private void setupDirectionsButton(final Context context, final Ride ride) {
		try {
			mDirectionsBut.setEnabled(true);
			mDirectionsBut.setOnClickListener(new View.OnClickListener() {

				// Builds a google.navigation URI, the scheme handled by Google Maps for
				// turn-by-turn navigation, with the raw address as the query.
				private void openNavigation(String address) {
					// display navigation
					String navigationUri = String.format(
							"google.navigation:q=%s", address);

					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(navigationUri));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

				@Override
				public void onClick(View v) {
					Console.d(TAG, "onClick mDirectionsBut");
					if (ConnectivityChecker.isLocationProviderEnabled(context)) {
						Ride.RideStatus currentStatus = ride.getStatus();
						if (currentStatus != null) {
							switch (currentStatus) {
							// For an assigned but not started ride the driver is asked first.
							// Choosing yes moves the ride to EN_ROUTE, and navigation to the
							// pickup opens from the Runnable handed to updateStatus, not directly
							// from this click.
							case CAR_ASSIGN:
								// ask user if they're going enroute here
								View directionsPromptView = View.inflate(context,
										R.layout.directions_prompt, null);
								// The dialog is built on Global.visibleContext rather than the
								// listener's context, since a dialog needs an Activity window to
								// attach to.
								final Dialog dialog = new Dialog(
										Global.visibleContext);
								dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

								dialog.setContentView(directionsPromptView);

								Button buttonYes = (Button) dialog
										.findViewById(R.id.buttonYes);
								buttonYes
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												Console.wtf(TAG, "pd12 "
														+ context.getClass()
																.getSimpleName());
												ProgressService
														.showProgress(context,
																"Updating Status...");
												try {
													DriverSocketClient
															.updateStatus(
																	ride.getConfirmationNumber(),
																	Ride.RideStatus.EN_ROUTE,
																	new Runnable() {
																		@Override
																		public void run() {
																			// display
																			// navigation
																			String address = ride
																					.getPickupAddress();
																			openNavigation(address);
																		}
																	});
												} catch (Exception e) {
													ProgressService
															.dismissProgress();
												}
												dialog.dismiss();
											}
										});

								Button buttonNo = (Button) dialog
										.findViewById(R.id.buttonNo);
								buttonNo.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});

								// Stretches the dialog to the full screen width; the default
								// dialog width would wrap the prompt layout.
								WindowManager.LayoutParams lp = dialog
										.getWindow().getAttributes();
								lp.width = WindowManager.LayoutParams.MATCH_PARENT;
								dialog.getWindow().setAttributes(lp);
								Utils.setFontAllView((LinearLayout) directionsPromptView);
								dialog.show();
								break;
							// EN_ROUTE navigates to the pickup. ON_LOCATION and MADE_PICKUP
							// navigate to the drop-off address, which may be null or "TBD" when no
							// destination has been set.
							case EN_ROUTE:
								// display navigation to pickup
								openNavigation(ride.getPickupAddress());
								break;
							case ON_LOCATION:
								// display navigation to dropoff
								openNavigation(ride.getDropOffAddress());
								break;
							case MADE_PICKUP:
								// display navigation to dropoff
								openNavigation(ride.getDropOffAddress());
								break;
							default:
								break;
							}
						} else {
							// Reached only when the ride has no status; the directions button is
							// then disabled until the next setup call re-enables it.
							mDirectionsBut.setEnabled(false);
						}
					}
				}
			});
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupDirectionsButton NPE");
			npe.printStackTrace();
		}
	}

	/**
	 * This context chain differs from the others: it prefers Global.visibleContext first, then the
	 * application context, Global.appContext and finally Global.homeContext. The passed-in context
	 * is not used.
	 */
	private void setupNoShowButton(final Context contextIn, final Ride ride) {
		try {
			Context visibleContext = Global.visibleContext;
			if (visibleContext == null)
				visibleContext = TransitDriverApplication.getContext();
			if (visibleContext == null)
				visibleContext = Global.appContext;
			final Context context = visibleContext == null ? Global.homeContext
					: visibleContext;

			mNoShowBut.setEnabled(true);
			mNoShowBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Console.d(TAG, "onClick mNoShowBut");
					if (ConnectivityChecker.isLocationProviderEnabled(context)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Global.visibleContext);
						builder.setCancelable(true);
						builder.setTitle("Report No Show");
						builder.setMessage("Are you sure you want to report a no show?");
						// The confirmation dialog is cancelable. "Yes" reports the no-show to the
						// server; "No" just closes it.
						builder.setInverseBackgroundForced(true);
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										Console.wtf(
												TAG,
												"pd13 "
														+ context.getClass()
																.getSimpleName());

										ProgressService.showProgress(context,
												"Reporting No Show...");
										// On success the spinner is dismissed and the list is
										// asked to reload, which brings the new NO_SHOW status in.
										// On failure the server's message is shown in a form
										// alert.
										TransportationJSONClientUsage
												.noShowOAuth(
														context,
														ride.getConfirmationNumber(),
														new TransportationJsonResponseHandler.TransportationCallback() {
															@Override
															public void onSuccess(
																	org.json.JSONObject response) {
																ProgressService
																		.dismissProgress();
																Console.wtf(
																		TAG,
																		"17 Calling for refresh");
																mainThreadEventBus.post(new TriggerJobListRefreshEvent());
															}

															@Override
															public void onFailure(
																	String errorResponse) {
																ProgressService
																		.dismissProgress();
																FormHelper.formAlert(
																		context,
																		errorResponse);
															}
														});
									}
								});

						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						// Any exception from show(), for example when the Activity's window is
						// gone, is swallowed and the tap has no effect.
						AlertDialog alert = builder.create();
						try {
							alert.show();
						} catch (Exception e) {
						}
					}
				}
			});
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupNoShowButton NPE");
			npe.printStackTrace();
		} catch (WindowManager.BadTokenException bte) {
			Console.e(TAG, "setupNoShowButton BTE");
			bte.printStackTrace();
		}
	}

	/**
	 * Acknowledge is visible only for a full, non-minified CAR_ASSIGN card that has no driver
	 * acknowledgement recorded yet. Any non-empty getmDriverAck value hides it.
	 */
	private void setupAcknowledgeReservationButton(final Context context,
			final Ride ride) {

		if (ride.getStatus().getStatusName()
				.matches(Ride.RideStatus.CAR_ASSIGN.getStatusName())
				&& !ride.ismMinifiedCarAssign()) {
			if (Utils.notNullNotEmpty(ride.getmDriverAck())) {
				mAckJobBut.setVisibility(View.GONE);
			} else {
				mAckJobBut.setVisibility(View.VISIBLE);
			}
		} else {
			mAckJobBut.setVisibility(View.GONE);
		}

		try {
			mAckJobBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Console.d(TAG, "onClick mAckJobBut");
					TransportationJSONClientUsage.sendResAckOAuth(context,
							ride.getConfirmationNumber(),
							new TransportationJsonResponseHandler.TransportationCallback() {
								// The spinner goes on Global.visibleContext when the request
								// starts and is removed in onFinish, so it closes on both success
								// and failure.
								@Override
								public void onStart() {
									super.onStart();
									ProgressService.showProgress(
											Global.visibleContext,
											"Please Wait...");
								}

								// All five success overloads hide the button, so whatever shape
								// the acknowledgement response takes, the driver cannot send it
								// twice from this card.
								@Override
								public void onSuccess(JSONObject data,
										String rawResponse) {
									super.onSuccess(data, rawResponse);
									mAckJobBut.setVisibility(View.GONE);
								}

								@Override
								public void onSuccess(JSONArray data) {
									super.onSuccess(data);
									mAckJobBut.setVisibility(View.GONE);

								}

								@Override
								public void onSuccess(JSONArray data,
										String rawResponse) {
									super.onSuccess(data, rawResponse);
									mAckJobBut.setVisibility(View.GONE);

								}

								@Override
								public void onSuccess(String response) {
									super.onSuccess(response);
									mAckJobBut.setVisibility(View.GONE);

								}

								@Override
								public void onSuccess(JSONObject data) {
									super.onSuccess(data);
									Console.wtf(TAG,
											"Acknowledged successfully 1 "+data.toString());
									mAckJobBut.setVisibility(View.GONE);

								}

								// On failure the button stays visible so the driver can retry;
								// only a long toast is shown.
								@Override
								public void onFailure(String response) {
									super.onFailure(response);
									Console.wtf(TAG, "Acknowledgement failure: "
											+ response);
									FormHelper.showLongToast(context,
											"Acknowledgement Failed");
								}

								@Override
								public void onFinish() {
									super.onFinish();
									ProgressService.dismissProgress();
								}
							});
				}
			});
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupAcknowledgeReservationButton NPE");
			npe.printStackTrace();
		}
	}

	private void setupCancelJobButton(final Context context, final Ride ride) {
		Console.wtf(TAG,
				"setupCancelJobButton enabled = "
						+ ride.getmCancelJobEnabled());
		// Cancel is offered only when the server enabled it for this ride and the ride is
		// EN_ROUTE, ON_LOCATION or MADE_PICKUP. It is the only red button the show* presets never
		// touch.
		if (ride.getmCancelJobEnabled()
				&& (ride.getStatus() == Ride.RideStatus.EN_ROUTE
						|| ride.getStatus() == Ride.RideStatus.ON_LOCATION || ride
						.getStatus() == Ride.RideStatus.MADE_PICKUP)) {
			mCancelJobBut.setVisibility(View.VISIBLE);
			Console.wtf(TAG, "setupCancelJobButton VISIBLE");
		} else {
			mCancelJobBut.setVisibility(View.GONE);
			Console.wtf(TAG, "setupCancelJobButton GONE");
		}

		try {
			mCancelJobBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Console.wtf(TAG, "onClick mCancelJobBut");
					if (ConnectivityChecker.isLocationProviderEnabled(context)) {
						// The flag is checked again at click time, on the same Ride object the
						// listener captured.
						if (ride.getmCancelJobEnabled()) {

							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									Global.visibleContext);

							alertDialogBuilder
									.setTitle("Cancel Reservation");
							alertDialogBuilder
									.setMessage("Are you sure you want to Cancel this Reservation?");
							alertDialogBuilder.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											String confirmationNumber = ride
													.getConfirmationNumber();
											TransportationJSONClientUsage
													.cancelJobOAuth(
															context,
															confirmationNumber,
															new TransportationJsonResponseHandler.TransportationCallback() {
																@Override
																public void onStart() {
																	super.onStart();

																	ProgressService
																			.showProgress(
																					context,
																					"Cancelling Reservation...");
																}

																// Each success shape posts a list refresh so the
																// cancelled ride reappears with its new status; the
																// spinner is removed in onFinish.
																@Override
																public void onSuccess(
																		JSONObject data,
																		String rawResponse) {
																	super.onSuccess(
																			data,
																			rawResponse);
																	// job cancelled, refresh the list
																	mainThreadEventBus.post(new TriggerJobListRefreshEvent());
																}

																@Override
																public void onSuccess(
																		JSONArray data,
																		String rawResponse) {
																	super.onSuccess(
																			data,
																			rawResponse);
																	// job cancelled, refresh the list
																	mainThreadEventBus.post(new TriggerJobListRefreshEvent());
																}

																@Override
																public void onSuccess(
																		String response) {
																	super.onSuccess(response);
																	// job cancelled, refresh the list
																	mainThreadEventBus.post(new TriggerJobListRefreshEvent());
																}

																// The error alert is tried first on the listener's
																// context. If that window token is no longer valid,
																// it is retried on Global.visibleContext, and a
																// second failure is only printed.
																@Override
																public void onFailure(
																		String response) {
																	super.onFailure(response);
																	ProgressService
																			.dismissProgress();
																	try {
																		FormHelper
																				.formAlert(
																						context,
																						"Error canceling reservation",
																						response);
																	} catch (WindowManager.BadTokenException bte) {
																		bte.printStackTrace();
																		try {
																			FormHelper
																					.formAlert(
																							Global.visibleContext,
																							"Error canceling reservation",
																							response);
																		} catch (WindowManager.BadTokenException bte2) {
																			bte2.printStackTrace();
																		}

																	}

																}

																@Override
																public void onFinish() {
																	super.onFinish();
																	ProgressService
																			.dismissProgress();
																}
															});
										}
									});
							// The empty handler still closes the dialog, since AlertDialog buttons
							// dismiss it by default.
							alertDialogBuilder.setNegativeButton("No",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});
							// create alert dialog
							AlertDialog alertDialog = alertDialogBuilder
									.create();
							// show it
							alertDialog.show();
						}
					}
				}
			});
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupCancelJobButton NPE");
			npe.printStackTrace();
		}
	}

	private void setupDropJobButton(final Context context, final Ride ride) {
		Console.d(TAG, "in setupDropJobButton");
		Console.d(TAG, "ismDropJobEnabled: " + ride.ismDropJobEnabled());
		Console.d(TAG, "ride.getStatusName: " + ride.getStatusName());
		// Drop Job is offered when the server allows dropping and the status name is NEW,
		// CAR_ASSIGN or EN_ROUTE. Names are compared with String.matches.
		if (ride.ismDropJobEnabled()
				&& (ride.getStatusName().matches(
						Ride.RideStatus.NEW.getStatusName())
						|| ride.getStatusName().matches(
								Ride.RideStatus.CAR_ASSIGN.getStatusName()) || ride
						.getStatusName().matches(
								Ride.RideStatus.EN_ROUTE.getStatusName()))) {
			Console.d(TAG, "in setting Visibility for dropjob");
			mDropJobBut.setVisibility(View.VISIBLE);
		} else {
			Console.d(TAG, "in else of setting Visibility for dropjob");
			mDropJobBut.setVisibility(View.GONE);
		}

		try {

			mDropJobBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Console.wtf(TAG, "onClick mDropJobBut");
					if (ConnectivityChecker.isLocationProviderEnabled(context)) {

						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								Global.visibleContext);

						alertDialogBuilder.setTitle("Drop Reservation");
						alertDialogBuilder
								.setMessage("Are you sure you want to Drop this Reservation?");
						// Confirming starts DropReservationActivity with the confirmation number
						// under the key "DropReservationActivity.CONFIRMATION_NUMBER"; any server
						// call happens there.
						alertDialogBuilder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										String confirmationNumber = ride
												.getConfirmationNumber();
										Intent intent = new Intent(context,
												DropReservationActivity.class);
										intent.putExtra(
												"DropReservationActivity.CONFIRMATION_NUMBER",
												confirmationNumber);
										intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
										context.startActivity(intent);
									}
								});
						alertDialogBuilder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						alertDialog.show();
					}
				}
			});
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupDropJobButton NPE");
			npe.printStackTrace();
		}
	}

	private void setupDropStopButton(final Context context, final Ride ride) {
		try {
			// The index of the first stop that has not started, or 0 when there is none; see
			// isAStopUpcoming.
			int upcomingStop = isAStopUpcoming(ride);

			String stopid;
			// A stop already in progress takes priority over the upcoming one as the stop to
			// remove.
			if (ride.getStopInProgress() != null)
				stopid = ride.getStopInProgress().getmID();
			else
				stopid = ride.getmStops()[upcomingStop].getmID();

			Console.wtf(TAG, "setupDropStopButton upcoming stop = "
					+ upcomingStop);

			// The button is hidden when no intermediate stop is pending (index 0) or the pending
			// one is the final destination, unless Passenger Returned is showing. For example,
			// with four stops where only stop 1 has started, the index is 2 and the button can
			// show. When canCancelStop is false, the visibility from the preset stays.
			if ((upcomingStop == 0
					|| upcomingStop == ride.getmStops().length - 1)
					&& !(mPassengerReturnedLL.getVisibility() == View.VISIBLE)) {
				mDropStopBut.setVisibility(View.GONE);
			} else {
				if (ride.canCancelStop()) {
					mDropStopBut.setVisibility(View.VISIBLE);
					mDropStopBut.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (ConnectivityChecker
									.isLocationProviderEnabled(context)) {
								TransportationJSONClientUsage
										.removeStopOAuth(
												context,
												ride.getConfirmationNumber(),
												stopid, new TransportationJsonResponseHandler.TransportationCallback() {
													@Override
													public void onStart() {
														super.onStart();
														Console.wtf(TAG,
																"removeStop onStart()");

														ProgressService
																.showProgress(
																		context,
																		"Removing Stop...");
													}

													@Override
													public void onSuccess(
															org.json.JSONObject response) {
														super.onSuccess(response);
														Console.wtf(TAG,
																"removeStop onSuccess: "
																		+ response.toString());
														// The refresh is posted 1.5 s after the success
														// callback, not at once.
														UIThreadProvider.postActionDelayed(new Runnable() {
															@Override
															public void run() {
																mainThreadEventBus.post(new TriggerJobListRefreshEvent());
															}
														},1500);
													}

													@Override
													public void onSuccess(
															org.json.JSONArray response) {
														super.onSuccess(response);
														Console.wtf(TAG,
																"removeStop onSuccess: "
																		+ response.toString());
														UIThreadProvider.postActionDelayed(new Runnable() {
															@Override
															public void run() {
																mainThreadEventBus.post(new TriggerJobListRefreshEvent());
															}
														},1500);
													}

													// A failed removal is only logged; the spinner is
													// still removed by onFinish.
													@Override
													public void onFailure(
															String response) {
														super.onFailure(response);
														Console.wtf(TAG,
																"removeStop onFailure: "
																		+ response);
													}

													@Override
													public void onFinish() {
														super.onFinish();
														Console.wtf(TAG,
																"removeStop onFinish");
														ProgressService
																.dismissProgress();
													}
												});
							}
						}
					});
				}
			}
		} catch (NullPointerException npe) {
			Console.e(TAG, "setupDropStopButton NPE");
			npe.printStackTrace();
		}
	}

	/**
	 * Chooses the label and click behaviour of the main advance button from the ride's status.
	 * EN_ROUTE, CAR_ASSIGN and MADE_PICKUP get extra checks before the status is sent.
	 */
	private void setupAdvanceStatusButton(final Context context, final Ride ride) {
		try {
			// The constructor always sets the field, so this lookup by the derived id runs only if
			// the field was cleared. It finds the button again by the same hash-based id.
			if (mAdvanceStatusBut == null) {
				mAdvanceStatusBut = (RippleView) this.findViewById(Integer
						.parseInt(ride.getConfirmationNumber().hashCode()
								/ 50000 + "238"));
			}
			if (mAdvanceStatusBut != null) {
				mAdvanceStatusBut.setClickable(true);

				if (betterLocationManagerDO == null)
					betterLocationManagerDO = new BetterLocationManager(context,
							true);

				final SessionManager sessionManager = new SessionManager(context);
				// Finished, cancelled, no-show and unknown rides keep whatever label and listener
				// the button already had. Only the remaining statuses get a new label and listener
				// here.
				if (ride.getStatus() != Ride.RideStatus.COMPLETED
						&& ride.getStatus() != Ride.RideStatus.CANCELLED
						&& ride.getStatus() != Ride.RideStatus.LATE_CANCEL
						&& ride.getStatus() != Ride.RideStatus.DROPPED_OFF
						&& ride.getStatus() != Ride.RideStatus.UNKNOWN
						&& ride.getStatus() != Ride.RideStatus.NO_SHOW) {
					Console.wtf(TAG, ride.toString());

					// The button's label names the status it will move to, so an EN_ROUTE ride's
					// button reads the ON_LOCATION name.
					final Ride.RideStatus nextStatus = findNextStatus(ride);

					mAdvanceStatusBut.setText(nextStatus.getStatusName());

					if (ride.getStatus() == Ride.RideStatus.MADE_PICKUP
							|| ride.getStatus() == Ride.RideStatus.EN_ROUTE
							|| ride.getStatus() == Ride.RideStatus.CAR_ASSIGN) {
						// these statuses need extra checks: distance to pickup,
						// en route time threshold, or drop off distance and closeout
						if (ride.getStatus() == Ride.RideStatus.EN_ROUTE) {
							// EN_ROUTE requires the driver to be near the pickup before going
							// ON_LOCATION.
							mAdvanceStatusBut
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											boolean greaterThenThreshold = true;
											// When the manager is not connected, a new one is
											// created and the reading arrives only through its
											// callback. This click then uses whatever
											// driverLocationDO already held, possibly null.
											if (betterLocationManagerDO
													.isConnected())
												driverLocationDO = betterLocationManagerDO
														.getLastKnownLocation();
											else {
												betterLocationManagerDO = new BetterLocationManager(
														context,
														true,
														new BetterLocationManager.ConnectedCallback() {
															@Override
															public void onConnected() {
																driverLocationDO = betterLocationManagerDO
																		.getLastKnownLocation();
															}
														});
											}

											Location driverSafeLocation = driverLocationDO;

											if (driverSafeLocation != null) {
												double threshold = ride
														.getPickupStop()
														.getDistanceThreshold();
												// An empty provider name is enough for a Location
												// that only carries coordinates for distanceTo.
												Location rideLocation = new Location(
														"");
												try {
													rideLocation
															.setLatitude(ride
																	.getPickupStop()
																	.getmLatitude());
													rideLocation
															.setLongitude(ride
																	.getPickupStop()
																	.getmLongitude());
												} catch (Exception npe) {
													// If the pickup stop or its coordinates cannot be
													// read, the target falls back to 0,0. The
													// zero-latitude test below then lets the status
													// change through.
													rideLocation
															.setLatitude(0);
													rideLocation
															.setLongitude(0);
												}

												if (!(driverSafeLocation
														.distanceTo(rideLocation) > threshold)) {
													greaterThenThreshold = false;
												}

												// The driver is blocked only when all four hold:
												// farther than the threshold, a non-zero threshold,
												// a known pickup latitude, and no console override.
												// For example, with a 200 m threshold at 350 m away,
												// the toast shows; with threshold 0 the update
												// always goes through.
												if (greaterThenThreshold
														&& threshold != 0
														&& rideLocation
																.getLatitude() != 0
														&& !Global.consoleOverride) {
													FormHelper
															.showShortToast(
																	context,
																	"Not close enough to pickup!");
													Console.d(TAG,
															"onClick mAdvanceStatusBut bad on location");
												} else {
													Console.d(TAG,
															"onClick mAdvanceStatusBut good on location");
													ProgressService
															.showProgress(
																	context,
																	"Updating Status...",
																	false);
													DriverSocketClient
															.updateStatus(
																	ride.getConfirmationNumber(),
																	nextStatus);
												}
											} else {
												// With no reading at all the status is sent without
												// any distance check.
												Console.d(TAG,
														"onClick mAdvanceStatusBut no location");

												ProgressService.showProgress(
														context,
														"Updating Status...",
														false);
												DriverSocketClient
														.updateStatus(
																ride.getConfirmationNumber(),
																nextStatus);
											}
										}
									});
						} else if (ride.getStatus() == Ride.RideStatus.CAR_ASSIGN) {
							// CAR_ASSIGN to EN_ROUTE is checked against the session's en-route
							// threshold in minutes. A threshold of 0 turns the check off.
							mAdvanceStatusBut
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {

											if (sessionManager
													.getEnRouteThreshold() == 0) {
												Console.d(TAG,
														"onClick mAdvanceStatusBut");
												ProgressService.showProgress(
														context,
														"Updating Status...");
												DriverSocketClient
														.updateStatus(
																ride.getConfirmationNumber(),
																nextStatus);
											} else {

												// ride is more or less than
												// threshold
												GregorianCalendar currentTime = new GregorianCalendar();
												// Minutes to pickup use integer division, which
												// truncates toward zero. A pickup 45.9 minutes ahead
												// counts as 45; one 10 minutes past gives -10, which
												// never exceeds the threshold.
												long pickupMillis = ride
														.getPickupTime()
														.getTime();
												GregorianCalendar pickupTime = new GregorianCalendar();
												pickupTime.setTimeInMillis(pickupMillis);
												long millisToPickup = pickupMillis
														- currentTime
																.getTimeInMillis();
												// get diff minutes
												long diffMinutes = millisToPickup / (60 * 1000);
												// if more than threshold, show
												// dialog "are you sure you
												// want to go enroute?"
												if (diffMinutes > sessionManager
														.getEnRouteThreshold()) {
													// Leaving more than the threshold before pickup
													// needs confirmation. With a threshold of 30 and a
													// pickup 45 minutes away, the Time Warning dialog
													// appears, and only "Yes" sends EN_ROUTE.
													AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
															Global.visibleContext);
													alertDialogBuilder
															.setTitle("Time Warning");
													alertDialogBuilder
															.setMessage("Pickup time is more than "
																	+ sessionManager
																			.getEnRouteThreshold()
																	+ " minutes away, are you sure you want to go EnRoute?");
													alertDialogBuilder
															.setPositiveButton(
																	"Yes",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																			ProgressService.showProgress(
																					context,
																					"Updating Status...");
																			DriverSocketClient
																					.updateStatus(
																							ride.getConfirmationNumber(),
																							nextStatus);
																		}
																	});
													alertDialogBuilder
															.setNegativeButton(
																	"No",
																	new DialogInterface.OnClickListener() {
																		public void onClick(
																				DialogInterface dialog,
																				int id) {
																		}
																	});
													// create alert dialog
													AlertDialog alertDialog = alertDialogBuilder
															.create();
													alertDialog.show();
												} else {
													// Within the threshold the same update is sent
													// whether the pickup time is still ahead or already
													// past.
													if (pickupTime
															.after(currentTime)) {
														Console.d(TAG,
																"onClick mAdvanceStatusBut");
														ProgressService
																.showProgress(
																		context,
																		"Updating Status...");
														DriverSocketClient
																.updateStatus(
																		ride.getConfirmationNumber(),
																		nextStatus);
													} else {
														Console.d(TAG,
																"onClick mAdvanceStatusBut");
														ProgressService
																.showProgress(
																		context,
																		"Updating Status...");
														DriverSocketClient
																.updateStatus(
																		ride.getConfirmationNumber(),
																		nextStatus);
													}
												}
											}
										}
									});
						} else if (ride.getStatus() == Ride.RideStatus.MADE_PICKUP) {
							// MADE_PICKUP to DROPPED_OFF goes through a destination check and then
							// the closeout flow.
							mAdvanceStatusBut
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View view) {
											// The button is made unclickable for 5 s, so repeated
											// taps during the charge request are ignored. Prompt
											// paths and onFinish make it clickable again sooner.
											mAdvanceStatusBut
													.setClickable(false);
											UIThreadProvider.postActionDelayed(
													new Runnable() {
														@Override
														public void run() {
															mAdvanceStatusBut
																	.setClickable(true);
														}
													}, 5000);
											Console.d(TAG,
													"onClick mAdvanceStatusBut closeout");
											if (betterLocationManagerDO
													.isConnected())
												driverLocationDO = betterLocationManagerDO
														.getLastKnownLocation();
											else {
												betterLocationManagerDO = new BetterLocationManager(
														context,
														true,
														new BetterLocationManager.ConnectedCallback() {
															@Override
															public void onConnected() {
																driverLocationDO = betterLocationManagerDO
																		.getLastKnownLocation();
															}
														});
											}

											// check location requirements
											Location driverSafeLocation = driverLocationDO;

											// no destination set yet (shown as TBD)
											if (ride.getDropOffAddress() == null
													|| ride.getDropOffAddress()
															.equalsIgnoreCase("TBD")) {
												// ask if they want to set here
												// as destination
												String promptMessage = "Set drop off to current location at: %s?";
												// With no destination yet, the driver is offered the
												// current position as the drop-off; the closeout
												// continues from checkDestination if they accept.
												getAddressForDestination(
														context, ride,
														promptMessage);
												// Clickable again at once, because the geocoding and
												// the dialog run asynchronously and do not hold the
												// button.
												mAdvanceStatusBut
														.setClickable(true);
											} else {
												// check closeout settings
												double threshold = ride
														.getDropOffStop()
														.getDistanceThreshold();
												// The drop-off coordinates fall back to 0,0 when
												// they cannot be read, and a zero latitude disables
												// the range test below.
												Location rideLocation = new Location(
														"");
												try {
													rideLocation
															.setLatitude(ride
																	.getDropOffStop()
																	.getmLatitude());
													rideLocation
															.setLongitude(ride
																	.getDropOffStop()
																	.getmLongitude());
												} catch (Exception npe2) {
													rideLocation
															.setLatitude(0);
													rideLocation
															.setLongitude(0);
												}

												// A null reading throws here. It is treated as in
												// range, so the closeout proceeds, and a fresh
												// BetterLocationManager is created without being
												// stored.
												boolean greaterThenThreshold = false;
												try {
													if (driverSafeLocation
															.distanceTo(rideLocation) > threshold)
														greaterThenThreshold = true;
												} catch (NullPointerException npe) {
													npe.printStackTrace();
													greaterThenThreshold = false;
													new BetterLocationManager(
															context, true);
												}

												// Out of range under the same four conditions as at
												// pickup, the driver may set the current position as
												// the drop-off instead of closing out.
												if (greaterThenThreshold
														&& threshold != 0
														&& rideLocation
																.getLatitude() != 0
														&& !Global.consoleOverride) {
													String promptMessage = "Not in range of drop off. Set drop off to current location at: %s?";
													getAddressForDestination(
															context, ride,
															promptMessage);
													mAdvanceStatusBut
															.setClickable(true);
												} else {
													// In range, the charges for the ride are fetched.
													// The response shape decides whether the voucher
													// screen opens or the closeout flow starts.
													TransportationJSONClientUsage
															.getVoucherChargesOAuth(
																	context,
																	ride.getConfirmationNumber(),
																	new TransportationJsonResponseHandler.TransportationCallback() {
																		@Override
																		public void onStart() {
																			super.onStart();

																			Console.wtf(
																					TAG,
																					"pd20 "
																							+ context
																									.getClass()
																									.getSimpleName());

																			ProgressService
																					.showProgress(
																							context,
																							"Getting charges...");
																		}

																		// An object response must contain a "Charges" array.
																		// Each entry that ChargeModel.fromJSON accepts is
																		// kept, others are skipped, and the list goes to
																		// VoucherActivity with the ride and the raw text. A
																		// missing array only prints the JSONException.
																		@Override
																		public void onSuccess(
																				org.json.JSONObject data,
																				String rawResponse) {
																			super.onSuccess(data);
																			Console.wtf(
																					TAG,
																					"1on voucher success not handled, data:"
																							+ data.toString());
																			Console.wtf(
																					TAG,
																					"1on voucher success not handled, rr:"
																							+ rawResponse);
																			try {
																				JSONArray charges = data
																						.getJSONArray("Charges");

																				ArrayList<ChargeModel> collection = new ArrayList<ChargeModel>(
																						charges.length());

																				for (int i = 0; i < charges
																						.length(); i++) {
																					try {
																						JSONObject charge = charges
																								.getJSONObject(i);
																						ChargeModel c = ChargeModel
																								.fromJSON(charge);
																						collection.add(c);
																					} catch (Exception e) {
																					}
																				}

																				Intent intent = new Intent(
																						context,
																						VoucherActivity.class);
																				intent.putExtra(
																						"EXTRA_RIDE",
																						ride);
																				intent.putExtra(
																						"EXTRA_CHARGES_COLLECTION",
																						collection);
																				intent.putExtra(
																						"RawResponse",
																						rawResponse);
																				context.startActivity(intent);

																			} catch (JSONException e) {
																				e.printStackTrace();
																			}

																		}

																		// Dismisses the spinner and re-enables the button
																		// whether the request succeeded or failed.
																		@Override
																		public void onFinish() {
																			super.onFinish();
																			ProgressService
																					.dismissProgress();
																			mAdvanceStatusBut
																					.setClickable(true);
																		}

																		// An array response is treated as the charge list,
																		// with the closeout rules in a "Config" object at
																		// the top level of the raw text. That means the raw
																		// text must parse as a JSON object with that key, or
																		// the JSONException is printed and nothing follows.
																		@Override
																		public void onSuccess(
																				org.json.JSONArray data,
																				String rawResponse) {
																			Console.wtf(
																					TAG,
																					"2voucher success, data: "
																							+ data.toString());
																			Console.wtf(
																					TAG,
																					"2voucher success, rr: "
																							+ rawResponse);
																			HashMap<Integer, Double> charges = new HashMap<Integer, Double>();

																			for (int i = 0; i < data
																					.length(); i++) {
																				try {
																					JSONObject charge = data
																							.getJSONObject(i);
																					ChargeModel c = ChargeModel
																							.fromJSON(charge);
																					// Charges with a value of zero or less are stored as
																					// 0.0. For example, a charge with value -5 is stored
																					// as 0.0 and one with 12.5 stays 12.5.
																					if (c.getmValue() > 0) {
																						charges.put(
																								c.getID(),
																								c.getmValue());
																					} else {
																						charges.put(
																								c.getID(),
																								0.0);
																					}
																				} catch (Exception e) {
																				}
																			}

																			try {
																				CloseoutModel closeoutModel = new CloseoutModel(
																						ride,
																						charges,
																						"",
																						new JSONObject(
																								rawResponse)
																								.getJSONObject("Config"));
																				// Voucher closeout wins over signature capture;
																				// signature capture wins over a plain close.
																				// openVoucherActivity requests the charges a second
																				// time for the voucher screen.
																				if (closeoutModel
																						.getmCloseoutConfig()
																						.isRequireCloseout()) {
																					Console.wtf(
																							TAG,
																							"closeout voucher");

																					openVoucherActivity(
																							ride,
																							context);
																					mAdvanceStatusBut
																							.setClickable(true);
																				} else if (closeoutModel
																						.getmCloseoutConfig()
																						.isRequireSignatureCapture()) {
																					Console.wtf(
																							TAG,
																							"closeout signature");
																					final CloseoutModel finalCloseoutModel = closeoutModel;
																					// The ride is closed first. The signature screen
																					// opens from the Runnable passed to closeRide, with
																					// CLEAR_TOP so an existing instance is brought
																					// forward, and receives the closeout model.
																					CloseoutProvider
																							.closeRide(
																									context,
																									closeoutModel,
																									new Runnable() {
																										@Override
																										public void run() {
																											Intent intent = new Intent(
																													context,
																													SignatureCaptureActivity.class);

																											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																													| Intent.FLAG_ACTIVITY_CLEAR_TOP);
																											intent.putExtra(
																													"EXTRA_CLOSEOUT_MODEL",
																													finalCloseoutModel);
																											ProgressService
																													.dismissProgress();
																											context.startActivity(intent);
																										}
																									});
																				} else {
																					Console.wtf(
																							TAG,
																							"closeout nothing");
																					// With neither voucher nor signature required, the
																					// ride is closed without opening any screen.
																					CloseoutProvider
																							.closeRide(
																									context,
																									closeoutModel);
																				}
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}

																		@Override
																		public void onSuccess(
																				String data) {
																			super.onSuccess(data);
																			Console.wtf(
																					"RideView",
																					"3onSuccess new closeout jawn "
																							+ data);

																		}

																		// The server's message is shown in a form alert; the
																		// button is re-enabled by onFinish.
																		@Override
																		public void onFailure(
																				String response) {
																			FormHelper
																					.formAlert(
																							context,
																							response);
																			Console.wtf(
																					TAG,
																					"on voucher fail "
																							+ response);
																		}
																	});
												}
											}
										}
									});
						} else {
							mAdvanceStatusBut.setText(nextStatus
									.getStatusName());
							mAdvanceStatusBut
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											Console.d(TAG,
													"onClick mAdvanceStatusBut");
											ProgressService.showProgress(
													context,
													"Updating Status...");
											DriverSocketClient.updateStatus(
													ride.getConfirmationNumber(),
													nextStatus);
										}
									});
						}
					} else {
						// Other statuses, such as ON_LOCATION, send the next status directly with
						// no checks.
						mAdvanceStatusBut
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										Console.d(TAG,
												"onClick mAdvanceStatusBut");
										ProgressService.showProgress(
												context,
												"Updating Status...");
										DriverSocketClient.updateStatus(
												ride.getConfirmationNumber(),
												nextStatus);
									}
								});
					}
				}
			}

		} catch (NullPointerException npe) {
			Console.e(TAG, "setupAdvanceStatusButton NPE");
			npe.printStackTrace();
		}

		// When Made Stop is showing, the advance button is hidden so the stop has to be handled
		// before the ride can move on.
		if (mMadeStopLL.getVisibility() == View.VISIBLE)
			mAdvanceStatusLL.setVisibility(View.GONE);
	}

	private void setupPassengerReturnedButton(final Context context,
			final Ride ride) {
		// Passenger Returned applies only to rides with more than two stops where the ride allows
		// a stop. It shows only while a stop is in progress, and its wrapper is hidden otherwise.
		if (ride.getmStops().length <= 2 || !ride.isAStopFeasable())
			mPassengerReturnedLL.setVisibility(View.GONE);
		else {
			if (ride.isStopInProgress()) {
				mPassengerReturnedLL.setVisibility(View.VISIBLE);
				final Stop stopInProgress = ride.getStopInProgress();

				mPassengerReturnedBut
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Console.wtf(TAG,
										"passenger returned stop id1="
												+ stopInProgress.getmID());
								// Without a last known location the tap does nothing, since the
								// address lookup needs coordinates.
								Location currentLocation = betterLocationManagerDO
										.getLastKnownLocation();
								// no fix yet: nothing to look up
								if (currentLocation == null)
									return;

								double latitude = currentLocation.getLatitude();
								double longitude = currentLocation
										.getLongitude();
								// Asks the geocoder for at most one address at the current
								// position and ends the stop at that address with the current
								// time.
								GeocoderWrapper.fromLocation(context, latitude,
										longitude, 1,
										new GeocoderWrapper.GeocoderCallback() {
											@Override
											public void onReceive(
													List<Address> results) {
												super.onReceive(results);

												Address address = results.get(0);

												final GregorianCalendar newTime = new GregorianCalendar();
												TransportationJSONClientUsage
														.addStopEndOAuth(
																context,
																ride,
																address,
																stopInProgress
																		.getmID(),
																newTime,
																new TransportationJsonResponseHandler.TransportationCallback() {
																	@Override
																	public void onStart() {
																		super.onStart();

																		Console.wtf(
																				TAG,
																				"pd15 "
																						+ context
																								.getClass()
																								.getSimpleName());

																		ProgressService
																				.showProgress(
																						context,
																						"Updating Stop...");
																	}

																	// On success the stop is marked inactive in shared
																	// preferences. Global.appPreferences is used when
																	// set; if it is null the NullPointerException
																	// switches to the SessionManager's preferences.
																	@Override
																	public void onSuccess(
																			org.json.JSONObject jso) {
																		super.onSuccess(jso);

																		ProgressService
																				.dismissProgress();

																		// setup
																		// shared
																		// prefs
																		// for
																		// [stop
																		// inactive]
																		Global.fragFlag = true;
																		try {
																			SharedPreferences.Editor editor = Global.appPreferences
																					.edit();
																			editor.remove("isStopActive");
																			editor.putBoolean(
																					"isStopActive",
																					false);
																			editor.commit();
																		} catch (NullPointerException npe) {
																			SessionManager sessionManager = new SessionManager(
																					context);
																			SharedPreferences.Editor editor = sessionManager.mSharedPreferences
																					.edit();
																			editor.remove("isStopActive");
																			editor.putBoolean(
																					"isStopActive",
																					false);
																			editor.commit();
																		}
																		// Clearing this flag together with the preference
																		// ends the stop state on the app side before the
																		// list refreshes 1.5 s later.
																		Global.leftStopAcknowledged = false;
																		Console.wtf(
																				TAG,
																				"15 Calling for refresh");
																		UIThreadProvider.postActionDelayed(new Runnable() {
																			@Override
																			public void run() {
																				mainThreadEventBus.post(new TriggerJobListRefreshEvent());
																			}
																		},1500);
																	}

																	@Override
																	public void onFailure(
																			String response) {
																		// Failure is only logged; onFinish still dismisses
																		// the spinner.
																		super.onFailure(response);
																		Console.wtf(
																				TAG,
																				"onFailure x1");
																		Console.wtf(
																				TAG,
																				response);
																	}

																	@Override
																	public void onFinish() {
																		super.onFinish();
																		Console.wtf(
																				TAG,
																				"onFinish x1");
																		ProgressService
																				.dismissProgress();
																	}
																});
											}

											@Override
											public void onFailed(String message) {
												super.onFailed(message);
												FormHelper
														.showLongToast(
																context,
																"Failed to find current location");
											}

											@Override
											public void onNotFound() {
												super.onNotFound();
												FormHelper
														.showLongToast(
																context,
																"Failed to connect to current location provider");
											}
										});
							}
						});
			} else {
				mPassengerReturnedLL.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Made Stop is offered when the next pending stop is an intermediate one, the ride has more
	 * than two stops, and stops can be cancelled. The previous stop must also have ended or be the
	 * pickup.
	 */
	private void setupArrivedAtStopButton(final Context context,
			final Ride ride) {

		// visible when a stop is upcoming, it is not the last stop, there are
		// more than 2 stops and stops can be cancelled

		final int upcomingStop = isAStopUpcoming(ride);
		Console.wtf(TAG, "upcomingStop = " + upcomingStop);
		// Example: with five stops where stops 1 and 2 have started, the upcoming index is 3, not
		// 0 and not 4, so the check moves on to stop 2's wait end.
		if (upcomingStop != 0 && upcomingStop != ride.getmStops().length - 1
				&& ride.getmStops().length > 2 && ride.canCancelStop()) {
			int previousStop = upcomingStop - 1;
			try {
				Console.wtf(TAG, "previous stop = " + previousStop);
				// The previous stop needs a recorded wait end, or must be the pickup at index 0.
				// Any exception, such as an out-of-range index, hides the button.
				if (previousStop != ride.getmStops().length - 1) {
					if (Utils
							.notNullNotEmpty(ride.getmStops()[previousStop].getWaitTimeEnd())
							|| previousStop == 0) {
						// show this button
						mMadeStopLL.setVisibility(View.VISIBLE);
					} else {
						Console.wtf(TAG, "hide arrived at stop 0");
						mMadeStopLL.setVisibility(View.GONE);
					}
				} else {
					Console.wtf(TAG, "hide arrived at stop 1");
					mMadeStopLL.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// hide this button
				Console.wtf(TAG, "hide arrived at stop 2");
				mMadeStopLL.setVisibility(View.GONE);
			}

			// The driver must be strictly closer than the stop's own threshold. Unlike the pickup
			// and drop-off checks there is no exemption for a zero threshold or a zero latitude.
			mMadeStopBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// with no fix yet the driver cannot be placed at the stop
					if (ConnectivityChecker.isLocationProviderEnabled(context)
							&& betterLocationManagerDO.getLastKnownLocation() != null) {
						// Copies the last reading so the copy can be repointed at the stop's
						// coordinates for distanceTo, leaving the manager's reading untouched.
						Location stopLocation = new Location(betterLocationManagerDO
								.getLastKnownLocation());

						stopLocation.setLatitude(ride.getmStops()[upcomingStop]
								.getmLatitude());
						stopLocation.setLongitude(ride.getmStops()[upcomingStop]
								.getmLongitude());
						boolean inRangeOfStop = false;
						if (betterLocationManagerDO.getLastKnownLocation()
								.distanceTo(stopLocation) < ride
								.getmStops()[upcomingStop].getDistanceThreshold()) {
							inRangeOfStop = true;
						}

						if (inRangeOfStop) {
							// Starts the stop on the server by its index in the stop array. Both
							// success shapes post a list refresh after 2 s.
							TransportationJSONClientUsage.beginAStopOAuth(
									context, ride, upcomingStop,
									new TransportationJsonResponseHandler.TransportationCallback() {
										@Override
										public void onStart() {
											super.onStart();
											Console.wtf(TAG,
													"beginAStop onStart()");

											Console.wtf(
													TAG,
													"pd21 "
															+ context
																	.getClass()
																	.getSimpleName());
											ProgressService.showProgress(
													context,
													"Updating Stop...");
										}

										@Override
										public void onSuccess(
												org.json.JSONObject response) {
											super.onSuccess(response);
											Console.wtf(TAG,
													"beginAStop onSuccess 1: "
															+ response
																	.toString());

											Console.wtf(TAG,
													"7 Calling for refresh");
											UIThreadProvider.postActionDelayed(new Runnable() {
												@Override
												public void run() {
													mainThreadEventBus.post(new TriggerJobListRefreshEvent());
												}
											},2000);
										}

										@Override
										public void onSuccess(
												org.json.JSONArray response) {
											super.onSuccess(response);
											Console.wtf(TAG,
													"beginAStop onSuccess 2: "
															+ response
																	.toString());
											Console.wtf(TAG,
													"6 Calling for refresh");

											UIThreadProvider.postActionDelayed(new Runnable() {
												@Override
												public void run() {
													mainThreadEventBus.post(new TriggerJobListRefreshEvent());
												}
											},2000);
										}

										@Override
										public void onFailure(String response) {
											super.onFailure(response);
											Console.wtf(TAG,
													"beginAStop onFailure: "
															+ response);
										}

										@Override
										public void onFinish() {
											super.onFinish();
											Console.wtf(TAG,
													"beginAStop onFinish");
											ProgressService.dismissProgress();
										}
									});
						} else {
							// Out of range only shows a toast; nothing is sent.
							FormHelper
									.showShortToast(context,
											"Not close enough to stop location");
						}
					}
				}
			});
		} else {
			Console.wtf(TAG, "hide arrived at stop 4");
			mMadeStopLL.setVisibility(View.GONE);
		}
	}

	/**
	 * New Stop shows only in MADE_PICKUP, only while Passenger Returned is hidden, and only when
	 * the ride does not disable adding stops. Later checks can only hide it.
	 */
	private void setupNewStopButton(final Context context, final Ride ride) {
		ride.getStopInProgress();
		if (mPassengerReturnedLL.getVisibility() == View.VISIBLE)
			mNewStopLL.setVisibility(View.GONE);
		else
			mNewStopLL.setVisibility(View.VISIBLE);

		if (ride.getStatus() != Ride.RideStatus.MADE_PICKUP)
			mNewStopLL.setVisibility(View.GONE);
		
		if(ride.ismDisableAddStop()){
			mNewStopLL.setVisibility(View.GONE);
		}

		mNewStopBut
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without a last known location the tap does nothing; otherwise the first
						// geocoded address at the current position is offered as the new stop.
						Location currentLocation = betterLocationManagerDO
								.getLastKnownLocation();
						// no fix yet: nothing to look up
						if (currentLocation == null)
							return;

						double latitude = currentLocation.getLatitude();
						double longitude = currentLocation.getLongitude();
						GeocoderWrapper.fromLocation(
								context,
								latitude,
								longitude,
								1,
								new GeocoderWrapper.GeocoderCallback() {
									@Override
									public void onReceive(
											List<Address> results) {
										super.onReceive(results);
										final Address address = results
												.get(0);

										// Prefers the visible Activity for the dialog, then the
										// listener's context, the constructor's context and the
										// application context.
										Context useContext = Global.visibleContext;
										if (useContext == null)
											useContext = context;
										if (useContext == null)
											useContext = createdContext;
										if (useContext == null)
											useContext = TransitDriverApplication
													.getContext();

										AlertDialog.Builder builder = new AlertDialog.Builder(
												useContext);
										builder.setCancelable(true);
										builder.setTitle("New Stop");
										// The prompt adds the first address line and the locality
										// when present, for example "Add Stop at 12 High St,
										// Springfield?", or just "Add Stop?" when both are
										// missing.
										String message = "Add Stop";
										if (address.getAddressLine(0) != null)
											message += " at "
													+ address
															.getAddressLine(0);
										if (address.getLocality() != null)
											message += ", "
													+ address
															.getLocality();
										message += "?";
										builder.setMessage(message);
										builder.setInverseBackgroundForced(true);
										builder.setPositiveButton(
												"Yes",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialogInterface,
															int i) {
														final GregorianCalendar newTime = new GregorianCalendar();
														Global.leftStopAcknowledged = false;
														TransportationJSONClientUsage
																.addStopStartOAuth(
																		context,
																		ride,
																		address,
																		newTime,
																		new TransportationJsonResponseHandler.TransportationCallback() {
																			// Holds the id the server returns in "StopID",
																			// stored both in preferences and, in some cases, in
																			// Global.currentStopID.
																			private String stopID;

																			@Override
																			public void onStart() {
																				super.onStart();

																				Console.wtf(
																						TAG,
																						"pd14 "
																								+ context
																										.getClass()
																										.getSimpleName());

																				ProgressService
																						.showProgress(
																								context,
																								"Adding Stop...");
																			}

																			@Override
																			public void onFinish() {
																				super.onFinish();
																				ProgressService
																						.dismissProgress();
																			}

																			@Override
																			public void onSuccess(
																					org.json.JSONObject jso) {
																				Console.wtf(
																						TAG,
																						"add stop success: "
																								+ jso.toString());
																				try {
																					this.stopID = jso
																							.getString("StopID");
																					Global.fragFlag = true;
																					SessionManager sessionManager = new SessionManager(
																							context);
																					SharedPreferences.Editor editor = sessionManager.mSharedPreferences
																							.edit();
																					// The active-stop flag and the stop id are written
																					// to the session preferences before the refresh, and
																					// the flag is written again after it.
																					editor.putBoolean(
																							"isStopActive",
																							true);

																					editor.putString(
																							"stopID",
																							this.stopID);
																					if (!Global.currentStopID
																							.matches(""))
																						Global.currentStopID = this.stopID;
																					editor.commit();

																					Console.wtf(
																							TAG,
																							"16 Calling for refresh");
																					try {

																						mainThreadEventBus.post(new TriggerJobListRefreshEvent());
																					} catch (NullPointerException npe) {
																						npe.printStackTrace();
																					}
																					
																					editor.remove("isStopActive");
																					editor.putBoolean(
																							"isStopActive",
																							true);
																					editor.commit();
																				} catch (JSONException e) {
																					Console.wtf(
																							TAG,
																							"error adding stop start: "
																									+ e.toString());
																					e.printStackTrace();
																					ProgressService
																							.dismissProgress();
																				}

																			}

																			// The error alert uses Global.visibleContext
																			// regardless of the listener's context.
																			@Override
																			public void onFailure(
																					String response) {
																				ProgressService
																						.dismissProgress();
																				FormHelper
																						.formAlert(
																								Global.visibleContext,
																								response);
																				ProgressService
																						.dismissProgress();

																				Console.wtf(
																						TAG,
																						"add stop filed: "
																								+ response);
																			}
																		});
													}
												});
										builder.setNegativeButton(
												"No",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												});
										// A dead Activity window makes show() throw
										// BadTokenException, which is only printed.
										try {
											AlertDialog alert = builder
													.create();
											alert.show();
										} catch (WindowManager.BadTokenException bte) {
											bte.printStackTrace();
										}
									}

									@Override
									public void onFailed(String message) {
										super.onFailed(message);
										FormHelper
												.showLongToast(
														context,
														"Failed to find current location");
									}

									@Override
									public void onNotFound() {
										super.onNotFound();
										FormHelper
												.showLongToast(
														context,
														"Failed to connect to current location provider");
									}
								});
					}
				});
	}

	/**
	 * Touches the button wrappers and the red buttons except Cancel, which only
	 * setupCancelJobButton controls.
	 */
	private void showAllButtons() {
		try {
			mCallLL.setVisibility(View.VISIBLE);
			mDirectionsLL.setVisibility(View.VISIBLE);
			mAdvanceStatusLL.setVisibility(View.VISIBLE);
			mDropJobBut.setVisibility(View.VISIBLE);
			mAckJobBut.setVisibility(View.VISIBLE);
			mNewStopLL.setVisibility(View.VISIBLE);
			mPassengerReturnedLL.setVisibility(View.VISIBLE);
			mMadeStopLL.setVisibility(View.VISIBLE);
			mDropStopBut.setVisibility(View.VISIBLE);
			mNoShowBut.setVisibility(View.VISIBLE);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * Hides the same set as showAllButtons; Cancel and the row containers keep their state until
	 * figureOutBottomButtonRowsVisibility runs.
	 */
	private void showNoButtons() {
		try {
			mCallLL.setVisibility(View.GONE);
			mDirectionsLL.setVisibility(View.GONE);
			mAdvanceStatusLL.setVisibility(View.GONE);
			mDropJobBut.setVisibility(View.GONE);
			mAckJobBut.setVisibility(View.GONE);
			mNewStopLL.setVisibility(View.GONE);
			mPassengerReturnedLL.setVisibility(View.GONE);
			mMadeStopLL.setVisibility(View.GONE);
			mDropStopBut.setVisibility(View.GONE);
			mNoShowBut.setVisibility(View.GONE);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * A minified car assign offers only Next Status and Drop Job. A full one also offers Call,
	 * Directions and Acknowledge.
	 */
	private void showButtonsForCarAssign(final Ride ride) {
		if (ride.ismMinifiedCarAssign()) {
			try {

				mCallLL.setVisibility(View.GONE);
				mDirectionsLL.setVisibility(View.GONE);
				mAdvanceStatusLL.setVisibility(View.VISIBLE);
				mDropJobBut.setVisibility(View.VISIBLE);
				mAckJobBut.setVisibility(View.GONE);
				mNewStopLL.setVisibility(View.GONE);
				mPassengerReturnedLL.setVisibility(View.GONE);
				mMadeStopLL.setVisibility(View.GONE);
				mDropStopBut.setVisibility(View.GONE);
				mNoShowBut.setVisibility(View.GONE);

			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		} else {
			try {
				mCallLL.setVisibility(View.VISIBLE);
				mDirectionsLL.setVisibility(View.VISIBLE);
				mAdvanceStatusLL.setVisibility(View.VISIBLE);
				mDropJobBut.setVisibility(View.VISIBLE);
				mAckJobBut.setVisibility(View.VISIBLE);
				mNewStopLL.setVisibility(View.GONE);
				mPassengerReturnedLL.setVisibility(View.GONE);
				mMadeStopLL.setVisibility(View.GONE);
				mDropStopBut.setVisibility(View.GONE);
				mNoShowBut.setVisibility(View.GONE);

			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	}

	private void showButtonsForEnRoute() {
		try {
			mCallLL.setVisibility(View.VISIBLE);
			mDirectionsLL.setVisibility(View.VISIBLE);
			mAdvanceStatusLL.setVisibility(View.VISIBLE);
			mDropJobBut.setVisibility(View.VISIBLE);
			mAckJobBut.setVisibility(View.GONE);
			mNewStopLL.setVisibility(View.GONE);
			mPassengerReturnedLL.setVisibility(View.GONE);
			mMadeStopLL.setVisibility(View.GONE);
			mDropStopBut.setVisibility(View.GONE);
			mNoShowBut.setVisibility(View.GONE);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * No Show appears at the pickup only when the server enabled it for this ride.
	 */
	private void showButtonsForOnLocation(final Ride ride) {
		try {
			mCallLL.setVisibility(View.VISIBLE);
			mDirectionsLL.setVisibility(View.VISIBLE);
			mAdvanceStatusLL.setVisibility(View.VISIBLE);
			mDropJobBut.setVisibility(View.GONE);
			mAckJobBut.setVisibility(View.GONE);
			mNewStopLL.setVisibility(View.GONE);
			mPassengerReturnedLL.setVisibility(View.GONE);
			mMadeStopLL.setVisibility(View.GONE);
			mDropStopBut.setVisibility(View.GONE);
			if (ride.ismNoShowEnabled())
				mNoShowBut.setVisibility(View.VISIBLE);
			else
				mNoShowBut.setVisibility(View.GONE);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * After pickup, Call and Drop Job go away and the stop actions appear; their own setup methods
	 * then narrow them down per ride.
	 */
	private void showButtonsForMadePickup() {
		try {
			mCallLL.setVisibility(View.GONE);
			mDirectionsLL.setVisibility(View.VISIBLE);
			mAdvanceStatusLL.setVisibility(View.VISIBLE);
			mDropJobBut.setVisibility(View.GONE);
			mAckJobBut.setVisibility(View.GONE);
			mNewStopLL.setVisibility(View.VISIBLE);
			mPassengerReturnedLL.setVisibility(View.VISIBLE);
			mMadeStopLL.setVisibility(View.VISIBLE);
			mDropStopBut.setVisibility(View.VISIBLE);
			mNoShowBut.setVisibility(View.GONE);
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
	}

	/**
	 * Each row is shown only when at least one of its buttons is visible. The Drop Stop/No Show
	 * spacer appears only when both are visible.
	 */
	private void figureOutBottomButtonRowsVisibility() {
		try {

			if (mDropStopBut.getVisibility() == View.VISIBLE
					|| mNoShowBut.getVisibility() == View.VISIBLE) {
				mExtraRideButtonsBottomRowLL.setVisibility(View.VISIBLE);
			} else {
				mExtraRideButtonsBottomRowLL.setVisibility(View.GONE);
			}

			if (mDropStopBut.getVisibility() == View.VISIBLE
					&& mNoShowBut.getVisibility() == View.VISIBLE) {
				dropStopNoShowSpacer.setVisibility(View.VISIBLE);
			} else {
				dropStopNoShowSpacer.setVisibility(View.GONE);
			}

			if (mAckJobBut.getVisibility() == View.VISIBLE
					|| mDropJobBut.getVisibility() == View.VISIBLE
					|| mCancelJobBut.getVisibility() == View.VISIBLE) {
				mExtraRideButtonsTopRowLL.setVisibility(View.VISIBLE);
			} else {
				mExtraRideButtonsTopRowLL.setVisibility(View.GONE);
			}

			// The spacer sitting directly after a visible button is shown only when another button
			// follows it. With Acknowledge and Cancel visible and Drop hidden, only the first
			// spacer shows, ending up between them; with none or one visible, no spacer shows.
			if (mAckJobBut.getVisibility() == View.VISIBLE
					&& mDropJobBut.getVisibility() == View.VISIBLE
					&& mCancelJobBut.getVisibility() == View.VISIBLE) {
				ackDropSpacer.setVisibility(View.VISIBLE);
				dropCancelSpacer.setVisibility(View.VISIBLE);
			} else if (mAckJobBut.getVisibility() == View.VISIBLE
					&& mDropJobBut.getVisibility() == View.VISIBLE
					&& mCancelJobBut.getVisibility() == View.GONE) {
				ackDropSpacer.setVisibility(View.VISIBLE);
				dropCancelSpacer.setVisibility(View.GONE);
			} else if (mAckJobBut.getVisibility() == View.VISIBLE
					&& mDropJobBut.getVisibility() == View.GONE
					&& mCancelJobBut.getVisibility() == View.VISIBLE) {
				ackDropSpacer.setVisibility(View.VISIBLE);
				dropCancelSpacer.setVisibility(View.GONE);
			} else if (mAckJobBut.getVisibility() == View.GONE
					&& mDropJobBut.getVisibility() == View.VISIBLE
					&& mCancelJobBut.getVisibility() == View.VISIBLE) {
				ackDropSpacer.setVisibility(View.GONE);
				dropCancelSpacer.setVisibility(View.VISIBLE);
			} else {
				ackDropSpacer.setVisibility(View.GONE);
				dropCancelSpacer.setVisibility(View.GONE);
			}
		} catch (NullPointerException npe) {

		}

	}

	/**
	 * Turns each feature icon to full opacity when it applies and hides the whole icon row when
	 * none does: stops when there are more than two, airline data, meet and greet, passengers and
	 * comments.
	 */
	private void decypherIconVisibility(Context context,Ride ride) {
		boolean needsIcons = false;
		if (ride.getmStops().length > 2) {
			mStopIconIV.setAlpha(1f);
			needsIcons = true;
		} else
			mStopIconIV.setAlpha(0.2f);

		if (ride.getAirlineModel() != null) {
			mAirportIconIV.setAlpha(1f);
			needsIcons = true;
		} else
			mAirportIconIV.setAlpha(0.2f);

		if (ride.ismMeetGreet()) {
			mMeetNGreetIconIV.setAlpha(1f);
			needsIcons = true;
		} else
			mMeetNGreetIconIV.setAlpha(0.2f);

		// getPassengers must hold a decimal integer. Otherwise parseInt throws
		// NumberFormatException, which is not caught here or in updateFields.
		int passengerCount = Integer.parseInt(ride.getPassengers());
		if (passengerCount > 0) {
			needsIcons = true;
			mpassengersIconrl.setAlpha(1f);
			if(mPassengersTextView==null)
				mPassengersTextView = new TextView(context);
			// The count label is removed before being added again, so repeated updateFields calls
			// leave exactly one label inside the passenger icon.
			mpassengersIconrl.removeView(mPassengersTextView);
			mPassengersTextView.setPadding(0, 25, 6, 0);
			SpannableString spanString = new SpannableString(ride.getPassengers());
			LinearLayout.LayoutParams iconLayoutParamsm = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);

			// A 55-pixel left margin plus the padding places the bold count over the icon; these
			// values are raw pixels.
			iconLayoutParamsm.setMargins(55, 0, 0, 0);

			spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
					spanString.length(), 0);
			mPassengersTextView.setText(spanString);
			mPassengersTextView.setLayoutParams(iconLayoutParamsm);
			mPassengersTextView.setGravity(Gravity.CENTER);
			mPassengersTextView.setTextColor(getResources().getColor(
					R.color.white));
			mPassengersTextView.setBackgroundColor(getResources().getColor(
					R.color.transparent));
			mpassengersIconrl.addView(mPassengersTextView);
		} else
			mpassengersIconrl.setAlpha(0.2f);

		// Comments count as absent when null, empty or the literal text "null".
		String clientComments = ride.getComments();
		if (clientComments == null || clientComments.length() == 0
				|| "null".equals(clientComments)) {
			mCommentIconIV.setAlpha(0.2f);
		} else {
			mCommentIconIV.setAlpha(1f);
			needsIcons = true;
		}

		if (needsIcons)
			headerIconsRowLL.setVisibility(View.VISIBLE);
		else
			headerIconsRowLL.setVisibility(View.GONE);

		boolean turnOnIconsForDebug = false;
		if (turnOnIconsForDebug) {
			mPassengersIconIV.setAlpha(1f);
			mStopIconIV.setAlpha(1f);
			mAirportIconIV.setAlpha(1f);
			mMeetNGreetIconIV.setAlpha(1f);
			mCommentIconIV.setAlpha(1f);
		}
	}

	/**
	 * Chooses the destination label from the stops. One stop, or a ride flagged to show TBD, gives
	 * "TBD". Two stops give stop 1's address. More stops show the stop in progress, else the first
	 * upcoming stop, else the last stop as the destination.
	 */
	private void fixDestinationLabel(Ride ride) {
		if (mRideDropoffLocationTV != null) {
			Stop[] stops = ride.getmStops();
			int len = stops.length;
			if (len == 1 || ride.shouldShowTBD()) {
				mRideDropoffTextTV.setText("Destination");
				mRideDropoffLocationTV.setText("TBD");
			} else {
				if (len == 2) {
					mRideDropoffTextTV.setText("Destination");
					mRideDropoffLocationTV.setText(stops[1].getmAddress());
				} else {
					if (ride.isStopInProgress()) {
						// stop in progress
						mRideDropoffTextTV.setText("Current Stop");
						mRideDropoffLocationTV.setText(ride.getStopInProgress()
								.getmAddress());
					} else if (ride.getFirstUpcomingStop() != null) {
						// next unprogressed stop
						mRideDropoffTextTV.setText("Next Stop");
						mRideDropoffLocationTV.setText(ride
								.getFirstUpcomingStop().getmAddress());
					} else {
						// default to last stop which is the destination
						mRideDropoffTextTV.setText("Destination");
						mRideDropoffLocationTV.setText(stops[len - 1]
								.getmAddress());
					}
				}
			}
		}

	}

	// returns 0 if there are no stops left
	private int isAStopUpcoming(Ride ride) {
		// The search starts at index 1, skipping the pickup, and can return the last index when
		// only the final destination has not started. For example, with four stops where 1 and 2
		// have a wait start, it returns 3. Rides with two or fewer stops always give 0.
		Stop[] stops = ride.getmStops();
		int potentialActiveStop = 0;
		if (stops.length > 2) {
			for (int x = 1; x <= stops.length - 1; x++) {
				if (stops[x].getWaitTimeStart() == null
						|| stops[x].getWaitTimeStart().matches("")) {
					return x;
				}
			}
		}
		return potentialActiveStop;

	}

	/**
	 * Looks up the address at the current position and hands the first result to checkDestination
	 * with the given message. Any spinner is dismissed first. The return value is always false.
	 */
	private boolean getAddressForDestination(final Context context,
			final Ride ride, final String message) {
		ProgressService.dismissProgress();
		boolean connectionWasNeeded = false;
		if (betterLocationManagerDO.isConnected()) {
			currentLocation = betterLocationManagerDO.getLastKnownLocation();
		} else {
			connectionWasNeeded = true;
			// When not connected, a new manager is created and the lookup runs from its connection
			// callback. connectionWasNeeded stops the code below from starting a second lookup for
			// the same tap.
			betterLocationManagerDO = new BetterLocationManager(context, true,
					new BetterLocationManager.ConnectedCallback() {
						@Override
						public void onConnected() {
							currentLocation = betterLocationManagerDO
									.getLastKnownLocation();
							if (currentLocation != null) {
								GeocoderWrapper.fromLocation(context,
										currentLocation.getLatitude(),
										currentLocation.getLongitude(), 1,
										new GeocoderWrapper.GeocoderCallback() {
											@Override
											public void onReceive(
													List<Address> results) {

												ProgressService
														.dismissProgress();

												Address address = results.get(0);
												checkDestination(context, ride,
														address, message);
											}

											@Override
											public void onNotFound() {
												ProgressService
														.dismissProgress();

												FormHelper
														.showShortToast(
																context,
																"Could not find current address");
											}

											@Override
											public void onFailed(String message) {
												ProgressService
														.dismissProgress();

												FormHelper
														.showShortToast(
																context,
																"ERROR: "
																		+ message);
											}
										});
							}
						}
					});
		}
		// When connected but without a reading, currentLocation is null and the
		// NullPointerException here is only printed, so no prompt appears.
		try {
			double latitude = currentLocation.getLatitude();
			double longitude = currentLocation.getLongitude();
			if (!connectionWasNeeded) {
				GeocoderWrapper.fromLocation(context, latitude, longitude, 1,
						new GeocoderWrapper.GeocoderCallback() {
							@Override
							public void onReceive(List<Address> results) {

								ProgressService.dismissProgress();

								Address address = results.get(0);
								checkDestination(context, ride, address, message);
							}

							@Override
							public void onNotFound() {
								ProgressService.dismissProgress();

								FormHelper
										.showShortToast(context,
												"Could not find current address");
							}

							@Override
							public void onFailed(String message) {
								ProgressService.dismissProgress();

								FormHelper.showShortToast(context, "ERROR: "
										+ message);
							}
						});
			}
		} catch (NullPointerException npe) {
			npe.printStackTrace();
		}
		return false;
	}

	/**
	 * Asks whether to set the given address as the drop-off. The message must contain one %s,
	 * which is filled with the first address line. On yes the destination is sent, then the
	 * charges are fetched and the same closeout branching as the MADE_PICKUP button runs.
	 */
	public void checkDestination(final Context context, final Ride ride,
			final Address address, final String message) {

		final SessionManager sessionManager = new SessionManager(context);
		sessionManager.getCloseout();
		Console.wtf(TAG, "check destination");
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Global.visibleContext);
		builder.setCancelable(true);
		builder.setTitle("Closeout");

		builder.setMessage(String.format(message, address.getAddressLine(0)));
		builder.setInverseBackgroundForced(true);
		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						TransportationJSONClientUsage.setDestinationOAuth(
								context,
								ride.getConfirmationNumber(),
								address,
								new TransportationJsonResponseHandler.TransportationCallback() {

									@Override
									public void onStart() {
										super.onStart();
										Console.wtf(TAG,
												"pd6 "
														+ context.getClass()
																.getSimpleName());
										ProgressService.showProgress(context,
												"Setting destination...");
									}

									@Override
									public void onFinish() {
										super.onFinish();
										ProgressService.dismissProgress();
									}

									// Only the object-shaped success continues to the charges
									// request; the array-shaped success only logs.
									@Override
									public void onSuccess(JSONObject response) {
										Console.wtf("RideView",
												"onSuccess setdest 1 "
														+ response.toString());
										ProgressService.dismissProgress();
										Console.wtf(TAG,
												"going to close ride 2452 4");

										TransportationJSONClientUsage
												.getVoucherChargesOAuth(
														context,
														ride.getConfirmationNumber(),
														new TransportationJsonResponseHandler.TransportationCallback() {

															@Override
															public void onStart() {
																super.onStart();

																Console.wtf(
																		TAG,
																		"pd2457 "
																				+ context
																						.getClass()
																						.getSimpleName());

																ProgressService
																		.showProgress(
																				context,
																				"Getting charges...");
															}

															// Here an object-shaped charges response is only
															// logged, unlike the advance button, which opens the
															// voucher screen for it.
															@Override
															public void onSuccess(
																	org.json.JSONObject data,
																	String rawResponse) {
																super.onSuccess(data, rawResponse);
																Console.wtf(
																		TAG,
																		"on voucher success not handled 2464, data:"
																				+ data.toString());
																Console.wtf(
																		TAG,
																		"on voucher success not handled 2465, rr:"
																				+ rawResponse);
															}

															@Override
															public void onFinish() {
																super.onFinish();
																ProgressService
																		.dismissProgress();
															}

															@Override
															public void onSuccess(
																	org.json.JSONArray data,
																	String rawResponse) {
																Console.wtf(
																		TAG,
																		"1voucher success, data: "
																				+ data.toString());
																Console.wtf(
																		TAG,
																		"1voucher success, rr: "
																				+ rawResponse);
																HashMap<Integer, Double> charges = new HashMap<Integer, Double>();

																for (int x = 0; x < data
																		.length(); x++) {
																	try {
																		JSONObject charge = data
																				.getJSONObject(x);
																		ChargeModel c = ChargeModel
																				.fromJSON(charge);
																		if (c.getmValue() > 0) {
																			charges.put(
																					c.getID(),
																					c.getmValue());
																		} else {
																			charges.put(
																					c.getID(),
																					0.0);
																		}
																	} catch (Exception e) {
																	}

																}
																// Same rule as the advance button: the raw text must
																// be a JSON object with a "Config" object. Voucher
																// closeout comes first, then signature capture, then
																// a plain close.
																try {
																	CloseoutModel closeoutModel = new CloseoutModel(
																			ride,
																			charges,
																			"",
																			new JSONObject(
																					rawResponse)
																					.getJSONObject("Config"));
																	if (closeoutModel
																			.getmCloseoutConfig()
																			.isRequireCloseout()) {
																		Console.wtf(
																				TAG,
																				"closeout voucher");

																		openVoucherActivity(
																				ride,
																				context);
																		mAdvanceStatusBut
																				.setClickable(true);
																	} else if (closeoutModel
																			.getmCloseoutConfig()
																			.isRequireSignatureCapture()) {
																		Console.wtf(
																				TAG,
																				"closeout signature");
																		final CloseoutModel finalCloseoutModel = closeoutModel;
																		CloseoutProvider
																				.closeRide(
																						context,
																						closeoutModel,
																						new Runnable() {
																							@Override
																							public void run() {
																								Intent intent = new Intent(
																										context,
																										SignatureCaptureActivity.class);
																								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
																										| Intent.FLAG_ACTIVITY_CLEAR_TOP);
																								intent.putExtra(
																										"EXTRA_CLOSEOUT_MODEL",
																										finalCloseoutModel);
																								ProgressService
																										.dismissProgress();
																								context.startActivity(intent);
																							}
																						});
																	} else {
																		Console.wtf(
																				TAG,
																				"closeout nothing");
																		CloseoutProvider
																				.closeRide(
																						context,
																						closeoutModel);
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																}
																Console.wtf(
																		TAG,
																		"made it to close ride step "
																				+ rawResponse);
															}

															@Override
															public void onSuccess(
																	String data) {
																super.onSuccess(data);
																Console.wtf(
																		"RideView",
																		"1onSuccess new closeout jawn "
																				+ data);

															}

															@Override
															public void onFailure(
																	String response) {
																FormHelper
																		.formAlert(
																				context,
																				response);
																Console.wtf(
																		TAG,
																		"on voucher fail "
																				+ response);
															}
														});
									}

									@Override
									public void onSuccess(JSONArray response) {
										super.onSuccess(response);
										Console.wtf("RideView",
												"onSuccess setdest 2 "
														+ response.toString());
									}

									// A text response is parsed as JSON and handed to the object
									// handler; unparseable text falls back to an empty object so
									// the charges request still runs.
									@Override
									public void onSuccess(String response) {
										super.onSuccess(response);
										Console.wtf("RideView",
												"onSuccess setdest 3 "
														+ response);
										try {
											onSuccess(new JSONObject(response));
										} catch (JSONException e) {
											e.printStackTrace();
											onSuccess(new JSONObject());
										}

									}

									// On failure the message is shown and the list is refreshed,
									// so the card reloads the ride's current state.
									@Override
									public void onFailure(String response) {
										Console.wtf(TAG, "setDestFail "
												+ response);
										ProgressService.dismissProgress();
										FormHelper.showShortToast(context,
												response);
										mainThreadEventBus.post(new TriggerJobListRefreshEvent());
									}
								});
					}
				});
		// Declining relabels the button "Dropped Off" and makes it clickable again without
		// changing the destination.
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAdvanceStatusBut.setText("Dropped Off");
				mAdvanceStatusBut.setClickable(true);

				dialog.dismiss();
			}
		});

		AlertDialog alert = builder.create();

		// With the location provider off, the dialog is built but never shown.
		if (ConnectivityChecker.isLocationProviderEnabled(context)) {
			try {
				alert.show();
			} catch (WindowManager.BadTokenException bte) {
				bte.printStackTrace();
				FormHelper.showShortDebugToast(context,
						"error showing alert window");
			}
		}
	}

	/**
	 * Requests the charges again and opens VoucherActivity with the ride, the raw response and the
	 * parsed charges. An object response must carry them in "Charges"; an array response is the
	 * list itself.
	 */
	public void openVoucherActivity(final Ride ride, final Context context) {
		Console.wtf(TAG, "openVoucherActivity triggered");
		Console.wtf(TAG, "onShow");
		String confirmationNumber = ride.getConfirmationNumber();

		TransportationJSONClientUsage.getVoucherChargesOAuth(context,
				confirmationNumber, new TransportationJsonResponseHandler.TransportationCallback() {

					@Override
					public void onStart() {
						super.onStart();

						Console.wtf(TAG,
								"pd20 " + context.getClass().getSimpleName());

						ProgressService.showProgress(context,
								"Getting charges...");
					}

					@Override
					public void onSuccess(org.json.JSONObject data,
							String rawResponse) {
						super.onSuccess(data);
						Console.wtf(TAG,
								"2on voucher success not handled, data:"
										+ data.toString());
						Console.wtf(TAG,
								"2on voucher success not handled, rr:"
										+ rawResponse);
						try {
							JSONArray charges = data.getJSONArray("Charges");

							ArrayList<ChargeModel> collection = new ArrayList<ChargeModel>(
									charges.length());

							for (int i = 0; i < charges.length(); i++) {
								try {
									JSONObject charge = charges
											.getJSONObject(i);
									ChargeModel c = ChargeModel
											.fromJSON(charge);
									collection.add(c);
									Console.wtf(TAG, "adding 2111 "
											+ c.getDisplayName() + " "
											+ c.getmValue());
								} catch (Exception e) {
								}
							}

							Intent intent = new Intent(context,
									VoucherActivity.class);
							intent.putExtra("EXTRA_RIDE", ride);
							intent.putExtra("RawResponse", rawResponse);
							intent.putExtra("EXTRA_CHARGES_COLLECTION",
									collection);
							context.startActivity(intent);

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onFinish() {
						super.onFinish();
						ProgressService.dismissProgress();
					}

					@Override
					public void onSuccess(org.json.JSONArray data,
							String rawResponse) {
						Console.wtf(TAG,
								"2voucher success, data: " + data.toString());
						Console.wtf(TAG, "2voucher success, rr: " + rawResponse);

						ArrayList<ChargeModel> collection = new ArrayList<ChargeModel>(
								data.length());

						for (int i = 0; i < data.length(); i++) {
							try {
								JSONObject charge = data.getJSONObject(i);
								ChargeModel c = ChargeModel.fromJSON(charge);
								collection.add(c);
								Console.wtf(TAG, "adding 2156 "
										+ c.getDisplayName() + " "
										+ c.getmValue());
							} catch (Exception e) {
							}
						}

						Intent intent = new Intent(context,
								VoucherActivity.class);
						intent.putExtra("EXTRA_RIDE", ride);
						intent.putExtra("RawResponse", rawResponse);
						intent.putExtra("EXTRA_CHARGES_COLLECTION", collection);
						// This branch adds FLAG_ACTIVITY_NEW_TASK so the voucher screen can start
						// from a non-Activity context.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}

					@Override
					public void onSuccess(String data) {
						super.onSuccess(data);
						Console.wtf("RideView", "2onSuccess new closeout jawn "
								+ data);

					}

					// The server's message is shown in a form alert; the spinner is removed by
					// onFinish.
					@Override
					public void onFailure(String response) {
						FormHelper.formAlert(context, response);
						Console.wtf(TAG, "on voucher fail " + response);
					}
				});
	}

	/**
	 * Sets the post-closeout flag and sends the tracked route. The status update is sent from the
	 * Runnable given to RouteTracker. If sending the route throws, a toast explains why and the
	 * status is sent at once instead.
	 */
	private void closeRide(final Context context, final Ride ride,
			final Ride.RideStatus nextStatus) {
		Console.wtf(TAG, "closeRideNoVoucher");
		ProgressService.dismissProgress();

		Global.justAfterCloseoutFlag = true;
		final String confirmationNumber = ride.getConfirmationNumber();
		try {
			RouteTracker.sendRideRoute(context, confirmationNumber,
					ride, new Runnable() {
						@Override
						public void run() {
							Console.wtf(TAG,
									"pd7 "
											+ context
													.getClass()
													.getSimpleName());
							ProgressService
									.showProgress(
											context,
											"Updating Status...");
							DriverSocketClient
									.updateStatus(
											confirmationNumber,
											nextStatus);
						}
					});
		} catch (Exception e) {
			String message = FailureHandler.getMessage(e);
			FormHelper.showShortToast(context,
					"Can't send driver way, reason: "
							+ message);
			Console.wtf(TAG,
					"pd8 "
							+ context.getClass()
									.getSimpleName());
			ProgressService.showProgress(context,
					"Updating Status...");
			DriverSocketClient.updateStatus(
					confirmationNumber, nextStatus);
		}
	}

	/**
	 * Same route upload as closeRide, but neither path sends a status change; the Runnable and the
	 * error path only show the "Updating Status..." spinner, and nextStatus is not read.
	 */
	private void closeRideKeepStatus(final Context context,
			final Ride ride, final Ride.RideStatus nextStatus) {
		ProgressService.dismissProgress();

		Global.justAfterCloseoutFlag = true;
		final String confirmationNumber = ride.getConfirmationNumber();
		try {
			RouteTracker.sendRideRoute(context, confirmationNumber,
					ride, new Runnable() {
						@Override
						public void run() {
							Console.wtf(TAG,
									"pd9 "
											+ context
													.getClass()
													.getSimpleName());
							ProgressService
									.showProgress(
											context,
											"Updating Status...");
						}
					});
		} catch (Exception e) {
			String message = FailureHandler.getMessage(e);
			FormHelper.showShortToast(context,
					"Can't send driver way, reason: "
							+ message);
			Console.wtf(TAG,
					"pd10 "
							+ context.getClass()
									.getSimpleName());
			ProgressService.showProgress(context,
					"Updating Status...");
		}
	}

	/**
	 * Behaves like closeRideKeepStatus: after the route upload, or after a toast when it throws,
	 * only the spinner is shown, and nextStatus is not sent.
	 */
	private void closeRideUpdateStatus(final Context context, final Ride ride,
			final Ride.RideStatus nextStatus) {
		ProgressService.dismissProgress();

		Global.justAfterCloseoutFlag = true;
		final String confirmationNumber = ride.getConfirmationNumber();
		try {
			RouteTracker.sendRideRoute(context, confirmationNumber, ride,
					new Runnable() {
						@Override
						public void run() {
							Console.wtf(TAG,
									"pd9 "
											+ context.getClass()
													.getSimpleName());
							ProgressService.showProgress(context,
									"Updating Status...");
						}
					});
		} catch (Exception e) {
			String message = FailureHandler.getMessage(e);
			FormHelper.showShortToast(context,
					"Can't send driver way, reason: " + message);
			Console.wtf(TAG,
					"pd10 " + context.getClass().getSimpleName());
			ProgressService.showProgress(context,
					"Updating Status...");
		}
	}
}
