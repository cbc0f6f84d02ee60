/*
 * Holds app-wide state as public static fields that any class can read or write: ride lists,
 * driver and session data, flags, timestamps, and references to contexts, views and the rides
 * activity. No field is synchronized or volatile, so a write made on one thread has no visibility
 * guarantee on another.
 */
package com.mivetix.tangodriver.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.models.LocationUpdate;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.login.AuthorizeModel;
import com.mivetix.tangodriver.view.CustomDialog;

import java.util.GregorianCalendar;
import java.util.LinkedList;

import org.json.JSONArray;

public class Global {
	
	/**
	 * Fields without an initializer start as null, false or 0 when the class loads, so readers
	 * must allow for null before the first assignment.
	 */
	public static CustomDialog.CustomDialogInterface alertDialog;
	
	//Preferences object
	public static SharedPreferences appPreferences;
	
	//Active rides list
	public static Ride allRides[];
	/**
	 * Context, View and Activity references held here stay reachable from static state until they
	 * are replaced or set back to null.
	 */
	public static Context visibleContext = null;
	
	//List of past rides
	public static Ride pastRides[];
	
	public static boolean heatMapEnabled = false;
	
	//Driver info
	public static String driverID;
	public static Ride currentRide;
	
	public static boolean welcomeVisible; //Boolean keeping track of whether or not the welcome header and sidebar part two are being seen currently
	
	public static boolean driverLeftFlag;
	
	//The frame width (used by view animation routines)
	public static int frameWidth;
	
	public static boolean fragFlag = false;
	
	public static boolean closeoutFlag = false;
	
	public static TextView sidebarTextFirstName = null;
	public static TextView sidebarTextLastName = null;
	public static TextView sidebarTextCarNumber = null;
	
	public static Button extrasButton;
	
	public static ImageView sidebarProfile;
	
	//State of the signature capture in the extras view
	public static int signatureCaptureState;
	
	public static boolean justAfterCloseoutFlag = false;
	
	public static String currentStopID = "";
	
	public static boolean appJustLoggedInFlag = false;
	
	//The Date when driver \ service last updated its status
	public static GregorianCalendar lastUpdateTime = null;
	
	/**
	 * A boxed Boolean, unlike its neighbours. Unboxing it throws NullPointerException if it is
	 * ever set to null, and == on it compares references.
	 */
	public static Boolean leftStopAcknowledged = false;
	public static boolean leftStopDidAppear = false;
	//The value of the on demand feature flag.
	public static boolean onDemandEnabled = false;
	
	public static boolean closeAppNow = false;
	
	public static Location lastLocationUpdate = null;
	
	/**
	 * Starts as null, so the list must be created before anything is added.
	 */
	public static LinkedList<String> activeRideConfirmNos = null;
	
	public static JSONArray activeRoute = null;
	
	public static GregorianCalendar lastRouteDumpTime = null;
	
	/**
	 * appContext, homeContext, voucherContext, lastDriverServiceContext and lastChanceContext are
	 * separate slots; setting one leaves the others unchanged.
	 */
	public static Context appContext = null;
	
	public static JSONArray mostRecentJSONData;
	
	public static GregorianCalendar lastNotificationCameInAt = null;
	
	public static boolean driverJustUpdatesStatus = false;
	
	public static boolean disableButtonsForGPSError = false;
	
	public static LocationUpdate lastLocationUpdateFallback = null;
	
	public static GregorianCalendar lastRefresh = null;
	
	public static boolean progressShowing = false;
	
	public static boolean onDuty = false;
	
	public static String deviceID = null;
	
	public static Context homeContext = null;
	public static Context voucherContext = null;
	
	public static String nextCarAssignConfnum;
	
	public static View targetViews[];
	
	public static Location lastLocationReturned = null;
	
	public static boolean isListRefreshing = false;
	
	public static boolean loginButtonPressed = false;
	
	public static boolean externalStart = false;

	public static boolean alertToGrabContext = false;
	
	public static boolean dutyWasReturnedAndSet = false;
	
	public static boolean didJustLogout = false;
	
	public static Context lastDriverServiceContext;
	
	/**
	 * Starts as true, unlike most of the flags here, which start as false.
	 */
	public static boolean ableToRefresh = true;
	
	public static boolean consoleOverride = false;
	
	public static boolean didUserJustLogOut = false;
	
	public static AuthorizeModel authorizeModel = null;
	
	public static boolean forceAutoLoginStop = false;
	
	public static String versionCode;
	
	public static View.OnClickListener snoozeActivateListener = null;
	
	public static RidesListActivity rideListActivity;
	
	public static Button statusButton;
	
	public static Ride ridesToCheckForThreshold[];
	
	//The "last chance" context.
	public static Context lastChanceContext;
	
	public static LinkedList<String> stringQueue;
	
	//The content view.
	public static Class currentContent;

	public static Fragment currentRidesFragment; //The ordinary rides list fragment reference.

	public static LinkedList<String> cancelledJobsUncollapsedViews;
	
	
}
