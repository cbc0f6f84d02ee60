/*
 * Shows the driver's assigned rides in a pull-to-refresh list, with a navigation drawer for duty,
 * snooze, profile and logout. Full job lists from the socket or the starting intent go through
 * handleIncomingJobsList, which reconciles two maps keyed by confirmation number (rides and their
 * views) and then asks a throttled sort to rebuild the list containers on the main thread; single
 * status updates patch one entry. Static fields set in onCreate and onResume let the static duty
 * and logout helpers reach the latest instance. A timer checks location services and the socket
 * every 5 seconds, and left-stop and left-location alerts act after a 30-second countdown.
 */
package com.mivetix.tangodriver.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.adapters.NavDrawerListAdapter;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DriverHelper;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.MagicAppRestart;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.RouteTracker;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.SphericalUtil;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.DriverModel;
import com.mivetix.tangodriver.models.NavDrawerItem;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.Ride.RideStatus;
import com.mivetix.tangodriver.models.StaticDriver;
import com.mivetix.tangodriver.res.TransitDriverResources;
import com.mivetix.tangodriver.services.BetterLocationManager;
import com.mivetix.tangodriver.services.DriverService;
import com.mivetix.tangodriver.services.DriverServiceException;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.JobAlertProvider;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DisableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCurrentJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.DriverLeftStopEvent;
import com.mivetix.tangodriver.services.events.ottoevents.DutyStatusErrorFromBackend;
import com.mivetix.tangodriver.services.events.ottoevents.DutyUpdateReceived;
import com.mivetix.tangodriver.services.events.ottoevents.EnableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.LocationServicesDisabledEvent;
import com.mivetix.tangodriver.services.events.ottoevents.RefreshDriverImageEvent;
import com.mivetix.tangodriver.services.events.ottoevents.StatusUpdateReceived;
import com.mivetix.tangodriver.services.events.ottoevents.TriggerJobListRefreshEvent;
import com.mivetix.tangodriver.services.http.HttpClientProvider;
import com.mivetix.tangodriver.services.login.AuthorizeModel;
import com.mivetix.tangodriver.services.login.LoginException;
import com.mivetix.tangodriver.services.login.LoginProvider;
import com.mivetix.tangodriver.view.Common;
import com.mivetix.tangodriver.view.RideView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import in.srain.cube.views.ptr.header.StoreHouseHeader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class: RidesListActivity
 * 
 * Description: Activity dedicated to showing Rides assigned to Drivers
 * 
 */
public class RidesListActivity extends ActionBarActivity {


	// declarations

	public static ImageLoader imageLoader;	
    static String TAG = "RidesListActivity";
    /**
     * Static copy of the newest instance, set in onCreate and onResume. The static helpers
     * (toggleDuty, toggleOffDuty, hardLogout, updateDutyButton) and the sidebar listeners build
     * their SessionManager and toasts from it, so they depend on an instance having been created
     * first.
     */
    public static Context msfContext;
    /**
     * Set only in onCreate; hardLogout finishes this instance and hands it to MagicAppRestart.
     */
    static Activity act;
    /**
     * Written only inside the runnable posted by showRidesOrNoRidesAssigned, so it can trail the
     * latest call by one main-thread pass; it is read for logging when a refresh completes.
     */
    ScreenState currentScreenState;
	/**
	 * True from onRefreshBegin until onUIRefreshComplete; while it is set, checkCanDoRefresh
	 * refuses to start another pull.
	 */
	boolean blockExtraUISort = false;

	
	// timer tracking
	GregorianCalendar timeCreated;
	
	
	// ride lists
	private ArrayList<Ride> mInProgress;
    /**
     * Filled by the first pass of handleIncomingJobsList; this class never clears them, so they
     * hold rides from every batch received since the screen was created.
     */
    private ArrayList<Ride> mCompleted;

	
	// nav drawer title
	private CharSequence mDrawerTitle;

	
	// used to store app title
	private CharSequence mTitle;

	
	// slide menu items
	private String[] navMenuTitles;
	/**
	 * Read for resource ids in onCreate and recycled right after, so it cannot be read again
	 * later.
	 */
	private TypedArray navMenuIcons;
	/**
	 * Its order defines the drawer positions, which change with the feature flags; displayView
	 * maps a position back to a screen through the item's title.
	 */
	private ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;

	
	// nav drawer
	private DrawerLayout mDrawerLayout;
	/**
	 * Static handle on the drawer so static methods such as updateDutyButton and toggleDuty can
	 * look up the sidebar views; it is null until onCreate runs.
	 */
	private static DrawerLayout msDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;	
	RelativeLayout linearLayout;	
	/**
	 * Rebound from msDrawerLayout by updateDutyButton, toggleDuty(boolean) and
	 * setupSidebarListeners before each use.
	 */
	private static LinearLayout mDutyControl;	

	LinearLayout internalRidesListLL;
	LinearLayout ptrLinearLayout;
	LinearLayout ptrNoRidesLinearLayout;
	/**
	 * Its vertical scroll offset decides whether a pull-down starts a refresh or just scrolls the
	 * list.
	 */
	ScrollView internalScrollView;



	BetterLocationManager betterLocationManager;	
	private HashMap<String, Thread> onLocationCheckerThreads;
	LinearLayout rideframeInProgressLL;
	LinearLayout rideframeUpcomingLL;
	LinearLayout rideframeCompletedLL;
	LinearLayout rideframeActiveLL;
	LinearLayout rideframeInActiveLL;
	LinearLayout rideframeUnknownLL;
	/**
	 * Rides currently listed, keyed by confirmation number, kept in step with
	 * rideViewsShowingOnScreen: a key is added to both maps together and removed from both
	 * together, because the sorters fetch each ride's view by the same key.
	 */
	HashMap<String, Ride> ridesShowingOnScreen;
	HashMap<String, RideView> rideViewsShowingOnScreen;
	Context mContext;
	/**
	 * The last job-list event handled, compared by reference so the very same event object is not
	 * processed twice.
	 */
	DriverCurrentJobsReceived lastData;
	/**
	 * Limits the backend duty error alert to one showing; cleared when duty is toggled or an
	 * on-duty state arrives.
	 */
	public static boolean hasShownDutyRefreshError=false;
	PtrFrameLayout ptrFrameLayout;
	/**
	 * Last pull percent reported by onUIPositionChange, read when the pull UI resets.
	 */
	float lastYPos;
	/**
	 * Time of the last sort scheduled by delayedSortRideListByStatus; calls within 500 ms of it
	 * are dropped.
	 */
	GregorianCalendar lastSortTime;
	/**
	 * Set once, on the first sort, and compared with the current time by both sort methods.
	 */
	GregorianCalendar lastListSort;
	MainThreadEventBus mainThreadEventBus;
	Toast easterToast;
	AlertDialog snoozeDialog;
	AlertDialog locationDialog;
	/**
	 * Built in onCreate; the 5-second checker sends it an empty message whenever location services
	 * are found off.
	 */
	Handler locationHandler;
	TextView testtv1;
	TextView testtv2;
	/**
	 * Set on the first resume or after any refresh completes; later resumes use it to schedule an
	 * extra job-list request.
	 */
	boolean hasRefreshedSinceStart = false;
	
	
	// debug mode tap counter
	int neededEasterTaps = 20;
	/**
	 * Version-label taps counted toward debug mode; reset to zero on success or 4 seconds after it
	 * reaches 8.
	 */
	int easterCounter = 0;
	
	
	/**
	 * Header text that the location event handlers rewrite; both handlers do nothing while it is
	 * null.
	 */
	public static TextView mainHeaderTextView;

	
	
	
	
	
	/*
	 * UTILS
	 */

		@SuppressWarnings("unused")
		@SuppressLint("NewApi")
		public static void setDrawerLeftEdgeSize (Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {   
		    // Widens the strip at the drawer's left edge where a drag opens it, by reading and
		    // writing private fields of the support DrawerLayout and its ViewDragHelper through
		    // reflection. If a field is missing or access is refused, the exception is swallowed
		    // and the edge keeps its default width.
		    if (activity == null || drawerLayout == null) return;	    
		    try {	    
		        // Find ViewDragHelper and set it accessible	        
		    	Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");	        
		    	leftDraggerField.setAccessible(true);	        
		    	ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);  
		        // Find edge size and set it accessible	        
		        Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");	        
		        edgeSizeField.setAccessible(true);	        
		        int edgeSize = edgeSizeField.getInt(leftDragger);  
		        // Set new edge size	        
		        Point displaySize = new Point();	        
		        activity.getWindowManager().getDefaultDisplay().getSize(displaySize);	        
		        // The edge only grows: on a display 1080 px wide with a percentage of 0.3 the new
		        // width is max(current, 324), so a default edge of 40 px becomes 324 px while a
		        // larger one stays.
		        edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (displaySize.x * displayWidthPercentage)));	    
		    } catch (NoSuchFieldException e) {	    
		    } catch (IllegalArgumentException e) {	    
		    } catch (IllegalAccessException e) {	    
		    }	
		}


		// shortcut function for toggling duty
	
			public static void toggleDuty(){
				// Sends the opposite of the duty state last received from the backend. The button
				// does not change here; it changes only when dutyUpdateReturned stores the answer
				// and calls updateDutyButton, so two taps before the answer both send the same
				// value.
				SessionManager manager = new SessionManager(msfContext);
				LinearLayout layout = (LinearLayout) mDutyControl.findViewById(R.id.state_enabled);
				hasShownDutyRefreshError=false;
				
				try {
					Console.e(TAG, "1 im setting duty to " + !Global.onDuty);
					DriverSocketClient.setOnDuty(!Global.onDuty, manager.getCarId());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		public static void toggleDuty(boolean dutyIN){
			SessionManager manager = new SessionManager(msfContext);
			// The new duty value is computed once when this method runs, so every click on the
			// listener installed below sends that same value rather than the state at the time of
			// the click.
			boolean duty = !Global.onDuty;
			
			mDutyControl = (LinearLayout) msDrawerLayout.findViewById(R.id.dutyControl);
			
			mDutyControl.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						try {
							DriverSocketClient.setOnDuty(duty, manager.getCarId());
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				});
			}
		
		
			public static void toggleOffDuty(){
				// Always requests off duty for the car stored in the session; errors are only
				// printed.
				SessionManager manager = new SessionManager(msfContext);
				
				try {
					Console.wtf(TAG, "282 im setting duty to false");
					DriverSocketClient.setOnDuty(false, manager.getCarId());
				} catch (DriverServiceException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		
		
		// updates the duty
				public static void updateDutyButton(){
				try{
					// The views are found through the static drawer layout, so a call before
					// onCreate has set msDrawerLayout throws NullPointerException here; it is
					// caught below and the whole method is retried every 2 seconds until the
					// lookup succeeds.
					mDutyControl = (LinearLayout) msDrawerLayout.findViewById(R.id.dutyControl);
					final LinearLayout viewEnabled = (LinearLayout) mDutyControl.findViewById(R.id.state_enabled);
					final LinearLayout viewDisabled = (LinearLayout) mDutyControl.findViewById(R.id.state_disabled);
					// The visible changes are posted to the main thread, so this method can be
					// called from socket callbacks and timers as well as from the UI.
					UIThreadProvider.postAction(new Runnable(){
						public void run(){
							Console.wtf(TAG, "duty = " + Global.onDuty);
			
							if(Global.onDuty) {
								Common.setBackgroundDrawable(msfContext, mDutyControl, R.drawable.duty_control_enabled_drawable);
								viewEnabled.setVisibility(View.VISIBLE);
								hasShownDutyRefreshError=false;
								viewDisabled.setVisibility(View.GONE);
							} else {
								Common.setBackgroundDrawable(msfContext, mDutyControl, R.drawable.duty_control_disabled_drawable);
								// The previous state is read from the views themselves: the
								// enabled panel still being visible means the driver was on duty,
								// so the off-duty toast appears only on an on-to-off change and
								// not on repeated off-duty updates.
								boolean hasDutyChanged = (viewEnabled.getVisibility()==View.VISIBLE);
								if(hasDutyChanged)
								{
									Console.wtf(TAG, "god20");
									UIThreadProvider.postActionDelayed(new Runnable(){
			
											@Override
											public void run() {
												Console.wtf(TAG, "god30");
												if(msfContext!=null)
												{
													Console.wtf(TAG, "god40");
													FormHelper.showLongToast(msfContext, "You have been set OFF DUTY");
												}
											}
		
										}, 0);
								}
								viewDisabled.setVisibility(View.VISIBLE);
								viewEnabled.setVisibility(View.GONE);
							}
							// Records that a duty state from the backend has been applied to the
							// screen at least once.
							Global.dutyWasReturnedAndSet=true;
							mDutyControl.invalidate();
						}
					});
				} catch (NullPointerException npe)
				{
					Console.wtf(TAG, "OnDuty caught npe" + npe.getMessage());
					
					UIThreadProvider.postActionDelayed(new Runnable(){
		
						@Override
						public void run() {
							updateDutyButton();
						}
		
					}, 2000);
				}
			}
		
		
		
		/**
		 * Ends the session and tears down the location, socket and HTTP clients, rewrites the
		 * hardlogout marker file with the value yes, sets Global.closeAppNow, finishes the
		 * instance held in act and restarts the app through MagicAppRestart. Any exception skips
		 * the remaining steps and is only printed.
		 */
		public static void hardLogout()
		{
			try{
				SessionManager manager = new SessionManager(msfContext);
				manager.logoutUser();
		
				BetterLocationManager.disconnectClient();
				DriverSocketClient.disconnectClient();
				HttpClientProvider.destroy();
		
				if(Utils.checkForFile(msfContext, "hardlogout"))
				{
					Utils.deleteInternalFile(msfContext, "hardlogout");
				}
		
				Utils.writeIntoInternalStorage(msfContext, "hardlogout", "yes");
				Global.closeAppNow=true;
				if(act!=null)
				{
					act.finish();
				}
				MagicAppRestart.doRestart(act);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		
		// generics used for hashmap sort
		public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(Map<K, V> map)
	    {
	        // Returns the entries ordered by ascending value in a LinkedHashMap, whose iteration
	        // keeps insertion order. Collections.sort is stable, so equal values keep the order in
	        // which the source map iterated, which for a HashMap is unspecified. Example: {A=30,
	        // B=10, C=20} comes back as B, C, A.
	        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(map.entrySet());
	        Collections.sort(list, new Comparator<Map.Entry<K, V>>()
	        {
	            @Override
	            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2)
	            {
	                return (o1.getValue()).compareTo(o2.getValue());
	            }
	        });
	
	        LinkedHashMap<K, V> result = new LinkedHashMap<K, V>();
	        for (Map.Entry<K, V> entry : list)
	        {
	            result.put(entry.getKey(), entry.getValue());
	        }
	        return result;
	    }
	
	
		// makes sure driver socket service is running
		private void checkDriverService(){
	
			// Starts DriverService when the service is not running or its socket is not connected;
			// starting a service that is already running just delivers another start request to
			// it. Called by the 5-second checker after location has stayed off for several ticks.
			try{
				if(DriverHelper.isMyServiceRunning(RidesListActivity.this) && DriverSocketClient.isConnected()) {
					Console.i(TAG, "Driver Service is running!");
				} else {
					Console.i(TAG, "Driver Service is not running!");
					Intent i = new Intent(this, DriverService.class);
					startService(i);
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
	
	// socket incoming
	
		@Subscribe
		public void currentJobsReceived(final DriverCurrentJobsReceived driverCurrentJobsReceived) {
			
			// Socket handler for a full job list. Nothing happens until onCreate has assigned
			// ptrFrameLayout, since the bus is registered before the views exist. Setting
			// justReceivedCurrentJobs stops the retry chain started by onUIRefreshBegin, and
			// refreshComplete closes any open pull-to-refresh even when the message was empty.
			Console.wtf(TAG, "Current jobs in");
			if (ptrFrameLayout!=null)
			{
				Console.wtf(TAG, "Current jobs in not null");
	
				if(driverCurrentJobsReceived!=null && driverCurrentJobsReceived.getMessage()!=null) {
					justReceivedCurrentJobs=true;
					handleIncomingJobsList(driverCurrentJobsReceived);
				}
	
	    		
				ptrFrameLayout.refreshComplete();
			}
		}
		/**
		 * Set when a job list arrives and when a refresh completes, cleared when a refresh begins;
		 * the retry chain keeps asking for jobs only while it is false.
		 */
		boolean justReceivedCurrentJobs=false;
		/**
		 * True between onUIRefreshBegin and onUIRefreshComplete; the retry chain and the 60-second
		 * watchdog both check it.
		 */
		boolean isRefereshing = false;
	
			// trigger started here
			@Subscribe
			public void driverRefreshJobListReceived(final TriggerJobListRefreshEvent triggerJobListRefreshEvent) {
				// Asks the socket for the full job list; the reply arrives through
				// currentJobsReceived. driverLeftAStop posts the triggering event after a stop has
				// been closed.
				try {
					DriverSocketClient.getCurrentJobs();
				} catch (DriverServiceException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}		
		
	
			@Subscribe
			public void statusUpdateReceived(StatusUpdateReceived statusUpdateReceived) {
				// Applies a single-ride status message without waiting for a full list. The ride
				// is parsed from the message's Data object and matched by confirmation number
				// against the views on screen; a ride with no view falls back to requesting the
				// whole list. Bad JSON or a missing field ends the work after printing, and the
				// progress dialog is dismissed 2 seconds later in every case.
				try {
					Console.wtf(TAG, "statusUpdateReceived");
					Console.wtf(TAG, statusUpdateReceived.getMessage());
					Ride ride = new Ride(new JSONObject(statusUpdateReceived.getMessage()).getJSONObject("Data"));
		
					if(mContext != null){ 
		
						Console.wtf(TAG, ride.getConfirmationNumber());
	
						final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());
						
						// Takes the first non-null of the visible screen, the application context
						// and this activity's own contexts, for use inside the posted runnable.
						Context context = null;
						if(context==null)
						{
							context=Global.visibleContext;
						}
						if(context==null)
						{
							context=TransitDriverApplication.getContext();
						}
						if(context==null)
						{
							context=getApplicationContext();
						}
						if(context==null)
						{
							context=getBaseContext();
						}
						if(context==null)
						{
							context=this;
						}
						final Context goodContext = context;
						
						if(goodContext != null && rideView!=null)
						{
							// first update ride view
							useUIThread(new Runnable(){
								public void run()
								{
									try {
										// Replaces the stored Ride with the freshly parsed one so
										// the sorter reads the new status; if updating the view or
										// map throws, the whole job list is requested so the
										// screen is rebuilt from the server's copy.
										rideView.updateFields(goodContext, ride);
										ridesShowingOnScreen.remove(ride.getConfirmationNumber());
										ridesShowingOnScreen.put(ride.getConfirmationNumber(), ride);
										delayedSortRideListByStatus("status update 1");
									} catch (Exception e) {
										e.printStackTrace();

										try {
											DriverSocketClient.getCurrentJobs();
										} catch (DriverServiceException ee) 
										{
											ee.printStackTrace();
										} catch (JSONException e1) {
											e1.printStackTrace();
										}
									}
								}
							}, 0);

		
							// then update status list
							useUIThread(new Runnable(){
								public void run()
								{
									// The second sort runs 1000 ms later, past the 500 ms
									// throttle: if the first call was dropped because another sort
									// ran shortly before, this one still places the updated ride
									// in its new group.
									delayedSortRideListByStatus("status update 2");
								}
							}, 1000);
						} else {
							// No view exists for this ride, so a full list is requested and
							// handleIncomingJobsList creates its entry.
							try {
								DriverSocketClient.getCurrentJobs();
							} catch (DriverServiceException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			
				// Posted whatever happened above, so a progress dialog shown for a status change,
				// such as the one from driverLeftOnLocation, closes 2 seconds after the update
				// arrives.
				useUIThread(new Runnable(){
					public void run()
					{
						ProgressService.dismissProgress();
					}
				}, 2000);
			}
	
	
	
	
		
	/*
	 * ON CREATE
	 * (non-Javadoc)
	 * @see android.support.v7.app.ActionBarActivity#onCreate(android.os.Bundle)
	 */
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the screen in a fixed order: bus registration, the location dialog handler, the
		// static and global references, the drawer, the pull-to-refresh list, the sidebar
		// controls, the job list passed in the intent, the duty button, the socket service and the
		// 5-second checker. The two ride maps are created before the intent's list is handled
		// because handleIncomingJobsList reads them.
		super.onCreate(savedInstanceState);

		// Registered before setContentView, so a job-list event can arrive before the views exist;
		// currentJobsReceived checks ptrFrameLayout for that case.
		mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
		mainThreadEventBus.register(this);
		
		setContentView(R.layout.drawer_layout_rides_list);
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);		
		
		mContext=RidesListActivity.this;				
		
		// shows a dialog asking to enable location services
        locationHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Created on the main thread, this Handler uses the main looper, so the checker
            	// can send it messages from its timer thread while the dialog is still built on
            	// the main thread. Each message builds and shows a new dialog, and locationDialog
            	// keeps only the latest one.
            	AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            	dialog.setMessage("Please Enable Location Service");
            	dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialogInterface, int which) {
						// Opens the system screen where location providers are switched on.
						Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						mContext.startActivity(myIntent);
            		}
            	});
            	locationDialog = dialog.create();
            	locationDialog.show();

            }
          };
		
          

		betterLocationManager = new BetterLocationManager(RidesListActivity.this, true);
	
		// These references now point at this instance; the static duty and logout helpers and the
		// sidebar code use them, so a newer instance replaces them in its own onCreate or
		// onResume.
		Global.visibleContext = RidesListActivity.this;
		act=this;
		msfContext=this;
		
		// The screen starts in the no-rides state until the first job list decides otherwise.
		currentScreenState = ScreenState.NO_RIDES;
		mInProgress = new ArrayList<Ride>();
        mCompleted = new ArrayList<Ride>();
        timeCreated = new GregorianCalendar();
		
	
		// get menu titles
		mTitle = mDrawerTitle = getTitle();
		navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
		navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		msDrawerLayout = mDrawerLayout;
		mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
		linearLayout = (RelativeLayout) findViewById(R.id.menu_layout);
		mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
		navDrawerItems = new ArrayList<NavDrawerItem>();
	        
		// add drawer items
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
		// The drawer list has 2 to 4 items depending on these flags, so position 1 is whichever
		// item lands second, not always title index 1. displayView goes by the item's title.
		if(Global.heatMapEnabled)
		{
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));			
		}
		if(Global.onDemandEnabled)
		{
			navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));			
		}
		navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
		
		
		// Recycle the typed array		
		navMenuIcons.recycle();	
		// Built from the filtered item list, so adapter positions match navDrawerItems rather than
		// the full title array.
		adapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
		mDrawerList.setAdapter(adapter);
				
	
		// set default select and position
		mDrawerList.setItemChecked(0, true);
		mDrawerList.setSelection(0);		
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable
				(R.color.orange));
		// The app name is wrapped in an HTML font tag so it shows in white on the orange action
		// bar.
		getSupportActionBar().setTitle(Html.fromHtml("<font color='#FFFFFF'>" +
				getString(R.string.app_name) + "</font>"));
			
		// enable ActionBar app icon to behave as action to toggle nav drawer		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ico_list, R.string.drawer_open, R.string.drawer_close) {
			// Titles swap with the drawer: mDrawerTitle while it is open, mTitle (kept current by
			// setTitle) once it closes.
			public void onDrawerClosed(View view) {				
				super.onDrawerClosed(view);
				getSupportActionBar().setTitle(mTitle);						
			}
	
			public void onDrawerOpened(View drawerView) {				
				super.onDrawerOpened(drawerView);
				getSupportActionBar().setTitle(mDrawerTitle);	
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	
		
		// enable home button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeButtonEnabled(true);
	
	    
		// ride list views
		ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.container);
		ptrLinearLayout = (LinearLayout) findViewById(R.id.ride_list_ptr_LL);
		rideframeInProgressLL = (LinearLayout) findViewById(R.id.ride_list_in_progress_jobs_container_LL);
		rideframeUpcomingLL = (LinearLayout) findViewById(R.id.ride_list_upcoming_jobs_container_LL);
		rideframeCompletedLL = (LinearLayout) findViewById(R.id.ride_list_completed_jobs_container_LL);
		rideframeActiveLL = (LinearLayout) findViewById(R.id.ride_list_active_jobs_container_LL);
		rideframeInActiveLL = (LinearLayout) findViewById(R.id.ride_list_inactive_jobs_container_LL);
		rideframeUnknownLL = (LinearLayout) findViewById(R.id.ride_list_unknown_jobs_container_LL);
		internalScrollView = (ScrollView) findViewById(R.id.internal_scroll_view);
		internalRidesListLL = new LinearLayout(getApplicationContext());
		internalRidesListLL.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ptrLinearLayout.setScrollContainer(false);
		
		// Panel shown instead of the list when a batch has no unfinished rides.
		ptrNoRidesLinearLayout = (LinearLayout) findViewById(R.id.ride_list_ptr_norides_LL);
		
		
	
		// pull to refresh header and logic
		final StoreHouseHeader header = new StoreHouseHeader(this);
        // The header draws the given text as its pull animation; it is registered both as the
        // header view and as a UI handler so it follows the pull progress.
        header.initWithString("Refreshing...");		
        header.setTextColor(getResources().getColor(R.color.white));
        header.setScale(0.8f);
        
        
        ptrFrameLayout.setHeaderView(header);
        ptrFrameLayout.addPtrUIHandler(header);
        ptrFrameLayout.setPtrHandler(new PtrHandler() {

			// A pull may start only while no refresh is running and the inner scroll view is at
			// its top, so dragging down inside a scrolled list scrolls it instead of refreshing.
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				if (!blockExtraUISort && internalScrollView.getScrollY() == 0)
				{
					return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
				}		
				return false;
			}
			
			// Blocks further pulls until the refresh completes, shows a progress dialog and asks
			// the socket for jobs. The reply closes the refresh through currentJobsReceived; if
			// the request throws, the refresh stays open until a retry, a later job list or a duty
			// update calls refreshComplete.
			public void onRefreshBegin(PtrFrameLayout frame) {
				blockExtraUISort=true;
				ProgressService.showProgress(mContext, "Please Wait", false);
				try {
					DriverSocketClient.getCurrentJobs();
				} catch (DriverServiceException | JSONException e) {
					e.printStackTrace();
				}
			}
		});
		ptrFrameLayout.addPtrUIHandler(new PtrUIHandler(){

			public void onUIReset(PtrFrameLayout frame) {
	        	if (lastYPos != 0.00877193) 
	        	{
	        		delayedSortRideListByStatus("UI RESET FIX");
	        	}
			}
			
			// short retry version
			private int driverCurrentJobsRetryInterval = 1000;
			
			// Repeats the job request with a tripling delay while a refresh is open, no list has
			// arrived and the socket is connected. The delay is read when each check is posted, so
			// checks run 1000 ms after the refresh starts, then 3000, 9000 and 27000 ms apart,
			// stopping once a list arrives, the refresh ends or the socket drops. A request that
			// throws ends the chain.
			private void makeSureJobListIsStillTrying()
			{
				UIThreadProvider.postActionDelayed(new Runnable(){
					
					public void run(){
						if(isRefereshing && !justReceivedCurrentJobs && DriverSocketClient.isConnected())
						{
							try {
								DriverSocketClient.getCurrentJobs();
								driverCurrentJobsRetryInterval*=3;
								makeSureJobListIsStillTrying();
							} catch (DriverServiceException e) 
							{
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
				}, driverCurrentJobsRetryInterval);
			}
			

			public void onUIRefreshPrepare(PtrFrameLayout frame) {
				Console.wtf(TAG, "onUIRefreshPrepare ");
			}
			

			// Each refresh starts a fresh retry chain at 1000 ms and a 60-second watchdog that
			// only logs if the refresh is still open by then.
			public void onUIRefreshBegin(PtrFrameLayout frame) {
				justReceivedCurrentJobs = false;
				
				isRefereshing=true;
				driverCurrentJobsRetryInterval = 1000;
				makeSureJobListIsStillTrying();

				UIThreadProvider.postActionDelayed(new Runnable(){
					
					public void run(){
						if(isRefereshing)
						{
							Console.wtf(TAG, "has been refreshing for 60 seconds");
						}
					}
					
				}, 60000);
				
			}
			
			// Clears the refreshing state and reopens pulling; setting justReceivedCurrentJobs
			// here also stops any retry still pending. The progress dialog shown by onRefreshBegin
			// is dismissed 1.5 seconds later.
			public void onUIRefreshComplete(PtrFrameLayout frame) {
				Console.wtf(TAG, "onUIRefreshComplete, screen showing = " + currentScreenState.name());
				isRefereshing=false;
				hasRefreshedSinceStart = true;
				justReceivedCurrentJobs = true;
				if(ridesShowingOnScreen!=null)
				{
					Console.wtf(TAG, "Num rides in hashmap = " + ridesShowingOnScreen.size());
					Console.wtf(TAG, "rides in hashmap = " + ridesShowingOnScreen.keySet().toString());
				}else
				{
					Console.wtf(TAG, "Rides hashmap was null");	
				}
				blockExtraUISort=false;
				ptrFrameLayout.setEnabled(true);
				UIThreadProvider.postActionDelayed(new Runnable(){
					
				public void run(){
					ProgressService.dismissProgress();
				}
			}, 1500);
			}
			
		
			public void onUIPositionChange(PtrFrameLayout frame,
					boolean isUnderTouch, byte status, PtrIndicator indicator) {
				// Keeps the latest pull percent for onUIReset.
				lastYPos = indicator.getLastPercent();
			}
			
		});

		// Library tuning: a resistance of 1.7 makes the header move less than the finger, a pull
		// of 1.2 times the header height is needed to trigger, closing animations take 500 ms,
		// refresh starts on release rather than as soon as the threshold is passed, the loading
		// state lasts at least 250 ms, and the header is not kept open during the refresh.
		ptrFrameLayout.setResistance(1.7f);
		ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
		ptrFrameLayout.setDurationToClose(500);
		ptrFrameLayout.setDurationToCloseHeader(500);
		ptrFrameLayout.setPullToRefresh(false);
		ptrFrameLayout.setLoadingMinTime(250);
		ptrFrameLayout.setKeepHeaderWhenRefresh(false);
		
		
		
		
	
		// start route tracker
		if(Global.activeRoute == null)
		{
			// Route tracking is initialised only when no active route is held.
			RouteTracker.initializeRouteTracker(getApplicationContext());
		}
		

		// empty job queue
		JobAlertProvider.jobQueue = new PriorityQueue<Bundle>(11, JobAlertProvider.OFFER_ORDER);
	 
		// Must run after msfContext, mContext and msDrawerLayout are set above, since the sidebar
		// code reads views and session data through them.
		setupSidebarListeners();
	 
	    // jobs incoming
	    
	    String jobList = getIntent().getStringExtra("JobList");
	    // An optional job list passed as a string in the starting intent; it is only logged here
	    // and handled below once both maps exist.
	    if(jobList!=null)
	    {
	    	Console.i(TAG, "JobList data = " + jobList);
	    }
		if(ridesShowingOnScreen==null){
			ridesShowingOnScreen = new HashMap<String, Ride>();
		}
		if(rideViewsShowingOnScreen==null){
			rideViewsShowingOnScreen = new HashMap<String, RideView>();
		}
		// The intent's list is wrapped in the same event type the socket delivers, so it goes
		// through the same reconciliation as a live update.
		if(jobList != null){
			handleIncomingJobsList(new DriverCurrentJobsReceived(this, jobList));
		}
	 
		// duty button logic
		updateDutyButton();



	
		// do check to make sure our service is running
		if(DriverHelper.isMyServiceRunning(RidesListActivity.this) && DriverSocketClient.isConnected()) {
			Console.i(TAG, "Driver Service is running!");
		} else {
			Console.i(TAG, "Driver Service is not running!");
			Intent i = new Intent(this, DriverService.class);
			startService(i);
		}
		
		// The checker thread only schedules a Timer and then ends; the Timer's own thread runs the
		// checks every 5 seconds.
		if(!gpsCheckerThread.isAlive())
		{
			gpsCheckerThread.start();
		}
		
		// Applies the app font to every view in the window, so it runs after all views have been
		// built and added.
		Utils.setFontAllView((ViewGroup) getWindow().getDecorView());

	}



	@TargetApi(21)
	private void batteryStatus()
	{
	    // Reads the battery's average current through a BatteryManager property added in API 21
	    // and only logs it; the method does not exist on older releases, and the TargetApi
	    // annotation only silences the lint check.
	    BatteryManager mBatteryManager = (BatteryManager) this.getSystemService(Context.BATTERY_SERVICE);
	    int battAverageCurrent = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE);

	    Console.wtf(TAG, "battery average current now = " + battAverageCurrent);
	}
	
	
	/**
	 * Reconciles a full job list with the screen: it parses the Data array, records confirmation
	 * numbers of rides in progress, registers stops waiting for the driver to leave, drops
	 * finished rides, adds views for new rides, updates existing ones, removes rides no longer
	 * listed and schedules a sort. When the event asks for extras it also reloads the driver
	 * config and, under a GPS error, the duty state.
	 */
	private void handleIncomingJobsList(DriverCurrentJobsReceived dataIn)
	{
		// kill current location checkers
		if(onLocationCheckerThreads!=null && onLocationCheckerThreads.size() > 0)
		{
			// Any location checker threads from earlier batches are interrupted before the new
			// batch is read.
			for (String confNum : onLocationCheckerThreads.keySet()) {
				onLocationCheckerThreads.get(confNum).interrupt();					
			}
		}
		
		
		
		// Compared by reference: only the exact object handled last is skipped, while a new event
		// carrying identical text is processed again.
		if(lastData!=null && lastData == dataIn)
		{
			if(lastData==dataIn)
			{
			}
		} else 
		{
			lastData=dataIn;
		
		
		
		
	    // track new jobs here
	    JSONObject newData = null;
	    
	    try 
	    {
			// A message that is not JSON leaves newData null, which skips both passes and falls to
			// the branch below that clears every ride from the screen.
			newData = new JSONObject(dataIn.getMessage());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	  
	    JSONArray rideData = null;
	    if(newData != null){
	    	 try {
				// A missing Data key throws here and is caught at the end of this pass, leaving
				// rideData null with the same result as unreadable JSON.
				rideData = new JSONArray(newData.getJSONArray("Data").toString());

				
				LinkedList<String> rideConfirmNos = new LinkedList<String>();
				LinkedList<Ride> rideAtMadePickupWithStopInProgress = new LinkedList<Ride>();
				
				int numUnusedRides = 0;
				for(int jobIndex=0;jobIndex<rideData.length();jobIndex++){	
					JSONObject job = null;
					try {
						job = rideData.getJSONObject(jobIndex);
						Console.wtf(TAG, "job * " +job.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Ride ride = new Ride(job);
					
					// forces jobs into in progress if acitve status
	        		if (ride.getStatus() == RideStatus.EN_ROUTE || ride.getStatus() == RideStatus.MADE_PICKUP || ride.getStatus() == RideStatus.ON_LOCATION)
	        		{
						// it is in progress 
						mInProgress.add(ride);
						// Rides with status EN_ROUTE, MADE_PICKUP or ON_LOCATION are recorded here
						// first, which makes the check below skip them for the rest of this
						// iteration.
						rideConfirmNos.add(ride.getConfirmationNumber());
					}
	        		
	        		// rides/stops waiting for driver to leave
					if(ride.getStatus() == RideStatus.MADE_PICKUP && ride.isStopInProgress()){
						// MADE_PICKUP rides with a stop in progress are collected so the location
						// manager can watch whether the driver leaves that stop.
						rideAtMadePickupWithStopInProgress.add(ride);
					}
					
					if(!rideConfirmNos.contains(ride.getConfirmationNumber())){    
						
						if (ride.getStatus() == RideStatus.COMPLETED || ride.getStatus() == RideStatus.CANCELLED
								|| ride.getStatus() == RideStatus.CLOSED || ride.getStatus() == RideStatus.UNKNOWN
								|| ride.getStatus() == RideStatus.NO_SHOW) {
							numUnusedRides++;
						}
						
						// sort ride after its determined we arent already sorting it - in this for loop
						if(ride.isInProgress()) {
							if (!mInProgress.contains(ride)) {
								mInProgress.add(ride);
							}
							
							if (!mInProgress.contains(ride)) {
								rideConfirmNos.add(ride.getConfirmationNumber());
							}
						} else {
							if (!mCompleted.contains(ride)) {
								mCompleted.add(ride);
							}
							
							if (!mCompleted.contains(ride)) {
								rideConfirmNos.add(ride.getConfirmationNumber());
							}
						}
					}
					
					// Rebuilt on each iteration, so after the loop the global holds a copy of
					// every number collected from the whole batch.
					Global.activeRideConfirmNos= new LinkedList<String>(rideConfirmNos);
				}
				
				
				if(rideAtMadePickupWithStopInProgress.size() > 0){
					if(stopInProgressManager==null) {
						stopInProgressManager = new BetterLocationManager(this, false) {};
						stopInProgressManager.resetRidesWaitingAtAStopToCheckIfDriverLeft();
					} else {
						// Each waiting stop's latitude and longitude is registered with
						// stopInProgressManager under the ride's confirmation number.
						for(Ride r : rideAtMadePickupWithStopInProgress){
							stopInProgressManager.addToRidesWaitingAtAStopToCheckIfDriverLeft(new LatLng(r.getStopInProgress().getmLatitude(), r.getStopInProgress().getmLongitude()), r.getConfirmationNumber());
						}
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }

	    
	    // sort ride list
	    
		JSONArray unfinishedRideData = null;
	    // Second pass: only rides whose status is not CANCELLED, COMPLETED, LATE_CANCEL, CLOSED,
	    // NO_SHOW or DROPPED_OFF are kept, and their count chooses between the list and the
	    // no-rides panel. Example: five jobs of which two are COMPLETED give 3 rides and the
	    // HAS_RIDES screen.
	    if(rideData != null){
	    	LinkedList<Integer> cancelledJobsToRemove = new LinkedList<Integer>();	    	
	    	JSONArray tempRideData = new JSONArray();
	    	
	    	for(int i=0;i<rideData.length();i++){
	    		try {
					JSONObject rideObject = rideData.getJSONObject(i);		
					Ride ride = new Ride(rideObject);
					
					if(ride.getStatus() == RideStatus.CANCELLED
							|| ride.getStatus() == RideStatus.COMPLETED
							|| ride.getStatus() == RideStatus.LATE_CANCEL
							|| ride.getStatus() == RideStatus.CLOSED
							|| ride.getStatus() == RideStatus.NO_SHOW
							|| ride.getStatus() == RideStatus.DROPPED_OFF)
					{
						cancelledJobsToRemove.add(i);
					} else {
						tempRideData.put(rideObject);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	unfinishedRideData = tempRideData;
	    	int numFoundRides = unfinishedRideData.length();
	
			Console.wtf(TAG, "found " + numFoundRides + " rides");
		    
    	
			// changes screen to assigned if needed
			
	    	if(numFoundRides==0) {
	    		showRidesOrNoRidesAssigned(ScreenState.NO_RIDES, "234");
				
	
	    	} else {
	    		showRidesOrNoRidesAssigned(ScreenState.HAS_RIDES, "123");
	    	}
	
	    	// Snapshot of the keys on screen before this batch; each ride of the batch is struck
	    	// from it, and whatever is left was not in the batch and is removed below. Example: on
	    	// screen {A, B, C}, batch {B, C, D}: D is added, B and C are updated, A is removed.
	    	final LinkedList<String> confnumsOnScreen = new LinkedList<String>();
	    	final LinkedList<String> confnumsHandled = new LinkedList<String>();
	    	
	    	for(String confNum : ridesShowingOnScreen.keySet())
	    	{
	    		confnumsOnScreen.add(confNum);
	    	}
	    	
	    	// One slot per unfinished ride, filled in batch order further down; a ride whose JSON
	    	// fails to read leaves a trailing slot null.
	    	Global.allRides = new Ride[numFoundRides];
	    	
	    	LinkedList<Ride> ridesList  = new LinkedList<Ride>();
	    	for(int i=0;i<numFoundRides;i++){
	    		try {
					JSONObject rideObject = unfinishedRideData.getJSONObject(i);		
					Ride ride = new Ride(rideObject);
					
					ridesList.add(ride);
		        	
		        	if(ridesShowingOnScreen == null){
		        		ridesShowingOnScreen = new HashMap<String, Ride>();
		        	}
		        	if(rideViewsShowingOnScreen == null){
		        		rideViewsShowingOnScreen = new HashMap<String, RideView>();
		        	}
		        	
		        	// A ride not yet shown gets a Ride and a RideView under the same key, keeping
		        	// the two maps in step; a ride that isKnownStatus rejects is neither shown nor
		        	// marked handled.
		        	if(!ridesShowingOnScreen.containsKey(ride.getConfirmationNumber())){
		        		
		        		if(ride.isKnownStatus())
		        		{
			        		ridesShowingOnScreen.put(ride.getConfirmationNumber(), ride);
		        			
			        		RideView rideLayout = new RideView(this, ride);
			        		rideViewsShowingOnScreen.put(ride.getConfirmationNumber(), rideLayout);
			        		confnumsHandled.add(ride.getConfirmationNumber());
		        		}
		        	
		        	} else 
		        	{
		        		// then update layout and ride object
		        		
		        		RideView tempView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());
		    			// For a ride already shown, the view takes all fields of the new data
		    			// while the stored Ride object is kept and only its status is copied in;
		    			// its other fields stay as first received, which also keeps per-ride flags
		    			// such as the stop-alert state across batches.
		    			tempView.updateFields(getApplicationContext(), ride);
		    			Ride updatedRide = ridesShowingOnScreen.remove(ride.getConfirmationNumber());
		        		updatedRide.setStatus(ride.getStatus());
		        		ridesShowingOnScreen.put(ride.getConfirmationNumber(), updatedRide);
		        		
		            	// A ride sent back to NEW leaves both maps, so the next sort, which
		            	// rebuilds every container from the maps, does not add its view again.
		            	// Only the first map.remove returns the view; the later calls pass null,
		            	// and any exception that causes is ignored. The ride stays in
		            	// confnumsHandled, so the removal loop below skips it.
		            	if(ride.getStatus() == RideStatus.NEW){
		            		try{
		            			rideframeInProgressLL.removeView(rideViewsShowingOnScreen.remove(ride.getConfirmationNumber()));
		            		} catch (Exception e) {
		            		}
		            		try{
			            		rideframeUpcomingLL.removeView(rideViewsShowingOnScreen.remove(ride.getConfirmationNumber()));
		            		} catch (Exception e) {
		            		}
		            		try{
			            		rideframeCompletedLL.removeView(rideViewsShowingOnScreen.remove(ride.getConfirmationNumber()));
		            		} catch (Exception e) {
		            		}

		            		try{
			            		rideframeUnknownLL.removeView(rideViewsShowingOnScreen.remove(ride.getConfirmationNumber()));
		            		} catch (Exception e) {
		            		}
			            		ridesShowingOnScreen.remove(ride.getConfirmationNumber());
		            		}
		        		confnumsHandled.add(ride.getConfirmationNumber());
	        		}      		
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	
	        	// Runs after every ride, striking the handled numbers from the snapshot; the
	        	// result equals doing it once after the loop.
	        	for(String confnum : confnumsHandled)
	        	{
	        		if(confnumsOnScreen.contains(confnum))
	        		{
	        			confnumsOnScreen.remove(confnum);
	        		}
	        	}
	        }
	    	
	    	if(ridesList.size()>0)
	    	{
	    		int numRides = ridesList.size();
	    		for(int i = 0; i < numRides; i++)
	    		{
	    			// Moves the rides into the global array in batch order; removeFirst empties
	    			// ridesList as it goes.
	    			Global.allRides[i] = ridesList.removeFirst();
	    		}
	    	}
 
	        // Rides on screen that the batch no longer lists, or now lists with a finished status,
	        // lose their view and their entry here.
	        if(confnumsOnScreen.size() > 0)
	        {
	        	for(String unhandledConfNum : confnumsOnScreen)
	        	{
	        		try
	        		{
	        			try{
		        			rideframeInProgressLL.removeView(rideViewsShowingOnScreen.remove(unhandledConfNum));
		        		} catch (Exception e) {
		        		}
		        		try{
			        		rideframeUpcomingLL.removeView(rideViewsShowingOnScreen.remove(unhandledConfNum));
		        		} catch (Exception e) {
		        		}
		        		try{
			        		rideframeCompletedLL.removeView(rideViewsShowingOnScreen.remove(unhandledConfNum));
		        		} catch (Exception e) {
		        		}

		        		try{
			        		rideframeUnknownLL.removeView(rideViewsShowingOnScreen.remove(unhandledConfNum));
		        		} catch (Exception e) {
		        		}
		        		ridesShowingOnScreen.remove(unhandledConfNum);
	        			
	        		} catch (NullPointerException npe)
	        		{
	        			npe.printStackTrace();
	        			Console.e(TAG, "Trying to remove a ride " + unhandledConfNum + " that we cant find view of");
	        		}
				}
			}

	    } else {
			
			if(ridesShowingOnScreen != null && ridesShowingOnScreen.size() > 0){
				// copy the keys, rides are removed from the map inside the loop
        		for(String confNum : new ArrayList<String>(ridesShowingOnScreen.keySet()))
				{
        			try{
	        			rideframeInProgressLL.removeView(rideViewsShowingOnScreen.remove(confNum));
	        		} catch (Exception e) {
	        		}
	        		try{
		        		rideframeUpcomingLL.removeView(rideViewsShowingOnScreen.remove(confNum));
	        		} catch (Exception e) {
	        		}
	        		try{
		        		rideframeCompletedLL.removeView(rideViewsShowingOnScreen.remove(confNum));
	        		} catch (Exception e) {
	        		}

	        		try{
		        		rideframeUnknownLL.removeView(rideViewsShowingOnScreen.remove(confNum));
	        		} catch (Exception e) {
	        		}
	        		ridesShowingOnScreen.remove(confNum);
				}
        	}
	    }
	

		// The sort is throttled, so when a sort ran within the last 500 ms this batch only updates
		// the maps and its views are placed by the next sort that runs.
		delayedSortRideListByStatus("handle incoming jobs");

		// Extras ride along only on events that request them; the config reload goes through
		// getDriverConfig and its own skip flags.
		if(dataIn.isDoExtras())
		{
			getDriverConfig(RidesListActivity.this);
			// Under a GPS error the duty state is also requested, so the duty button shows what
			// the backend holds.
			if(Global.disableButtonsForGPSError)
			{
				try {
					DriverSocketClient.getOnDuty();
				} catch (DriverServiceException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		}

		if(dataIn.isDoExtras())
		{
			// pass the same data through again without the extras
			UIThreadProvider.postActionDelayed(new Runnable(){

				public void run() {
					dataIn.setDoExtras(false);
					handleIncomingJobsList(dataIn);
				}	
			}, 200);
		}
	}
	
	
	/**
	 * Posts to the main looper even when already on the main thread, so a delay of 0 still runs
	 * the runnable after the current work finishes, never inline.
	 */
	private void useUIThread(Runnable runnable, long delay)
	{
		new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);

	}
			
	/**
	 * Throttles sorting to one per 500 ms and always runs sortRideListByPickupTime on the main
	 * thread. Calls inside the window are dropped, not queued: calls at 0, 300 and 700 ms sort at
	 * 0 and 700 ms only. The first call ever sorts at once because lastSortTime starts null;
	 * sortFrom only appears in the log.
	 */
	private void delayedSortRideListByStatus(String sortFrom){
		if(lastSortTime==null)
		{
			lastSortTime = new GregorianCalendar();
			Console.wtf(TAG, "1 delayed sort called from " + sortFrom);

			useUIThread(new Runnable(){
				
				public void run(){
					sortRideListByPickupTime();
				}
			}, 0);
		}else
		{
			GregorianCalendar nowTime = new GregorianCalendar();
			if(nowTime.getTimeInMillis() - lastSortTime.getTimeInMillis() > 500)
			{
				lastSortTime = new GregorianCalendar();
				Console.wtf(TAG, "2 delayed sort called from " + sortFrom);

				useUIThread(new Runnable(){
					
					public void run(){
						sortRideListByPickupTime();
					}
				}, 0);
			}else{
				Console.wtf(TAG, "extra sort catch");
				// do nothing, a sort was just called
			}			
		}
	}
	

	/**
	 * Re-entry guard shared by both sort methods; every branch of either method sets it back to
	 * false.
	 */
	boolean isSorting = false;

	/**
	 * Lays the rides out by status into the in-progress, upcoming, completed and unknown
	 * containers, using the same isSorting guard and time test as sortRideListByPickupTime.
	 */
	private void sortRideListByStatus(){
		if(!isSorting)
		{

			isSorting = true;
			if(lastListSort==null)
			{
				lastListSort = new GregorianCalendar();
			}
			GregorianCalendar currentTime = new GregorianCalendar();
	
			// Same time test as the pickup-time sort: it passes on the first call, when both times
			// are equal, and on any call more than 250 ms after lastListSort, which is set only
			// while null.
			if(ridesShowingOnScreen.size() > 0 && ((currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() > 250)
					|| (currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() == 0))){
				
				Console.wtf(TAG, "sortRideListByStatus ridesShowingOnScreen.size() > 0");
				
	    		LinkedList<Ride> ridesHandled = new LinkedList<Ride>();
	
	
	            // sorted rides
	    		LinkedList<Ride> ridesCarAssign = new LinkedList<Ride>();
	            LinkedList<Ride> ridesEnRoute = new LinkedList<Ride>();
	            LinkedList<Ride> ridesOnLocation = new LinkedList<Ride>();
	            LinkedList<Ride> ridesMadePickup = new LinkedList<Ride>();
	            LinkedList<Ride> ridesDroppedOff = new LinkedList<Ride>();
	            LinkedList<Ride> ridesCompleted = new LinkedList<Ride>();
	            LinkedList<Ride> ridesCancelled = new LinkedList<Ride>();
	            LinkedList<Ride> ridesClosed = new LinkedList<Ride>();
	            LinkedList<Ride> ridesNoShow = new LinkedList<Ride>();
	            LinkedList<Ride> ridesUnknown = new LinkedList<Ride>();
	    		LinkedList<RideView> allRideViews = new LinkedList<RideView>();
	    		
	            
	            // bucket each ride into its respective queue
	            
	    		for(String confNum : ridesShowingOnScreen.keySet())
	        	{
		            // Status IDs are compared with String.matches, which treats the expected ID as
		            // a regular expression matched against the whole string; the first matching
		            // bucket wins, CANCELLED and LATE_CANCEL share one bucket, and anything else
		            // goes to unknown.
		            if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.CAR_ASSIGN.getStatusID()))
		            {
		            	ridesCarAssign.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.EN_ROUTE.getStatusID()))
		            {
		            	ridesEnRoute.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.ON_LOCATION.getStatusID()))
		            {
		            	ridesOnLocation.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.MADE_PICKUP.getStatusID()))
		            {
		            	ridesMadePickup.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.DROPPED_OFF.getStatusID()))
		            {
		            	ridesDroppedOff.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.COMPLETED.getStatusID()))
		            {
		            	ridesCompleted.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.CANCELLED.getStatusID()) || ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.LATE_CANCEL.getStatusID()))
		            {
		            	ridesCancelled.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.CLOSED.getStatusID()))
		            {
		            	ridesClosed.add(ridesShowingOnScreen.get(confNum));
		            } else if(ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(RideStatus.NO_SHOW.getStatusID()))
		            {
		            	ridesNoShow.add(ridesShowingOnScreen.get(confNum));
		            } else
		            {
		            	ridesUnknown.add(ridesShowingOnScreen.get(confNum));
		            }
	        	}

	            
	            // clear child views
	            
	    		if(rideframeInProgressLL!=null)
	    		{			
		    		// Every child, old labels included, is detached before views are re-added,
		    		// because a view that still has a parent cannot be added to another container.
		    		rideframeInProgressLL.removeAllViews();
		    		rideframeInProgressLL.removeAllViewsInLayout();
		    		rideframeInProgressLL.invalidate();
	    		}
	    		
	    		if(rideframeUpcomingLL!=null)
	    		{			
		    		rideframeUpcomingLL.removeAllViews();
		    		rideframeUpcomingLL.removeAllViewsInLayout();
		    		rideframeUpcomingLL.invalidate();
	    		}
	    		
	    		if(rideframeCompletedLL!=null)
	    		{			
		    		rideframeCompletedLL.removeAllViews();
		    		rideframeCompletedLL.removeAllViewsInLayout();
		    		rideframeCompletedLL.invalidate();
	    		}

	    		if(rideframeUnknownLL!=null)
	    		{			
		    		rideframeUnknownLL.removeAllViews();
		    		rideframeUnknownLL.removeAllViewsInLayout();
		    		rideframeUnknownLL.invalidate();
	    		}
	            
	            // display in progress text
	    		
	    		TextView inProgressLabel = new TextView(getApplicationContext());
	    		inProgressLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		inProgressLabel.setText("In Progress");
	    		
	    		// A group header is added only when at least one ride will appear under it.
	    		if(ridesOnLocation.size() != 0 || ridesEnRoute.size() != 0 || ridesMadePickup.size() != 0)
	    		{
	    			rideframeInProgressLL.addView(inProgressLabel);
	    		}
	    		
	            // add in order by gui layout
	
	    		if(ridesOnLocation.size() != 0){
		    		
		    		for(Ride ride : ridesOnLocation)
		    		{
		    			
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeInProgressLL.addView(rideView);
				    	
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
	    		
	    		if(ridesEnRoute.size() != 0){	    		
		    		for(Ride ride : ridesEnRoute)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeInProgressLL.addView(rideView);

		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
	    		
	    		if(ridesMadePickup.size() != 0){	    		
		    		for(Ride ride : ridesMadePickup)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeInProgressLL.addView(rideView);

		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}

	
	            // display upcoming text
	    		
	    		TextView upcomingLabel = new TextView(getApplicationContext());
	    		upcomingLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		upcomingLabel.setText("Upcoming");

	    		// CAR_ASSIGN rides form the upcoming group.
	    		if(ridesCarAssign.size() != 0)
	    		{
	    			rideframeUpcomingLL.addView(upcomingLabel);
	    		}
	    		
	    		if(ridesCarAssign.size() != 0){
		    		for(Ride ride : ridesCarAssign)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeUpcomingLL.addView(rideView);	    			

		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}

	            
	            // display completed text
	    		
	    		TextView completedLabel = new TextView(getApplicationContext());
	    		completedLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		completedLabel.setText("Completed");
	    		
	    		// The completed group shows dropped-off, completed, closed, no-show and cancelled
	    		// rides in that order.
	    		if(ridesDroppedOff.size() != 0 || ridesCompleted.size() != 0 || ridesClosed.size() != 0 || ridesNoShow.size() != 0 || ridesCancelled.size() != 0)
	    		{
	    			rideframeCompletedLL.addView(completedLabel);
	    		}
	    		
	    		if(ridesDroppedOff.size() != 0){
		    		for(Ride ride : ridesDroppedOff)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeCompletedLL.addView(rideView);
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
	    		
	    		if(ridesCompleted.size() != 0){
		    		for(Ride ride : ridesCompleted)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeCompletedLL.addView(rideView);
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
			
	    		if(ridesClosed.size() != 0){
		    		for(Ride ride : ridesClosed)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeCompletedLL.addView(rideView);
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
	    		
	    		if(ridesNoShow.size() != 0){
		    		for(Ride ride : ridesNoShow)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeCompletedLL.addView(rideView);
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}

	    		if(ridesCancelled.size() != 0){
		    		for(Ride ride : ridesCancelled)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeCompletedLL.addView(rideView);
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
	            

	            // display unknown text
	    		
	    		TextView unknownLabel = new TextView(getApplicationContext());
	    		unknownLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		unknownLabel.setText("Unknown");
	    		
	    		if(ridesUnknown.size() != 0)
	    		{
	    			rideframeUnknownLL.addView(unknownLabel);
	    		}
	    		
	    		if(ridesUnknown.size() != 0){
		    		for(Ride ride : ridesUnknown)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());

		    			rideframeUnknownLL.addView(rideView);	    			

		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}

				// The views are set fully opaque only when every ride in the map was placed;
				// isSorting is released either way.
				if(ridesShowingOnScreen.size()==ridesHandled.size())
				{
					Console.w(TAG, "All rides have been reordered successfully!");
					isSorting = false;
		    		for(RideView rideView : allRideViews)
		    		{
		    			rideView.setAlpha(1);
		    		}
				}else
				{
					Console.w(TAG, "All rides not reordered successfully!");
					isSorting = false;
				}
			} else {
				Console.wtf(TAG, "Rides showing on screen was 0");
				isSorting = false;
			}
		}
	
	}

	
	/**
	 * Rebuilds the list from the maps in pickup-time order: active rides go under an In Progress
	 * header, finished ones are left off, and all others go under Upcoming. Example: A active at
	 * 9:00, with B at 8:30 and C at 10:00 neither active nor finished, gives In Progress [A] and
	 * Upcoming [B, C], and B becomes Global.nextCarAssignConfnum.
	 */
	private void sortRideListByPickupTime(){
		if(!isSorting)
		{
			isSorting = true;
			GregorianCalendar currentTime = new GregorianCalendar();
			if(lastListSort==null)
			{
				lastListSort = currentTime;
			}

			// Passes when more than 250 ms have gone by since lastListSort, or when both times
			// are the same, as on the first call, which sets lastListSort to the current time.
			// lastListSort is set only while null, so after the first 250 ms this check
			// always passes. With an empty map the containers keep their old children; the
			// no-rides screen hides them.
			if(ridesShowingOnScreen.size() > 0 && ((currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() > 250)
					|| (currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() == 0))){
				Console.wtf(TAG, "sortRideListByPickupTime ridesShowingOnScreen.size() > 0");

				// Keyed by confirmation number with the value of the pickup time's getTime(), so
				// sortByValue returns the keys by ascending pickup time.
				HashMap<String, Long> rideTimesHashMap = new HashMap<String, Long>();
	
				for(String confNum : ridesShowingOnScreen.keySet())
	        	{
					rideTimesHashMap.put(ridesShowingOnScreen.get(confNum).getConfirmationNumber(), ridesShowingOnScreen.get(confNum).getPickupTime().getTime());
				}

				LinkedList<RideView> allRideViews = new LinkedList<RideView>();
	    		LinkedList<Ride> ridesHandled = new LinkedList<Ride>();


				// sorted rides
				LinkedList<Ride> ridesActive = new LinkedList<Ride>();
				LinkedList<Ride> ridesInactive = new LinkedList<Ride>();

	            // clear child views

				if(rideframeUnknownLL!=null)
	    		{			
		    		rideframeUnknownLL.removeAllViews();
		    		rideframeUnknownLL.removeAllViewsInLayout();
		    		rideframeUnknownLL.invalidate();
	    		}


				LinkedHashMap<String, Long> map = sortByValue(rideTimesHashMap);
				for(String confNum : map.keySet())
	        	{
					Ride ride = ridesShowingOnScreen.get(confNum);
					// isActive is tested first, so an active ride is placed in the active group
					// even if its status is one of the finished ones tested next.
					if(ride.isActive())
					{
						ridesActive.add(ride);
					
					} else if(ride.getStatus() == RideStatus.CLOSED
							|| ride.getStatus() == RideStatus.COMPLETED
							|| ride.getStatus() == RideStatus.CANCELLED
							|| ride.getStatus() == RideStatus.LATE_CANCEL
							|| ride.getStatus() == RideStatus.NO_SHOW){
						// Finished rides count as handled without getting a view, so the count
						// check below still passes while they stay off screen.
						ridesHandled.add(ride);
					} else 
					{
						ridesInactive.add(ride);
					}
				}
				
				if(ridesInactive.size() > 0){
				// The first upcoming ride in pickup order, published for other screens.
				Global.nextCarAssignConfnum = ridesInactive.peekFirst().getConfirmationNumber();
				}
	            
	            // clear child views
	            
	    		if(rideframeInProgressLL!=null)
	    		{			
		    		// All six containers are emptied, including those filled by
		    		// sortRideListByStatus, so views left by either sort are detached before
		    		// re-adding.
		    		rideframeInProgressLL.removeAllViews();
		    		rideframeInProgressLL.removeAllViewsInLayout();
		    		rideframeInProgressLL.invalidate();
	    		}
	    		
	    		if(rideframeUpcomingLL!=null)
	    		{			
		    		rideframeUpcomingLL.removeAllViews();
		    		rideframeUpcomingLL.removeAllViewsInLayout();
		    		rideframeUpcomingLL.invalidate();
	    		}
	    		
	    		if(rideframeCompletedLL!=null)
	    		{			
		    		rideframeCompletedLL.removeAllViews();
		    		rideframeCompletedLL.removeAllViewsInLayout();
		    		rideframeCompletedLL.invalidate();
	    		}

	    		if(rideframeActiveLL!=null)
	    		{			
		    		rideframeActiveLL.removeAllViews();
		    		rideframeActiveLL.removeAllViewsInLayout();
		    		rideframeActiveLL.invalidate();
	    		}
	    		if(rideframeInActiveLL!=null)
	    		{			
		    		rideframeInActiveLL.removeAllViews();
		    		rideframeInActiveLL.removeAllViewsInLayout();
		    		rideframeInActiveLL.invalidate();
	    		}

	    		if(rideframeActiveLL!=null)
	    		{			
		    		rideframeActiveLL.removeAllViews();
		    		rideframeActiveLL.removeAllViewsInLayout();
		    		rideframeActiveLL.invalidate();
	    		}
	    		if(rideframeInActiveLL!=null)
	    		{			
		    		rideframeInActiveLL.removeAllViews();
		    		rideframeInActiveLL.removeAllViewsInLayout();
		    		rideframeInActiveLL.invalidate();
	    		}

	    		if(rideframeUnknownLL!=null)
	    		{			
		    		rideframeUnknownLL.removeAllViews();
		    		rideframeUnknownLL.removeAllViewsInLayout();
		    		rideframeUnknownLL.invalidate();
	    		}
	    		
	    		TextView inProgressLabel = new TextView(getApplicationContext());
	    		inProgressLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		// The leading space indents the header text inside the container.
	    		inProgressLabel.setText(" In Progress");

	    		if(ridesActive.size() != 0)
	    		{
	    			rideframeActiveLL.addView(inProgressLabel);
	    		}
	    		

				if(ridesActive.size() != 0){		    		
		    		for(Ride ride : ridesActive)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());
		    			rideframeActiveLL.addView(rideView);	    			
		    			
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}

	    		TextView upcomingLabel = new TextView(getApplicationContext());
	    		upcomingLabel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	    		upcomingLabel.setText(" Upcoming");

	    		if(ridesInactive.size() != 0)
	    		{
	    			rideframeInActiveLL.addView(upcomingLabel);
	    		}
	    		
				if(ridesInactive.size() != 0){		    		
		    		for(Ride ride : ridesInactive)
		    		{
		    			final RideView rideView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());
		    			rideframeInActiveLL.addView(rideView);	    			
		    			
		        		ridesHandled.add(ride);		
		    			allRideViews.add(rideView);
		    		}
				}
		
				// Active and upcoming rides plus finished ones make up the handled list, so a full
				// match sets the placed views opaque.
				if(ridesShowingOnScreen.size()==ridesHandled.size())
				{
					Console.w(TAG, "All rides have been reordered successfully!");
					isSorting = false;
		    		for(RideView rideView : allRideViews)
		    		{
		    			rideView.setAlpha(1);
		    		}
				}else
				{
					Console.w(TAG, "All rides not reordered successfully!");
					isSorting = false;
				}
	
			} else {
				Console.wtf(TAG, "Rides showing on screen was 0");

				isSorting = false;
			}
		}
	}
	
	
			// either show rides list or no rides message
	
			private void showRidesOrNoRidesAssigned(final ScreenState screenState, String callingFrom){
				// Switches between the list and the no-rides panel on the main thread, so callers
				// may be on any thread; currentScreenState changes only when the posted runnable
				// runs, and callingFrom is only logged.
				Console.wtf(TAG, "showRidesOrNoRidesAssigned from " + callingFrom);
	
				useUIThread(new Runnable(){
					public void run(){
						if(screenState == ScreenState.HAS_RIDES)
						{
							Console.wtf(TAG, "showing has rides");
							ptrNoRidesLinearLayout.setVisibility(View.GONE);
					    	ptrLinearLayout.setVisibility(View.VISIBLE);
							internalScrollView.setVisibility(View.VISIBLE);

						} else {
					    	Console.wtf(TAG, "showing no rides");
	
							internalScrollView.setVisibility(View.GONE);
							ptrLinearLayout.setVisibility(View.GONE);
					    	ptrNoRidesLinearLayout.setVisibility(View.VISIBLE);
						}
	
				    	currentScreenState = screenState;
					}
				}, 0);
			}	
	
			
			/**
			 * The two screens that showRidesOrNoRidesAssigned switches between.
			 */
			private enum ScreenState{
					NO_RIDES, HAS_RIDES;
			}
	
			
			/**
			 * Disconnects this screen's location client and stops bus delivery to this instance
			 * whenever finish is called, including from logout, failed login and hardLogout; an
			 * activity destroyed without finish skips both steps.
			 */
			@Override
			public void finish() {
				super.finish();
				betterLocationManager.disconnectMyClient();
		        // The catch covers the bus rejecting an unregister of an object it no longer
		        // holds, as on a second finish.
		        if(mainThreadEventBus != null) {
		    		try{
		    			mainThreadEventBus.unregister(this);
		    		} catch(IllegalArgumentException iae) {
		    			iae.printStackTrace();
		    		}
		    	}
			}
	
			
			/**
			 * Re-points the static and global references at this instance, requests the job list
			 * and handles a focus request that may carry a duty change. The delayed request runs
			 * only on a return to the screen: created at 0 s and resumed at 0.1 s gives none,
			 * while a resume at 60 s adds a second request at 63 s after the immediate one below.
			 */
			@Override
			protected void onResume() {
				super.onResume();
				mContext=RidesListActivity.this;
	    		msfContext=RidesListActivity.this;
				Global.visibleContext = RidesListActivity.this;
				Global.forceAutoLoginStop=false;
				Global.welcomeVisible = false;
				Global.rideListActivity = this;
				
				GregorianCalendar nowTime = new GregorianCalendar();
				if(hasRefreshedSinceStart && (nowTime.getTimeInMillis() - timeCreated.getTimeInMillis()) > 5000 )
				{
					Handler h = new Handler(Looper.getMainLooper());
					h.postDelayed(new Runnable(){
						
						public void run() {
							try {
								DriverSocketClient.getCurrentJobs();
							} catch (DriverServiceException | JSONException e) {
								e.printStackTrace();
							}
						}
						
					}, 3000);
				} else
				{
					hasRefreshedSinceStart = true;
				}
				
				// do check to make sure our service is running
				if(DriverHelper.isMyServiceRunning(RidesListActivity.this) && DriverSocketClient.isConnected()) {
					Console.i(TAG, "Driver Service is running!");
				} else {
					Console.i(TAG, "Driver Service is not running!");
					Intent i = new Intent(this, DriverService.class);
					startService(i);
				}
				
			    if(Global.externalStart)
			    {
			    	Global.externalStart=false;
			    	// When Global.externalStart is set the task moves behind other apps and the
			    	// flag is cleared, so only the first resume after it is set does this.
			    	moveTaskToBack(true);
			    }


	
	        	SessionManager sessionManager = new SessionManager(mContext);
			    if(getIntent().hasExtra("ACTION_EXTERNAL_FOCUS"))
			    {
			    	if(getIntent().hasExtra("TURN_DUTY"))
			    	{
			    		boolean duty = false;
			    		// Only true, as a boolean or the exact string "true", turns duty on; any other
			    		// value requests off duty.
			    		if(String.valueOf(getIntent().getExtras().get("TURN_DUTY")).matches("true"))
			    		{
			    			duty=true;
			    		}
			    		
				    	Console.wtf(TAG, "1received external internal duty " + getIntent().getExtras().get("TURN_DUTY"));
				    	Console.wtf(TAG, "2received external internal duty " + duty);
						try {
							DriverSocketClient.setOnDuty(duty, sessionManager.getCarId());
						} catch (DriverServiceException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// asked once: a later resume keeps the duty the driver has chosen since
						getIntent().removeExtra("TURN_DUTY");
			    	}

				    // autoRefresh runs the same path as a manual pull, including the job request
				    // in onRefreshBegin, 1.5 seconds after the resume.
				    useUIThread(new Runnable(){

						public void run() {
			    			ptrFrameLayout.autoRefresh();
						}
			    	}
			    			
			    	, 1500);

			    }
		    	// Always requested on resume, independently of the delayed request above.
		    	try {
					DriverSocketClient.getCurrentJobs();
				} catch (DriverServiceException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}



	    // a focus request reaching the running screen is read from getIntent() in onResume
	    @Override
	    protected void onNewIntent(Intent intent) {
	        super.onNewIntent(intent);
	        setIntent(intent);
	    }

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
	        // Inflate the menu; this adds items to the action bar if it is present.
	        getMenuInflater().inflate(R.menu.activity_ridelist_menu, menu);
	        return super.onCreateOptionsMenu(menu);
	    }

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
			Console.wtf(TAG, "onOptionsItemSelected " + item.getTitle());
	        // Pass the event to ActionBarDrawerToggle, if it returns
	        // true, then it has handled the app icon touch event
	        if (mDrawerToggle.onOptionsItemSelected(item)) {
	            return true;
	        }
	    	
	    	switch(item.getItemId())
	    	{
		        // open the rides map
		        case R.id.action_gotomap:
				    // The map screen receives Global.allRides, the array built from the last job
				    // batch, and opens only while no GPS error is flagged.
				    if(!Global.disableButtonsForGPSError)
				    {
						Intent intent = new Intent(this, RidesMapActivity.class);
	                	intent.putExtra("recentJSONStr", Global.allRides);
						
						startActivity(intent);
				    }
				    break;
	
		        default:
		            break;
	    	}
	        
	        return super.onOptionsItemSelected(item);
	    }
	
	    @Override
	    public void setTitle(CharSequence title) {
	        mTitle = title;
	        getSupportActionBar().setTitle(mTitle);
	    }
	
	    /**
	     * When using the ActionBarDrawerToggle, you must call it during
	     * onPostCreate() and onConfigurationChanged()...
	     */
	
	    @Override
	    protected void onPostCreate(Bundle savedInstanceState) {
	        super.onPostCreate(savedInstanceState);
	        // Sync the toggle state after onRestoreInstanceState has occurred.
	        mDrawerToggle.syncState();
	    }
	
	    @Override
	    public void onConfigurationChanged(Configuration newConfig) {
	        super.onConfigurationChanged(newConfig);
	        // Pass any configuration change to the drawer toggls
	        mDrawerToggle.onConfigurationChanged(newConfig);
	    }
		
		/**
		 * Closes the drawer, then opens the chosen screen 300 ms later, so the close starts before
		 * the screen changes.
		 */
		private class SlideMenuClickListener implements ListView.OnItemClickListener {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				mDrawerLayout.closeDrawer(linearLayout);
				UIThreadProvider.postActionDelayed(new Runnable(){
					
					public void run(){
						displayView(position);
					}
					
				}, 300);
			}
		}	
		
	
		/**
		 * Opens the screen for the selected nav drawer list item
		 * */
		private void displayView(int position) {
			mDrawerList.setItemChecked(position, true);
			mDrawerList.setSelection(position);


			// The list position shifts with the feature flags, so the item's title picks the screen.
			switch (Arrays.asList(navMenuTitles).indexOf(navDrawerItems.get(position).getTitle())) {
			// Title index 3 opens PastRidesListActivity; every other title, including index 0 and
			// the optional entries, opens nothing here.
			case 3:
				Intent intent = new Intent(this, PastRidesListActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				break;
			default:
				break;
			}
		}
		
	    @Override
	    public void onBackPressed() {
	        // Back only closes the drawer and never calls super, so the back key never leaves this
	        // screen.
	        mDrawerLayout.closeDrawer(GravityCompat.START);
	    }
	    
	    
	    // reloads the driver image in the sidebar
	    
	    @Subscribe
	    public void refreshDriverImageEvent(RefreshDriverImageEvent evt)
	    {
	    	// Reloads the sidebar photo from the URL stored in the session, but only when the
	    	// static imageLoader has been assigned; it is destroyed and initialised again with a
	    	// configuration built from the event's context first. A null, empty or literal null
	    	// value leaves the current image in place.
	    	final Context context = evt.getContext();
			final SessionManager manager = new SessionManager(context);
			String picture = manager.getDriverImage();

            final ImageView driverImage = (ImageView) msDrawerLayout.findViewById(R.id.imageDriver);

			if(picture!=null)
			{
				if(!picture.equals("null") && picture.length() > 0){

	                // The stored value is the image's whole URL.
	                String url = manager.getDriverImage();
	                
	    			ImageLoaderConfiguration.Builder imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context);
	    	        if(imageLoader!=null)
	    	        {
	    	        	imageLoader.destroy();
	    		        imageLoader.init(imageLoaderConfiguration.build());
	    		        
	    		        DisplayImageOptions options = new DisplayImageOptions.Builder()
	    		        .cacheInMemory()
	    		        .cacheOnDisc()
	    		        .build();
	    		        // Caches in memory and on disk; on completion the listener sets the bitmap
	    		        // itself, and a failure is only logged, leaving the old image.
	    		        imageLoader.displayImage(url, driverImage, options, new ImageLoadingListener(){

	    					@Override
	    					public void onLoadingCancelled(String imageUri, View view) {
	    					}

	    					@Override
	    					public void onLoadingComplete(String imageUri, View view,
	    							final Bitmap loadedImage) {
	    						driverImage.setImageBitmap(loadedImage);
	    					}

	    					@Override
	    					public void onLoadingFailed(String imageUri, View view,
	    							final FailReason failReason) {
	    						Console.wtf(TAG, "loading failed " + failReason.toString());
	    						
	    					}

	    					@Override
	    					public void onLoadingStarted(String imageUri, View view) {
	    					}
	    		        	
	    		        });
	    	        }
	            }
			}
            msDrawerLayout.invalidate();
	    }
	    
    	// update header text
		
    	@Subscribe
    	public void locationServicesFoundDisabled(LocationServicesDisabledEvent evt)
    	{
    		// The checker posts this event every 5 seconds while location is off. The header
    		// warning is set each time, but gpsDisabled is sent once per outage: the flags set
    		// after it stop later events from repeating it until EnableButtonsRequest clears them.
    		// If gpsDisabled throws, the flags stay unset and the next event tries again.
    		if(mainHeaderTextView!=null)
    		{
    			UIThreadProvider.postAction(new Runnable(){
    				public void run(){
		    			mainHeaderTextView.setText("APP DISABLED: TURN ON GPS!!!");
		    			if(!Global.disableButtonsForGPSError)
			    		{
			    			try
			    			{
			    				DriverSocketClient.gpsDisabled();
			    				didSendGPSError=true;
			    				Global.disableButtonsForGPSError=true;
			    			} catch (DriverServiceException | JSONException e) { 
								e.printStackTrace();
							} 
			    		}
    				}
    			});
    		}
    	}
    	
    	@Subscribe
    	public void locationServicesEnabled(EnableButtonsRequest evt)
    	{
    		// Restores the header and clears both GPS error flags, which re-enables the buttons
    		// that check Global.disableButtonsForGPSError and lets the next outage be reported
    		// again.
    		if(mainHeaderTextView!=null)
    		{
    			UIThreadProvider.postAction(new Runnable(){
    				public void run(){
    					mainHeaderTextView.setText("Tango Driver");
    					didSendGPSError=false;
						Global.disableButtonsForGPSError=false;
    				}
    			});
    		}
    	}
    	
    	/**
    	 * Mirrors Global.disableButtonsForGPSError for this screen: set when gpsDisabled has been
    	 * sent, cleared when buttons are re-enabled.
    	 */
    	boolean didSendGPSError = false;
    	/**
    	 * Set by Still Waiting in driverLeftOnLocation; the dismiss listener reads and clears it,
    	 * so one press cancels one advance to MADE_PICKUP.
    	 */
    	boolean didAcknwledgeNO=false;
    	
    	// checks location services and the socket connection every 5 seconds
    	Thread gpsCheckerThread= new Thread(new Runnable(){

			@Override
			public void run() {
		    	// The named Timer has its own thread, so this thread ends right after scheduling,
		    	// and the checks below run on the Timer thread rather than the main thread.
		    	final Timer timer = new Timer("OnScreenStatusCheckerTimer");
                TimerTask timerTask = new TimerTask(){
        		    
       		        @SuppressWarnings("unused")

					@Override
					public void run()
					{
				    	// This screen is gone (finished, or replaced by a new instance on a configuration
				    	// change): stop, or this thread reconnects the socket after a logout.
				    	if(isFinishing() || isChangingConfigurations())
				    	{
				    		timer.cancel();
				    		return;
				    	}
				    	// Each tick handles only the first failing condition: location off posts
				    	// the disabled events and a dialog message; location on but socket down
				    	// starts a new OAuth connection; both fine resets the counter and
				    	// re-enables the buttons.
				    	if(!ConnectivityChecker.isLocationProviderEnabled(getApplicationContext()))
				    	{
				    		MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
	    					bus.post(new LocationServicesDisabledEvent());
				    		bus.post(new DisableButtonsRequest("00000"));
				    		Console.v(TAG, "locServ Disabled");
				    		
				    		// A message goes out on each tick, so locationHandler shows another
				    		// dialog every 5 seconds while location stays off.
				    		locationHandler.sendEmptyMessage(0);
				    		// Counts ticks with location off; it resets only in the all-fine
				    		// branch. With ticks at 1, 6, 11 and 16 seconds, the fourth tick
				    		// (count 4) is the first to dismiss progress and check the driver
				    		// service, and each later tick repeats that.
				    		progressUpWhileDisconnectedCount++;
				    		if(progressUpWhileDisconnectedCount > 3)
				    		{
				    			ProgressService.dismissProgress();
				    			checkDriverService();
				    			Console.v(TAG, "locServ Disabled in IF");
				    		}


				    	}
				    	else if(!DriverSocketClient.isConnected())
				    	{
				    		// Falls back to the application context when no screen context is
				    		// held.
				    		if(mContext==null)
                            {
                                mContext=getApplicationContext();
					    		Console.v(TAG, "locServ Disabled in ELSE IF ");


                            }
				    		// Tried again on every tick while the socket stays disconnected.
				    		DriverSocketClient.initializeClientOAuth(mContext);
				    	}
				    	else
				    	{
				    		progressUpWhileDisconnectedCount=0;
				    		MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
			    			bus.post(new EnableButtonsRequest("00000")); 
				    		Console.v(TAG, "locServ Enabled");

				    	}
				    	
				    }
                
                };
                
                // First check after 1 second, then every 5 seconds, timed from the scheduled start
                // of each run rather than from the end of the previous check.
                timer.scheduleAtFixedRate(timerTask, 1000, 5000);  
			}
    		
    	});
    	
    	@Subscribe
    	public void dutyDisabledError(DutyStatusErrorFromBackend evt)
    	{
    		// Shows the backend's duty error at most once until hasShownDutyRefreshError is
    		// cleared by a duty toggle, an on-duty update or an on-duty button refresh.
    		if(msfContext!=null)
    		{
	    		if(!hasShownDutyRefreshError)
    			{
	    			hasShownDutyRefreshError=true;
		    		FormHelper.formAlert(msfContext, "Duty Error", evt.getmMessage(), new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
						}
		    			
		    		});
    			}
	    		
    		}
    	}
    	
    	int progressUpWhileDisconnectedCount=0;
    	
    	@Subscribe
    	public void dutyUpdateReturned(DutyUpdateReceived evt)
    	{
    		// Stores the backend's duty state, redraws the drawer button from it and closes any
    		// open pull-to-refresh, such as the one autoRefresh starts on a focus request.
    		Global.onDuty = evt.isOnDuty;
   		
    		
    		if(evt.isOnDuty())
    		{
    			hasShownDutyRefreshError=false;

    		}
    		
	    	updateDutyButton();
	    	
			ptrFrameLayout.refreshComplete();
    	}
    	
    	
    	// loads the driver config, logging in again if it fails
    	public void getDriverConfig(final Context context)
    	{
    		// Skipped while Global.justAfterCloseoutFlag or Global.appJustLoggedInFlag is set, and
    		// the skip clears appJustLoggedInFlag. Example: right after login the first call only
    		// clears the flag and the next call loads the config.
    		if(!Global.justAfterCloseoutFlag && !Global.appJustLoggedInFlag)
    		{
    			Console.wtf(TAG, "getDriverConfig");
    			TransportationJSONClientUsage.getDriverConfigOAuth(context, new TransportationJsonResponseHandler.TransportationCallback() {

    				@Override
    				public void onStart() {
    					super.onStart();
    				}

    				@Override
    				public void onSuccess(JSONObject data) {
    					super.onSuccess(data);
    					// Checked again on success because the closeout flag can be set while the
    					// request is running.
    					if(!Global.justAfterCloseoutFlag)
    					{
    						Console.wtf(TAG, "config setting driver variables " + data.toString());
    						DriverHelper.setDriverVariables(context, data);
    						StaticDriver.setDriver(new DriverModel(data));
    					}
    				}

    				@Override
    				public void onFailure(String message) {
    					super.onFailure(message);
    					SessionManager sessionManager = new SessionManager(context);
    					// A failed config request triggers a new login with the email and password
    					// stored in the session.
    					LoginProvider.loginV2("RideListActivity1", context, sessionManager.getEmail(), sessionManager.getPassword(), new LoginProvider.Callback() {

    						@Override
    						public void onLoginSuccess(AuthorizeModel model, String responseBody) {
    							// The new authorisation is saved, job alert times are reset, and
    							// the socket is reconnected on a separate thread before the config
    							// is loaded again.
    							final SessionManager sessionManager = new SessionManager(mContext);
    							sessionManager.setAuthorizationModel(model);
    							JobAlertProvider.jobQueueTimes = new HashMap<>();
    							Global.authorizeModel = model;
    							
    							// reconnect the socket, then reload the config
    							Thread socketThread = new Thread(new Runnable() {

    								@Override
    								public void run() {
    									// The socket is dropped first so a fresh connection is
    									// made; if the new connection fails this screen finishes,
    									// otherwise the config load is retried on the main thread
    									// with the same context.
    									DriverSocketClient.disconnectClient();
    									boolean socketConnected = DriverSocketClient.isConnected();
    									if(!socketConnected)
    									{
    										socketConnected = DriverSocketClient.initializeClient(context, sessionManager.getDriverID());
    									}
    									if(socketConnected)
    									{
    										UIThreadProvider.postAction(new Runnable() {
    											public void run() {
    												getDriverConfig(context);
    											}
    										});
    									} else
    									{
    										UIThreadProvider.postAction(new Runnable() {
    											public void run() {
    												finish();
    											}
    										});
    									}
    								}
    							}, "Socket Connection Thread");
    							socketThread.start();
    						}

    						@Override
    						public void onLoginFailure(LoginException exception) {
    							// A failed login ends the session much like the sidebar logout,
    							// without the reloginstop marker or the justLoggedOut extra, then
    							// opens LandingActivity as a new task, clearing the screens above
    							// it, and finishes this one.
    							Global.loginButtonPressed = false;
    							Global.didJustLogout = true;
    							Global.didUserJustLogOut = true;
    							Global.appJustLoggedInFlag = false;
    							Context context = mContext;
    							SessionManager manager = new SessionManager(context);
    							manager.logoutUser();
    							DriverSocketClient.disconnectClient();
    							HttpClientProvider.destroy();
    							if(Utils.checkForFile(context, "notificationstopper"))
    							{
    								Utils.deleteInternalFile(context, "notificationstopper");
    							}
    							Utils.writeIntoInternalStorage(context, "notificationstopper", "stop");
    							SharedPreferences sharedPreferences = context.getSharedPreferences("transit_driver_preferences", Context.MODE_PRIVATE);
    							// commit writes synchronously, so the flag is stored before
    							// LandingActivity starts.
    							sharedPreferences.edit().putBoolean("logoutLogin", true).commit();
    							Intent intent = new Intent(context, LandingActivity.class);
    							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    							startActivity(intent);
    							finish();
    						}
    					});
    				}

    				@Override
    				public void onFinish() {
    					super.onFinish();
    					// Once the config request ends, the progress dialog is dismissed and the
    					// duty state requested, so the duty button follows any change the new
    					// config brings.
    					ProgressService.dismissProgress();
    					try {
    						DriverSocketClient.getOnDuty();
    					} catch (DriverServiceException e) {
    						e.printStackTrace();
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    				}
    			});
    		} else
    		{
    			Global.appJustLoggedInFlag = false;
    		}
    	}
    	
    	
    	// sets up the sidebar profile, duty, snooze and logout controls
    	public void setupSidebarListeners()
    	{
    		// Fills and wires the drawer: photo, name and car number, the version label with its
    		// debug tap counter, duty, snooze, logout and profile. Views are found through
    		// msDrawerLayout and session data through msfContext, so this runs in onCreate after
    		// both are set.
    		final SessionManager manager = new SessionManager(msfContext);
    		manager.getDriverImage();
    		final ImageView driverImage = (ImageView) msDrawerLayout.findViewById(R.id.imageDriver);
    		Global.sidebarProfile = driverImage;
    		// The photo URL comes back in the response's Data field; it is saved to the session
    		// and shown, with the shared ImageLoader initialised on each success.
    		TransportationJSONClientUsage.getDriverImage(mContext, new TransportationJsonResponseHandler.TransportationCallback() {

    			@Override
    			public void onSuccess(String data) {
    				super.onSuccess(data);
    				Console.wtf(TAG, "onSuccess " + data);
    				try {
    					ImageLoaderConfiguration.Builder imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(mContext);
    					ImageLoader.getInstance().init(imageLoaderConfiguration.build());
    					DisplayImageOptions options = new DisplayImageOptions.Builder()
    					.cacheInMemory()
    					.cacheOnDisc()
    					.build();
    					manager.setDriverImage(new JSONObject(data).getString("Data"));
    					ImageLoader.getInstance().displayImage(new JSONObject(data).getString("Data"), driverImage, options);
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
    			}

    			@Override
    			public void onFailure(String message) {
    				super.onFailure(message);
    				Console.wtf(TAG, "onFailure " + message);
    			}
    		});
    		
    		
    		// driver info
    		TextView textFirstName = (TextView) msDrawerLayout.findViewById(R.id.textFirstName);
    		TextView textLastName = (TextView) msDrawerLayout.findViewById(R.id.textLastName);
    		TextView textCarNumber = (TextView) msDrawerLayout.findViewById(R.id.textCarNumber);
    		Global.sidebarTextFirstName = textFirstName;
    		Global.sidebarTextLastName = textLastName;
    		Global.sidebarTextCarNumber = textCarNumber;
    		textFirstName.setText(manager.getFirstName());
    		textLastName.setText(manager.getLastName());
    		// String.format turns a missing car number into the text null, which the check below
    		// replaces with No car assigned.
    		textCarNumber.setText(String.format("Car Number %s", manager.getCarNumber()));
    		if(textCarNumber.getText().toString().toLowerCase().contains("null"))
    		{
    			textCarNumber.setText("No car assigned");
    		}
    		
    		
    		// version text, tapping it enables debug mode
    		TextView textVersion = (TextView) msDrawerLayout.findViewById(R.id.text_version);
    		try {
    			PackageInfo pInfo = TransitDriverApplication.getContext().getPackageManager().getPackageInfo(TransitDriverApplication.getContext().getPackageName(), 0);
    			textVersion.setText(String.format("Version %s", pInfo.versionName));
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    		}
    		textVersion.setOnClickListener(new View.OnClickListener() {

    			public void onClick(View view) {
    				// Each tap below the target increments the counter; from the 12th tap a toast
    				// counts down, starting at 9 (the counter is 11, above 20 / 2). The 21st tap,
    				// with the counter at 20, turns on Global.consoleOverride and resets the
    				// counter.
    				if(easterCounter < neededEasterTaps)
    				{
    					if(easterCounter > neededEasterTaps / 2)
    					{
    						if(easterToast != null)
    						{
    							easterToast.cancel();
    						}
    						easterToast = Toast.makeText(msfContext, (neededEasterTaps - easterCounter) + " taps away from debug mode", Toast.LENGTH_SHORT);
    						easterToast.show();
    					}
    					easterCounter++;
    				} else
    				{
    					Global.consoleOverride = true;
    					easterCounter = 0;
    					if(easterToast != null)
    					{
    						easterToast.cancel();
    					}
    					FormHelper.showShortToast(msfContext, "Debug mode enabled");
    				}
    				
    				// When the counter reaches 8 a reset is scheduled 4 seconds later, so taps 9
    				// to 21 must all land within those 4 seconds or counting starts over.
    				switch(easterCounter)
    				{
    				case 8:
    					// start over if the taps stop coming
    					Handler h = new Handler();
    					h.postDelayed(new Runnable() {
    						public void run() {
    							easterCounter = 0;
    						}
    					}, 4000);
    					break;
    				default:
    					break;
    				}
    			}
    		});
    		
    		
    		// duty control
    		mDutyControl = (LinearLayout) msDrawerLayout.findViewById(R.id.dutyControl);
    		mDutyControl.setOnClickListener(new View.OnClickListener() {

    			public void onClick(View view) {
    				// Only turning duty on is refused under a GPS error; a driver who is on duty
    				// can still go off.
    				if(Global.disableButtonsForGPSError && !Global.onDuty)
    				{
    					FormHelper.showShortToast(msfContext, "Enable GPS!!!");
    				} else
    				{
    					toggleDuty();
    				}
    			}
    		});
    		
    		
    		// snooze
    		final View snoozeButton = msDrawerLayout.findViewById(R.id.menu_link_snooze);
    		final TextView snoozeTextView = (TextView) msDrawerLayout.findViewById(R.id.snoozeButtonTV);
    		snoozeButton.setClickable(true);
    		Context context = msfContext;
    		// Captured once here, so the snooze dialog is built on whatever screen was visible
    		// when the drawer was set up.
    		final Context snoozeContext = Global.visibleContext;
    		// The snooze state is the internal file named snooze holding the end time in epoch
    		// milliseconds, and the button swaps between the activate listener and a cancel
    		// listener to match it. This cancel variant restores the listener kept in
    		// Global.snoozeActivateListener, which is assigned further down before any click can
    		// reach it.
    		final View.OnClickListener snoozeCancelListenerPrenup = new View.OnClickListener() {

    			public void onClick(View v) {
    				Console.wtf(TAG, "Snooze cancel hit");
    				if(!Global.disableButtonsForGPSError)
    				{
    					if(Utils.checkForFile(getApplicationContext(), "snooze"))
    					{
    						Utils.deleteInternalFile(getApplicationContext(), "snooze");
    					}
    					if(Global.snoozeActivateListener != null)
    					{
    						snoozeButton.setOnClickListener(Global.snoozeActivateListener);
    					}
    					snoozeButton.setClickable(true);
    					snoozeTextView.setText("Snooze");
    				}
    			}
    		};
    		final View.OnClickListener snoozeActivateListener = new View.OnClickListener() {

    			public void onClick(View v) {
    				if(!Global.disableButtonsForGPSError)
    				{
    					Console.wtf(TAG, "Snooze hit");
    					AlertDialog.Builder builder = new AlertDialog.Builder(snoozeContext);
    					CharSequence[] items = {" 1 Hour ", " 2 Hour ", " 4 Hours ", " 8 Hours "};
    					builder.setTitle("Snooze Notification Sounds");
    					final View.OnClickListener thisListener = this;
    					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

    						public void onClick(DialogInterface dialogInterface, int i) {
    							if(Utils.checkForFile(getApplicationContext(), "snooze"))
    							{
    								Utils.deleteInternalFile(getApplicationContext(), "snooze");
    								snoozeTextView.setText("Cancel Snooze");
    								snoozeButton.setOnClickListener(new View.OnClickListener() {

    									public void onClick(View v) {
    										if(Utils.checkForFile(getApplicationContext(), "snooze"))
    										{
    											Utils.deleteInternalFile(getApplicationContext(), "snooze");
    										}
    										snoozeButton.setOnClickListener(thisListener);
    										snoozeTextView.setText("Snooze");
    									}
    								});
    							}
    						}
    					});
    					// Nothing is preselected (-1); picking an item writes now plus the chosen
    					// duration, replacing any earlier end time, switches the button to its
    					// cancel listener and closes the dialog.
    					builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

    						public void onClick(DialogInterface dialog, int item) {
    							switch(item)
    							{
    							case 0:
    							{
    								// 1 hour
    								GregorianCalendar time = new GregorianCalendar();
    								// 3600000 ms is 60 × 60 × 1000, one hour; the following cases
    								// add 2, 4 and 8 times that.
    								time.setTimeInMillis(time.getTimeInMillis() + 3600000L);
    								String data = "" + time.getTimeInMillis();
    								if(Utils.checkForFile(getApplicationContext(), "snooze"))
    								{
    									Utils.deleteInternalFile(getApplicationContext(), "snooze");
    								}
    								Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
    								snoozeTextView.setText("Cancel Snooze");
    								snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
    								break;
    							}
    							case 1:
    							{
    								// 2 hours
    								GregorianCalendar time = new GregorianCalendar();
    								time.setTimeInMillis(time.getTimeInMillis() + 7200000L);
    								String data = "" + time.getTimeInMillis();
    								if(Utils.checkForFile(getApplicationContext(), "snooze"))
    								{
    									Utils.deleteInternalFile(getApplicationContext(), "snooze");
    								}
    								Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
    								snoozeTextView.setText("Cancel Snooze");
    								snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
    								break;
    							}
    							case 2:
    							{
    								// 4 hours
    								GregorianCalendar time = new GregorianCalendar();
    								time.setTimeInMillis(time.getTimeInMillis() + 14400000L);
    								String data = "" + time.getTimeInMillis();
    								if(Utils.checkForFile(getApplicationContext(), "snooze"))
    								{
    									Utils.deleteInternalFile(getApplicationContext(), "snooze");
    								}
    								Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
    								snoozeTextView.setText("Cancel Snooze");
    								snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
    								break;
    							}
    							case 3:
    							{
    								// 8 hours
    								GregorianCalendar time = new GregorianCalendar();
    								time.setTimeInMillis(time.getTimeInMillis() + 28800000L);
    								String data = "" + time.getTimeInMillis();
    								if(Utils.checkForFile(getApplicationContext(), "snooze"))
    								{
    									Utils.deleteInternalFile(getApplicationContext(), "snooze");
    								}
    								Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
    								snoozeTextView.setText("Cancel Snooze");
    								snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
    								break;
    							}
    							default:
    								break;
    							}
    							snoozeDialog.dismiss();
    						}
    					});
    					snoozeDialog = builder.create();
    					snoozeDialog.show();
    				}
    			}
    		};
    		// Stored globally so snoozeCancelListenerPrenup can switch the button back to it.
    		Global.snoozeActivateListener = snoozeActivateListener;
    		// Same as the cancel variant above but refers to the activate listener directly; it is
    		// installed when a running snooze is restored below.
    		View.OnClickListener snoozeCancelListener = new View.OnClickListener() {

    			public void onClick(View v) {
    				Console.wtf(TAG, "Snooze cancel hit");
    				if(!Global.disableButtonsForGPSError)
    				{
    					if(Utils.checkForFile(getApplicationContext(), "snooze"))
    					{
    						Utils.deleteInternalFile(getApplicationContext(), "snooze");
    					}
    					snoozeButton.setOnClickListener(snoozeActivateListener);
    					snoozeButton.setClickable(true);
    					snoozeTextView.setText("Snooze");
    				}
    			}
    		};
    		
    		// restore a snooze that is still running
    		if(Utils.checkForFile(context, "snooze"))
    		{
    			try {
    				// Example: a file holding an end time one hour ahead keeps the button on
    				// Cancel Snooze, while an end time already past deletes the file and offers
    				// Snooze; an unreadable file is deleted too.
    				String dateStr = Utils.returnInternalStorageInfo(getApplicationContext(), "snooze");
    				GregorianCalendar snoozeTill = new GregorianCalendar();
    				snoozeTill.setTimeInMillis(Long.parseLong(dateStr));
    				GregorianCalendar now = new GregorianCalendar();
    				if(snoozeTill.after(now))
    				{
    					snoozeTextView.setText("Cancel Snooze");
    					snoozeButton.setOnClickListener(snoozeCancelListener);
    				} else
    				{
    					Utils.deleteInternalFile(getApplicationContext(), "snooze");
    					snoozeButton.setOnClickListener(snoozeActivateListener);
    					snoozeTextView.setText("Snooze");
    				}
    			} catch (IOException e) {
    				e.printStackTrace();
    				if(Utils.checkForFile(getApplicationContext(), "snooze"))
    				{
    					Utils.deleteInternalFile(getApplicationContext(), "snooze");
    				}
    				snoozeButton.setOnClickListener(snoozeActivateListener);
    				snoozeTextView.setText("Snooze");
    			}
    		} else
    		{
    			snoozeButton.setOnClickListener(snoozeActivateListener);
    			snoozeTextView.setText("Snooze");
    		}
    		
    		
    		// logout
    		View logoutItem = msDrawerLayout.findViewById(R.id.menu_link_logout);
    		// Ends the session, closes the socket and HTTP clients, writes the notificationstopper
    		// and reloginstop marker files, deletes the savepassword file when
    		// Global.externalStart is set, records logoutLogin in the preferences, and opens
    		// LandingActivity as a new task with the screens above it cleared before finishing.
    		View.OnClickListener logoutAction = new View.OnClickListener() {

    			public void onClick(View v) {
    				Global.loginButtonPressed = false;
    				Global.didJustLogout = true;
    				Global.didUserJustLogOut = true;
    				Context context = msfContext;
    				SessionManager manager = new SessionManager(context);
    				manager.logoutUser();
    				DriverSocketClient.disconnectClient();
    				HttpClientProvider.destroy();
    				if(Utils.checkForFile(context, "notificationstopper"))
    				{
    					Utils.deleteInternalFile(context, "notificationstopper");
    				}
    				Utils.writeIntoInternalStorage(context, "notificationstopper", "stop");
    				Utils.writeIntoInternalStorage(context, "reloginstop", "stop");
    				if(Global.externalStart && Utils.checkForFile(context, "savepassword"))
    				{
    					Utils.deleteInternalFile(context, "savepassword");
    				}
    				SharedPreferences sharedPreferences = context.getSharedPreferences("transit_driver_preferences", Context.MODE_PRIVATE);
    				sharedPreferences.edit().putBoolean("logoutLogin", true).commit();
    				Intent intent = new Intent(context, LandingActivity.class);
    				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				intent.putExtra("justLoggedOut", true);
    				startActivity(intent);
    				Global.welcomeVisible = true;
    				finish();
    			}
    		};
    		logoutItem.setOnClickListener(logoutAction);
    		// INVISIBLE hides the item while keeping its space in the drawer, and clicks are
    		// switched off as well.
    		if(manager.getLogoutDisabled())
    		{
    			logoutItem.setVisibility(View.INVISIBLE);
    			logoutItem.setClickable(false);
    		}
    		
    		
    		// profile
    		LinearLayout userProfileLayout = (LinearLayout) findViewById(R.id.menu_link_profiles);
    		userProfileLayout.setClickable(true);
    		userProfileLayout.setOnClickListener(new View.OnClickListener() {

    			public void onClick(View v) {
    				// The drawer closes on every tap; the profile screen opens only while no GPS
    				// error is flagged.
    				mDrawerLayout.closeDrawer(linearLayout);
    				if(!Global.disableButtonsForGPSError)
    				{
    					Intent i = new Intent(RidesListActivity.this, ProfileActivity.class);
    					startActivity(i);
    				}
    			}
    		});
    	}
			
    	
    	
    	/**
    	 * Location manager for stops where a MADE_PICKUP ride is waiting; handleIncomingJobsList
    	 * creates it on first need.
    	 */
    	BetterLocationManager stopInProgressManager;

		
    	@Subscribe
    	public void driverLeftStopIncoming(DriverLeftStopEvent msg)
    	{
    		// Finds the ride by the event's confirmation number among the rides on screen and
    		// raises the left-stop alert for it.
    		Ride ride = ridesShowingOnScreen.get(msg.getRideConfNum());
    		driverLeftAStop(this, ride);
    	}

		public void driverLeftAStop(
				Context context,
				final Ride ride) {
			// Shows a 30-second alert; unless the driver answers Still Waiting, its dismissal
			// closes the stop on the backend and refreshes the job list. The ride's stop-alert
			// flag is set when the dialog shows and cleared only 5 minutes after Still Waiting, so
			// after any other answer this Ride object shows the alert once.
			Console.wtf(TAG, "driver left a stop, flag=" + Global.driverLeftFlag);
			// Taken before the dialog, so the closed stop records the moment the driver left
			// rather than when the dialog went away.
			final GregorianCalendar newTime = new GregorianCalendar();
			
			if(context==null)
			{
				context = this.getApplicationContext();
			}
			
			if(context==null)
			{
				context = Global.visibleContext;
			}
			
			if(!ride.ismStopAlertShown())
			{
				
				// The alert is raised only while location services are on.
				if(ConnectivityChecker.isLocationProviderEnabled(context))
				{
					final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
					
						alertDialog.setTitle("Left Stop Alert");
						alertDialog.setMessage("Stop will close automatically in 00:30");
						alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sounds Good", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {}
						});
						
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Still Waiting", new DialogInterface.OnClickListener() {
	    		            public void onClick(DialogInterface dialog, int which) {
	    		            	// the dismissal that follows leaves the stop open
	    		            	Global.leftStopAcknowledged = true;
	    		            	ride.setmStopAlertShown(true);
	    		            	// 5 × 60 × 1000 = 300000 ms: for five minutes the flag suppresses
	    		            	// new alerts for this ride, after which it may alert again.
	    		            	Handler h = new Handler();
	    		            	h.postDelayed(new Runnable(){

									public void run() {
								    	ride.setmStopAlertShown(false);
									}
	    		            		
	    		            	}, 5*60*1000);
	    		            }
	    		        });
						
						alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						        @Override
				                public void onShow(DialogInterface dialog) {
						        	ride.setmStopAlertShown(true);
						            // Ticks every second for 30 seconds, rewriting the message
						            // with the whole seconds left (remaining milliseconds divided
						            // by 1000), then dismisses the dialog, which runs the dismiss
						            // listener below.
						            new CountDownTimer(30*1000, 1000) {
						                public void onTick(long millisUntilFinished) { 
						                		alertDialog.setMessage("Stop will close automatically in 00:" + millisUntilFinished / 1000);																						
						                }
						                public void onFinish() {
						                	alertDialog.dismiss();
						                }
						            }.start();
						        	ride.setmStopAlertShown(true);

						        }
						    });
					// Touching outside does not dismiss it, so only a button or the countdown can
					// trigger the close logic.
					alertDialog.setCanceledOnTouchOutside(false);
					final Context finalContext = context;
					// Runs on every dismissal: either button or the timeout. Only
					// Global.leftStopAcknowledged, set by "Still Waiting" and cleared here, prevents
					// the stop from being closed.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							if (!Global.leftStopAcknowledged) {
								Address addr = new Address(Locale.US);
								addr.setCountryName("device crashed during stop");
								Console.wtf(TAG, "pd11 " + finalContext.getClass().getSimpleName());
								// The stop end is sent with the stop id of the ride's stop in
								// progress and the departure time captured at the start.
								ProgressService.showProgress(finalContext, "Closing stop...");
								TransportationJSONClientUsage
										.addStopEndOAuth(
												finalContext,
												ride,
												addr,
												ride.getStopInProgress()
														.getmID(),
												newTime,
												new TransportationJsonResponseHandler.TransportationCallback() {

													public void onStart() {
														super.onStart();
													}

													public void onSuccess(
															JSONObject data) {
														super.onSuccess(data);
														Console.wtf(TAG, "onSuccess x1 " + data.toString());
														ProgressService.dismissProgress();
														// Marks in the shared app preferences that no stop
														// is active, committed synchronously before the
														// refresh.
														SharedPreferences.Editor sharedEditor = Global.appPreferences
																.edit();
														sharedEditor
																.remove("isStopActive");
														sharedEditor
																.putBoolean(
																		"isStopActive",
																		false);
														sharedEditor.commit();
														Console.wtf(TAG, "19 Calling for refresh");
														// TriggerJobListRefreshEvent reaches
														// driverRefreshJobListReceived, which asks the
														// socket for the updated job list.
														mainThreadEventBus.post(new TriggerJobListRefreshEvent());
													}

													public void onFailure(
															String message) {
														super.onFailure(message);
														Console.wtf(TAG, "onFailure x1");
														
														Console.wtf(TAG, "Failed: "
																+ message);
														ProgressService.dismissProgress();
													}

													public void onFinish() {
														super.onFinish();
														Console.wtf(TAG, "onFinish x1");

														Handler handler = new Handler();
														handler.postDelayed(
																new Runnable() {
																	public void run() {
																	}
																}, 10000);
													}

												});
								
							} else {
								Global.leftStopAcknowledged = false;
							}
						}
					});
					// Checked again because onShow sets the flag, so a dialog already shown for
					// this ride keeps this one from appearing.
					if (!ride.ismStopAlertShown()) {
						alertDialog.show();
					}
				}
			}
		}
		
		
		public void driverLeftOnLocation(
				Context context,
				final Ride ride) {
			// Counterpart of driverLeftAStop for a ride at pickup: a 30-second alert that, unless
			// the driver answers Still Waiting, advances the ride to MADE_PICKUP over the socket.
			// The dialog is built on the main thread, so the location checker's timer thread can
			// call this.
			Console.wtf(TAG, "driverLeftOnLocation, flag=" + Global.driverLeftFlag);
			GregorianCalendar newTime = new GregorianCalendar();
			
			if(context==null)
			{
				context = this.getApplicationContext();
			}
			
			if(context==null)
			{
				context = Global.visibleContext;
			}
			
			final Context finalContext = context;
			if(!ride.ismStopAlertShown())
			{
				
				if(ConnectivityChecker.isLocationProviderEnabled(context))
				{
					useUIThread(new Runnable(){
						
						public void run(){
							// Built on Global.visibleContext with the TYPE_SYSTEM_ALERT window
							// type so it can appear over other screens; that window type needs the
							// system alert window permission.
							final AlertDialog alertDialog = new AlertDialog.Builder(Global.visibleContext).create();
							alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							alertDialog.setTitle("Left Location Alert");
							alertDialog.setMessage("Ride will advance to made pickup in 00:30");
							alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sounds Good", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							});
							
							alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Still Waiting", new DialogInterface.OnClickListener() {
		    		            public void onClick(DialogInterface dialog, int which) {
		    		            	// Uses the instance flag didAcknwledgeNO, not the global flag
		    		            	// of the stop alert, so the two alerts do not cancel each
		    		            	// other.
		    		            	didAcknwledgeNO = true;
		    		            	ride.setmStopAlertShown(true);
		    		            	Handler h = new Handler();
		    		            	h.postDelayed(new Runnable(){
	
										public void run() {
									    	ride.setmStopAlertShown(false);
										}
		    		            		
		    		            	}, 5*60*1000);
		    		            }
		    		        });
							
							alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							        @Override
					                public void onShow(DialogInterface dialog) {
							        	ride.setmStopAlertShown(true);
							            new CountDownTimer(30*1000, 1000) {
							                public void onTick(long millisUntilFinished) { 
							                		alertDialog.setMessage("Ride will advance to made pickup in 00:" + millisUntilFinished / 1000);																						
							                }
							                public void onFinish() {
							                	alertDialog.dismiss();
							                }
							            }.start();
							        	ride.setmStopAlertShown(true);
	
							        }
							    });
						alertDialog.setCanceledOnTouchOutside(false);
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// The status change goes out over the socket; the progress dialog
								// shown here is dismissed by statusUpdateReceived two seconds
								// after a status update arrives.
								if (!didAcknwledgeNO) {
									
									Console.wtf(TAG, "2414 " + finalContext.getClass().getSimpleName());
									ProgressService.showProgress(finalContext, "Advancing to Made Pickup...");
						        	DriverSocketClient.updateStatus(ride.getConfirmationNumber(), RideStatus.MADE_PICKUP);
									
								}else
								{
									didAcknwledgeNO=false;
								}
							}
						});
						if (!ride.ismStopAlertShown()) {
							alertDialog.show();
						}
					}
							
					}, 0);
				}
			}
		}
	
		
		// start location checking thread
		
		public Thread startOnLocationCheckThread(final Context context, final Ride ride)
		{
			// Returns an unstarted thread named onloc_ followed by the confirmation number; once
			// started it schedules a Timer, first after 1 second and then every 5 seconds, that
			// compares the latest location with the ride's pickup stop and calls
			// driverLeftOnLocation while the distance exceeds the stop's threshold.
			return new Thread(new Runnable(){

				@Override
				public void run() {
					Timer timer = new Timer();
			        TimerTask timerTask = new TimerTask(){
			        	   @Override
			           		public void run() {
			        		   if(ConnectivityChecker.isLocationProviderEnabled(context)==true)
			        		   {
									// Prefers the last location update, then the last returned
									// location, then the manager's last known location; a null
									// result throws the NullPointerException caught below and
									// skips that tick.
									Location lastKnownLocation = Global.lastLocationUpdate;
									if(lastKnownLocation==null){
										lastKnownLocation=Global.lastLocationReturned;
									}
									if(lastKnownLocation == null){
										lastKnownLocation = betterLocationManager.getLastKnownLocation();
									}
									Console.v(TAG, "run " );
									
									try{
										// A location with latitude or longitude exactly 0 is
										// skipped.
										if(lastKnownLocation.getLatitude() != 0 && lastKnownLocation.getLongitude() != 0)
										{
											double distance = SphericalUtil.computeDistanceBetween(BetterLocationManager.getsLatLngFromLocation(lastKnownLocation),
								        		new LatLng(ride.getPickupStop().getmLatitude(), ride.getPickupStop().getmLongitude()));
								        	
											// Every tick beyond the threshold calls
											// driverLeftOnLocation again; the ride's stop-alert
											// flag stops a second dialog while one is showing or
											// after Still Waiting for 5 minutes.
											if(distance > ride.getPickupStop().getDistanceThreshold())
											{
												Console.v(TAG, "run 3");
												
												
												driverLeftOnLocation(context, ride);
											} else {
												Console.v(TAG, "run 4");

											}
										}
									}catch(NullPointerException npe)
									{
										npe.printStackTrace();
									}
			        		   }
			        	   }};
			           timer.scheduleAtFixedRate(timerTask, 1000, 5000);
				}
				
			}, "onloc_" + ride.getConfirmationNumber());
		}
		

}
