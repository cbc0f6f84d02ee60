/*
 * Shows the driver's past jobs as a pull-to-refresh list inside a navigation drawer, and the
 * drawer also holds the duty switch, snooze, profile and logout controls. Job lists arrive as
 * DriverCompletedJobsReceived events and pass through handleIncomingJobsList into two maps keyed
 * by confirmation number, one of Ride data and one of RideView rows. A throttled sort then lays
 * those rows out by pickup time. Static fields hold the last created drawer and context for the
 * static duty methods, so onCreate must set them before setupSidebarListeners and updateDutyButton
 * read them. A Timer polls location and socket state every 5000 ms and reports through the event
 * bus, which this screen listens to from onCreate until finish.
 */
package com.mivetix.tangodriver.activities;

import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.RouteTracker;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.DriverModel;
import com.mivetix.tangodriver.models.NavDrawerItem;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.StaticDriver;
import com.mivetix.tangodriver.res.TransitDriverResources;
import com.mivetix.tangodriver.services.DriverService;
import com.mivetix.tangodriver.services.DriverServiceException;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.JobAlertProvider;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DisableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCompletedJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.DutyStatusErrorFromBackend;
import com.mivetix.tangodriver.services.events.ottoevents.DutyUpdateReceived;
import com.mivetix.tangodriver.services.events.ottoevents.EnableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.LocationServicesDisabledEvent;
import com.mivetix.tangodriver.services.events.ottoevents.RefreshDriverImageEvent;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PastRidesListActivity extends ActionBarActivity {

    static Activity act;
    MainThreadEventBus mainThreadEventBus;
    Context mContext;
    static String TAG = "PastRidesListActivity";
    /**
     * Lets dutyDisabledError show its dialog once. toggleDuty resets it, and so do
     * updateDutyButton and dutyUpdateReturned when the driver is on duty, so a later backend error
     * can show a dialog again.
     */
    public static boolean hasShownDutyRefreshError = false;
    Toast easterToast;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    RelativeLayout linearLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] navMenuTitles;
    private TypedArray navMenuIcons;
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    /**
     * Looked up from msDrawerLayout again by updateDutyButton, toggleDuty(boolean) and
     * setupSidebarListeners. The no-argument toggleDuty reads it without a lookup, so one of those
     * must have run first.
     */
    private static LinearLayout mDutyControl;

    /**
     * The GPS event handlers below do nothing while this is null, including the one-time GPS
     * report to the backend.
     */
    public static TextView mainHeaderTextView;
    /**
     * Set true once the GPS-disabled report has been sent, and false again when an
     * EnableButtonsRequest arrives.
     */
    boolean didSendGPSError = false;

    /**
     * The static methods act on whichever instance last created its drawer; msfContext is set in
     * onCreate and onResume. The static duty methods need both to be non-null.
     */
    private static DrawerLayout msDrawerLayout;
    public static Context msfContext;
    /**
     * Grows across calls to handleIncomingJobsList. A ride is added only if contains, and so
     * Ride.equals, finds no match already in the list.
     */
    private ArrayList<Ride> mCompleted;
    ScrollView internalScrollView;
    LinearLayout rideframeCompletedLL;
    LinearLayout rideframeUnknownLL;
    GregorianCalendar timeCreated;
    public static ImageLoader imageLoader;
    /**
     * True from onUIRefreshBegin until onUIRefreshComplete. The retry loop and the 60-second log
     * check it before doing anything.
     */
    boolean isRefereshing = false;
    boolean hasRefreshedSinceStart = false;

    /**
     * The version label must be tapped this many times, then once more, to turn on the console
     * override. See the click listener in setupSidebarListeners.
     */
    int neededEasterTaps = 20;
    int easterCounter = 0;

    /**
     * Both maps are keyed by confirmation number and must stay in step. The sort methods take each
     * key of ridesShowingOnScreen and fetch its view from rideViewsShowingOnScreen to add to a
     * container.
     */
    HashMap<String, Ride> ridesShowingOnScreen;
    HashMap<String, RideView> rideViewsShowingOnScreen;

    private enum ScreenState {
        NO_RIDES, HAS_RIDES
    }

    /**
     * Written only inside the runnable that showRidesOrNoRidesAssigned posts, so it matches what
     * is on screen, not what was last asked for.
     */
    ScreenState currentScreenState;
    PtrFrameLayout ptrFrameLayout;
    LinearLayout ptrLinearLayout;
    LinearLayout ptrNoRidesLinearLayout;
    LinearLayout internalRidesListLL;
    /**
     * Set false when a pull begins, and true when a job list is handled or the refresh completes.
     * A true value ends the retry loop in makeSureJobListIsStillTrying.
     */
    boolean justReceivedCurrentJobs = false;
    /**
     * The last pull percent reported by onUIPositionChange. onUIReset reads it to decide whether
     * to re-sort.
     */
    float lastYPos;

    /**
     * Uses reflection to reach the private left ViewDragHelper of the DrawerLayout and widen the
     * screen-edge strip from which a drag opens the drawer. For example, a 1080 px wide display
     * with 0.3 asks for 324 px, which is kept only if it is larger than the current edge size. Any
     * reflection failure is swallowed and the drawer keeps its default edge.
     */
    @SuppressLint("NewApi")
    public static void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {
        if (activity == null || drawerLayout == null)
            return;
        try {
            // find ViewDragHelper and set its mEdgeSize field
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);

            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);

            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(displaySize);
            // Math.max means this can widen the edge but never narrow it.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (displaySize.x * displayWidthPercentage)));
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

    /**
     * Asks the backend over the socket to flip duty to the opposite of Global.onDuty. Nothing on
     * screen changes here: dutyUpdateReturned redraws the button when DutyUpdateReceived arrives.
     */
    public static void toggleDuty() {
        final SessionManager manager = new SessionManager(msfContext);
        LinearLayout layout = (LinearLayout) mDutyControl.findViewById(R.id.state_enabled);
        // Cleared before sending, so a backend error about this request can raise its dialog even
        // if one was shown before.
        hasShownDutyRefreshError = false;
        try {
            Console.e(TAG, "1 im setting duty to " + !Global.onDuty);
            // A failed send is only logged, so Global.onDuty and the button stay as they were.
            DriverSocketClient.setOnDuty(Global.onDuty ? false : true, manager.getCarId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the duty control's click listener. The value it sends is worked out now, not at
     * click time. If the driver is on duty when this runs, every later click sends false until the
     * listener is replaced again. msDrawerLayout must already be set.
     */
    public static void toggleDuty(boolean dutyIN) {
        final SessionManager manager = new SessionManager(msfContext);
        final boolean duty = !Global.onDuty;
        mDutyControl = (LinearLayout) msDrawerLayout.findViewById(R.id.dutyControl);
        mDutyControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    DriverSocketClient.setOnDuty(duty, manager.getCarId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends off-duty whatever Global.onDuty holds. Local state and the button change only when the
     * backend's reply comes back as an event.
     */
    public static void toggleOffDuty() {
        final SessionManager manager = new SessionManager(msfContext);
        Console.wtf(TAG, "282 im setting duty to " + false);
        try {
            DriverSocketClient.setOnDuty(false, manager.getCarId());
        } catch (DriverServiceException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the duty views on the caller's thread, then posts the redraw to the UI thread. If
     * the drawer or its views are not there yet, the lookup throws NullPointerException, which is
     * caught and retried every 2000 ms until it succeeds.
     */
    public static void updateDutyButton() {

        try {
            mDutyControl = (LinearLayout) msDrawerLayout.findViewById(R.id.dutyControl);

            final LinearLayout viewEnabled = (LinearLayout) mDutyControl.findViewById(R.id.state_enabled);
            final LinearLayout viewDisabled = (LinearLayout) mDutyControl.findViewById(R.id.state_disabled);
            UIThreadProvider.postAction(new Runnable() {
                @Override
                public void run() {
                    Console.wtf(TAG, "duty = " + Global.onDuty);
                    // Global.onDuty is read when the posted runnable runs, not when it was posted,
                    // so the newest value is drawn.
                    if (Global.onDuty) {
                        Common.setBackgroundDrawable(msfContext, mDutyControl, R.drawable.duty_control_enabled_drawable);
                        viewEnabled.setVisibility(View.VISIBLE);
                        hasShownDutyRefreshError = false;
                        viewDisabled.setVisibility(View.GONE);
                    } else {
                        Common.setBackgroundDrawable(msfContext, mDutyControl, R.drawable.duty_control_disabled_drawable);
                        // The off-duty toast appears only on a change from on to off, seen as the
                        // enabled half still being visible. A first draw in the off state shows no
                        // toast.
                        if (viewEnabled.getVisibility() == View.VISIBLE) {
                            Console.wtf(TAG, "god20");
                            UIThreadProvider.postActionDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Console.wtf(TAG, "god30");
                                    if (msfContext != null) {
                                        Console.wtf(TAG, "god40");
                                        FormHelper.showLongToast(msfContext, "You have been set OFF DUTY");
                                    }
                                }
                            }, 0);
                        }
                        viewDisabled.setVisibility(View.VISIBLE);
                        viewEnabled.setVisibility(View.GONE);
                    }
                    // Marks that a duty value has been shown at least once.
                    Global.dutyWasReturnedAndSet = true;
                    mDutyControl.invalidate();
                }
            });
        }
        catch (NullPointerException npe) {
            // This catch covers only the view lookups. The posted runnable runs later on the UI
            // thread, outside this try.
            Console.wtf(TAG, "OnDuty caught npe" + npe.getMessage());
            UIThreadProvider.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    updateDutyButton();
                }
            }, 2000);
        }
    }


    /**
     * Copies the entries into a list, sorts it by value in ascending order, and rebuilds a
     * LinkedHashMap so iteration follows that order. For example, {A:300, B:100, C:200} gives B,
     * C, A. Collections.sort is stable, so equal values keep the input map's iteration order. A
     * null value throws from compareTo.
     */
    public static <K, V extends Comparable<? super V>> LinkedHashMap<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        LinkedHashMap<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    /* Launches driver service */
    private void checkDriverService() {
        // Starts DriverService if it is not running or if the socket is disconnected. Calling
        // startService on a running service only sends it another start command. The GPS timer
        // calls this from its own thread.
        try {
            if(DriverHelper.isMyServiceRunning(PastRidesListActivity.this) && DriverSocketClient.isConnected()) {
                Console.i(TAG, "Driver Service is running!");
            }
            else {
                Console.i(TAG, "Driver Service is not running!");
                Intent i = new Intent(PastRidesListActivity.this, DriverService.class);
                startService(i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only after onCreate has found ptrFrameLayout. refreshComplete is called even when the
     * event or its message is null, so an open pull header still closes.
     */
    @Subscribe
    public void pastJobsReceived(DriverCompletedJobsReceived driverCurrentJobsReceived) {
        Console.wtf(TAG, "past jobs in");
        if (ptrFrameLayout != null) {
            Console.wtf(TAG, "past jobs in not null");
            if (driverCurrentJobsReceived != null && driverCurrentJobsReceived.getMessage() != null) {
                // Marks the list as received so the retry loop stops sending requests.
                justReceivedCurrentJobs = true;
                handleIncomingJobsList(driverCurrentJobsReceived);
            }
            ptrFrameLayout.refreshComplete();
        }
    }

    /**
     * Unregisters after super.finish, so later bus events no longer reach this instance. The catch
     * lets a second finish call, or an unregister the bus rejects, pass without a crash.
     */
    public void finish() {
        super.finish();
        if(mainThreadEventBus != null) {
            try {
                mainThreadEventBus.unregister(this);
            } catch  (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

            // Closes the drawer and any progress dialog, then finishes with a fade.
            // super.onBackPressed is not called, so finish is the only exit taken.
            mDrawerLayout.closeDrawer(Gravity.START);
            ProgressService.dismissProgress();
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mContext = this;
        // Another screen may have replaced these static and global contexts while this one was
        // hidden, so they point back to this instance on each resume.
        msfContext = this;
        Global.visibleContext = this;
        GregorianCalendar nowTime = new GregorianCalendar();

        // Posted with zero delay to the main looper, so the request is sent after onResume
        // returns. The reply comes back as a DriverCompletedJobsReceived event to
        // pastJobsReceived.
        Handler h = new Handler(getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DriverSocketClient.getCompletedJobs();
                } catch (DriverServiceException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 0);
        //check driver service
        if (DriverHelper.isMyServiceRunning(PastRidesListActivity.this) && DriverSocketClient.isConnected()) {
            Console.i(TAG, "Driver Service is running!");
        } else {
            Console.i(TAG, "Driver Service is not running!");
            Intent i = new Intent(PastRidesListActivity.this, DriverService.class);
            startService(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the layout is inflated. pastJobsReceived checks ptrFrameLayout for
        // null, so an event that arrives before the views exist is ignored.
        mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        mainThreadEventBus.register(this);
        setContentView(R.layout.drawer_layout_completed_rides_list);
        PastRidesListActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        mContext = this;
        Global.visibleContext = this;
        act = this;
        msfContext = this;
        currentScreenState = ScreenState.NO_RIDES;
        mCompleted = new ArrayList<>();
        timeCreated = new GregorianCalendar();

        mDrawerTitle = "Completed Jobs";
        mTitle = "Completed Jobs";
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Published to the static field so the static duty methods and setupSidebarListeners can
        // find drawer views.
        msDrawerLayout = mDrawerLayout;
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        linearLayout = (RelativeLayout) findViewById(R.id.menu_layout);

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        navDrawerItems = new ArrayList<>();

        // Titles 0 and 3 are always added, and 1 and 2 only when their feature flags are set. List
        // positions then differ from title indexes: with heat map off and on-demand on, positions
        // 0, 1 and 2 show titles 0, 2 and 3.
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons
                .getResourceId(0, -1)));
        if(Global.heatMapEnabled) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons
                    .getResourceId(1, -1)));
        }
        if(Global.onDemandEnabled) {
            navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons
                    .getResourceId(2, -1)));
        }
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons
                .getResourceId(3, -1)));

        //Recycle the typed array
        navMenuIcons.recycle();
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems);
        mDrawerList.setAdapter(adapter);
        // Marks position 1 as checked, whichever item ends up there after the flags above.
        mDrawerList.setItemChecked(1, true);
        mDrawerList.setSelection(1);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.orange));
        // The font tag, parsed by Html.fromHtml, colours the action-bar title white.
        String name = "<font color='#FFFFFF'>" + getString(R.string.app_name) + "</font>";
        getSupportActionBar().setTitle(Html.fromHtml(name));
        // The toggle shows a fixed title while the drawer is open and restores mTitle when it
        // closes. mTitle is updated by setTitle.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ico_list, R.string.drawer_open,
                R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(mTitle);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle("Tango Driver");
            }
        };
        // The toggle must be the drawer listener for its open and close callbacks to run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        // The pull frame wraps the scroll view. ptrLinearLayout shows the list, and
        // ptrNoRidesLinearLayout shows the empty state; showRidesOrNoRidesAssigned switches
        // between them.
        ptrFrameLayout = (PtrFrameLayout) findViewById(R.id.container);
        ptrLinearLayout = (LinearLayout) findViewById(R.id.ride_list_ptr_LL);
        rideframeCompletedLL = (LinearLayout) findViewById(R.id.ride_list_completed_jobs_container_LL);
        rideframeUnknownLL = (LinearLayout) findViewById(R.id.ride_list_unknown_jobs_container_LL);
        internalScrollView = (ScrollView) findViewById(R.id.internal_scroll_view);
        rideframeActiveLL = (LinearLayout) findViewById(R.id.ride_list_active_jobs_container_LL);
        rideframeInActiveLL = (LinearLayout) findViewById(R.id.ride_list_inactive_jobs_container_LL);
        internalRidesListLL = new LinearLayout(getApplicationContext());
        internalRidesListLL.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ptrLinearLayout.setScrollContainer(false);
        ptrNoRidesLinearLayout = (LinearLayout) findViewById(R.id.ride_list_ptr_norides_LL);

        // The header draws its text as animated strokes and is added as a UI handler, so it
        // follows the pull progress.
        StoreHouseHeader storeHouseHeader = new StoreHouseHeader(this);
        storeHouseHeader.initWithString("Refreshing...");
        storeHouseHeader.setTextColor(getResources().getColor(R.color.white));
        storeHouseHeader.setScale(0.8f);
        ptrFrameLayout.setHeaderView(storeHouseHeader);
        ptrFrameLayout.addPtrUIHandler(storeHouseHeader);

        ptrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts only when no refresh is in progress, because blockExtraUISort is
                // set, and the inner scroll view is at the top. Otherwise a downward drag scrolls
                // the list.
                if (!blockExtraUISort && internalScrollView.getScrollY() == 0) {
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                } else {
                    return false;
                }

            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Blocks further pulls and shows a progress dialog until onUIRefreshComplete
                // clears it. The reply reaches pastJobsReceived, which calls refreshComplete.
                blockExtraUISort = true;
                ProgressService.showProgress(mContext, "Please Wait", false);
                try {
                    DriverSocketClient.getCompletedJobs();
                } catch (DriverServiceException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ptrFrameLayout.addPtrUIHandler(new PtrUIHandler() {

            // Milliseconds before the next retry check. onUIRefreshBegin resets it to 1000 for
            // each pull.
            int driverCurrentJobsRetryInterval = 1000;

            // Schedules a check after the current interval. If the refresh is still open, no list
            // has arrived and the socket is connected, it asks again, triples the interval and
            // schedules itself. The gaps grow 1000, 3000, 9000, 27000 ms. The loop stops once the
            // socket is disconnected or a request throws.
            private void makeSureJobListIsStillTrying() {
                UIThreadProvider.postActionDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isRefereshing && !justReceivedCurrentJobs && DriverSocketClient.isConnected()) {
                            try {
                                DriverSocketClient.getCompletedJobs();
                                driverCurrentJobsRetryInterval= 3*driverCurrentJobsRetryInterval;
                                makeSureJobListIsStillTrying();
                            } catch (DriverServiceException e) {
                                e.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, driverCurrentJobsRetryInterval);
            }

            @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Asks for a throttled re-sort when the header resets, unless the last pull percent equals
        // this literal.
        if(lastYPos != 0.00877193) {
            delayedSortRideList("UI RESET FIX");
        }
    }


    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        Console.wtf(TAG, "onUIRefreshPrepare ");
    }


    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        // keep re-requesting the job list with a growing interval until data comes back
        justReceivedCurrentJobs = false;
        // Reset here so each pull starts its own retry sequence, first checked 1000 ms later.
        isRefereshing = true;
        driverCurrentJobsRetryInterval = 1000;
        makeSureJobListIsStillTrying();
        // Only logs if the refresh is still open after 60000 ms. It does not cancel the refresh or
        // the retries.
        UIThreadProvider.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRefereshing) {
                    Console.wtf(TAG, "has been refreshing for 60 seconds");
                }
            }
        }, 60000);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        Console.wtf(TAG, "onUIRefreshComplete, screen showing = " + currentScreenState.name());
        // Clears the refresh flags. Setting justReceivedCurrentJobs here also stops any pending
        // retry when it next fires.
        isRefereshing = false;
        hasRefreshedSinceStart = true;
        justReceivedCurrentJobs = true;
        if (ridesShowingOnScreen != null) {
            Console.wtf(TAG, "Num rides in hashmap = " + ridesShowingOnScreen.size());
            Console.wtf(TAG, "rides in hashmap = " + ridesShowingOnScreen.keySet().toString());
        } else {
            Console.wtf(TAG, "Rides hashmap was null");
        }

        // Allows the next pull. checkCanDoRefresh refuses while this flag is set.
        blockExtraUISort = false;
        frame.setEnabled(true);
        // The progress dialog is dismissed 1500 ms later, which outlasts the 500 ms header close
        // set below.
        UIThreadProvider.postActionDelayed(new Runnable() {
            @Override
            public void run() {
                ProgressService.dismissProgress();
            }
        }, 1500);
    }

    @Override
           public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
                //this is the actual movement
                lastYPos = indicator.getLastPercent();
            }

        });

        // Resistance slows the header against the finger. The refresh threshold is 1.2 times the
        // header height, and the header closes over 500 ms.
        ptrFrameLayout.setResistance(1.7f);
        ptrFrameLayout.setRatioOfHeaderHeightToRefresh(1.2f);
        ptrFrameLayout.setDurationToClose(500);
        ptrFrameLayout.setDurationToCloseHeader(500);
        ptrFrameLayout.setPullToRefresh(false);
        ptrFrameLayout.setLoadingMinTime(250);
        ptrFrameLayout.setKeepHeaderWhenRefresh(false);
        // Starts route tracking only when no active route exists yet.
        if (Global.activeRoute == null) {
            RouteTracker.initializeRouteTracker(getApplicationContext());
        }
        // Replaces the shared job-offer queue with a new empty one of initial capacity 11, ordered
        // by OFFER_ORDER. Offers held by the previous queue are no longer reachable through this
        // field.
        JobAlertProvider.jobQueue = new PriorityQueue<Bundle>(11, JobAlertProvider.OFFER_ORDER);
        // Must run after msfContext, msDrawerLayout and mContext are set above, because it reads
        // all three.
        setupSidebarListeners();

        // A caller can pass a job list as the JobList extra, so the screen can draw before the
        // first socket reply.
        String jobList = getIntent().getStringExtra("JobList");

        if (jobList != null) {
            Console.i(TAG, "JobList data = " + jobList);
        }

        // The maps must exist before handleIncomingJobsList, which reads
        // ridesShowingOnScreen.keySet() without a null check.
        if (ridesShowingOnScreen == null) {
            ridesShowingOnScreen = new HashMap<>();
        }
        if (rideViewsShowingOnScreen == null) {
            rideViewsShowingOnScreen = new HashMap<>();
        }

        if (jobList != null) {
            // Wrapped in its own event object. The duplicate check in handleIncomingJobsList
            // compares by reference, so a later socket reply with the same text is still handled.
            handleIncomingJobsList(new DriverCompletedJobsReceived(PastRidesListActivity.this, jobList));
        }
        // Draws the duty control once the drawer exists. If its views are not ready it retries
        // itself every 2000 ms.
        updateDutyButton();
        if (DriverHelper.isMyServiceRunning(PastRidesListActivity.this) && DriverSocketClient.isConnected()) {
            Console.i(TAG, "Driver Service is running!");
        } else {
            Console.i(TAG, "Driver Service is not running!");
            Intent i = new Intent(PastRidesListActivity.this, DriverService.class);
            startService(i);

        }
        // Each activity instance has its own thread object, and a Thread can be started only once,
        // so this runs the timer setup once per instance.
        if (!gpsCheckerThread.isAlive()) {
            gpsCheckerThread.start();
        }
        // Applies the app font to views in the tree now. RideView rows added later are not in the
        // tree at this point.
        Utils.setFontAllView((ViewGroup) this.getWindow().getDecorView());
    }

    /**
     * This thread only creates the Timer and returns. The check itself runs on the Timer's own
     * thread every 5000 ms, first after 1000 ms, until this screen is gone, and not on the UI
     * thread. UI effects therefore go through MainThreadEventBus.
     */
    Thread gpsCheckerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Each instance gets its own named Timer. The task cancels it once this screen is
            // finishing or changing configuration.
            final Timer timer = new Timer("OnScreenStatusCheckerTimer");
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // This screen is gone (finished, or replaced by a new instance on a
                    // configuration change): stop.
                    if (isFinishing() || isChangingConfigurations()) {
                        timer.cancel();
                        return;
                    }
                    // Location off: posts the disabled event and a request to disable buttons.
                    // After more than 3 such ticks without a connected tick between them, it
                    // dismisses progress and makes sure the service runs; the first dismissal
                    // comes on the fourth tick, about 16000 ms after the first check. The middle
                    // branch, location on but socket down, neither raises nor resets the count.
                    if (!ConnectivityChecker.isLocationProviderEnabled(getApplicationContext())) {
                        MainThreadEventBus mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                        mainThreadEventBus.post(new LocationServicesDisabledEvent());
                        mainThreadEventBus.post(new DisableButtonsRequest("00000"));
                        Console.v(TAG, "locServ Disabled");
                        progressUpWhileDisconnectedCount++;
                        if (progressUpWhileDisconnectedCount > 3) {
                            ProgressService.dismissProgress();
                            checkDriverService();
                        }
                    } else if (!DriverSocketClient.isConnected()) {
                        // Location on but socket down: tries to reconnect with OAuth on each tick,
                        // so every 5000 ms.
                        if (mContext == null) {
                            mContext = getApplicationContext();
                        }
                        DriverSocketClient.initializeClientOAuth(mContext);
                    } else {
                        // Location on and socket up: resets the disconnect count and asks
                        // subscribers to enable buttons. locationServicesEnabled then clears the
                        // GPS error flag.
                        progressUpWhileDisconnectedCount = 0;
                        MainThreadEventBus mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                        mainThreadEventBus.post(new EnableButtonsRequest("00000"));
                        Console.v(TAG, "locServ Enabled");
                    }
                }
            };
            timer.scheduleAtFixedRate(timerTask, 1000, 5000);
        }
    });

    /**
     * Counts ticks with location off. Only the fully connected branch resets it.
     */
    int progressUpWhileDisconnectedCount = 0;

    /**
     * The last event object handled. Only the same object, by reference, is skipped.
     */
    DriverCompletedJobsReceived lastData;

    /**
     * Makes two passes over the Data array. The first collects finished rides into mCompleted. The
     * second reconciles the on-screen maps: it adds rows for new rides, updates rows it already
     * has, drops rides whose status is NEW, and removes rows missing from this list. It then asks
     * for a sort and, if GPS had blocked the buttons, asks for the duty status again.
     */
    private void handleIncomingJobsList(DriverCompletedJobsReceived dataIn) {
        if (lastData != null && lastData == dataIn) {
            // this data has already been handled
            return;
        }
        lastData = dataIn;

        JSONArray rideData = null;
        JSONObject newData = null;
        try {
            // If parsing fails, or Data is missing, rideData stays null and the final else branch
            // clears every row from the screen.
            newData = new JSONObject(dataIn.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (newData != null) {

            try {
                // Copying through toString gives an array separate from the parsed object.
                rideData = new JSONArray(newData.getJSONArray("Data").toString());
                LinkedList<String> rideConfirmNos = new LinkedList<>();
                LinkedList<String> confnumsHandled = new LinkedList<>();

                JSONObject rideObject;
                Ride ride;
                int numUnusedRides = 0;
                for (int jobIndex = 0; jobIndex < rideData.length(); jobIndex++) {

                    rideObject = null;
                    try {
                        rideObject = rideData.getJSONObject(jobIndex);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ride = new Ride(rideObject);
                    if (!rideConfirmNos.contains(ride.getConfirmationNumber())) {
                        if (ride.getStatus() == Ride.RideStatus.COMPLETED || ride.getStatus() == Ride.RideStatus.CANCELLED ||
                                ride.getStatus() == Ride.RideStatus.CLOSED || ride.getStatus() == Ride.RideStatus.UNKNOWN ||
                                ride.getStatus() == Ride.RideStatus.NO_SHOW) {
                            numUnusedRides++;
                        }
                        if (!ride.isInProgress()) {
                            if (!mCompleted.contains(ride)) {
                                mCompleted.add(ride);
                            }
                            if (!mCompleted.contains(ride)) {
                                rideConfirmNos.add(ride.getConfirmationNumber());
                            }
                        }
                    }
                    Global.activeRideConfirmNos = new LinkedList<>(rideConfirmNos);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The screen state follows the raw entry count, whatever the entries' statuses. An empty
        // Data array shows the no-rides layout.
        if (rideData != null) {
            int numFoundRides = rideData.length();
            Console.wtf(TAG, "found " + numFoundRides + " rides");
            if (numFoundRides == 0) {
                showRidesOrNoRidesAssigned(ScreenState.NO_RIDES, "234");
            } else {
                showRidesOrNoRidesAssigned(ScreenState.HAS_RIDES, "123");
            }
            // Starts with every number now on screen and strikes off each one this list handles.
            // What is left at the end had no entry and is removed. For example, showing {A, B} and
            // receiving {B, C}: C is added, B is updated, and A is removed.
            LinkedList<String> confnumsOnScreen = new LinkedList<>();
            LinkedList<String> confnumsHandled = new LinkedList<>();

            for (String confNum : ridesShowingOnScreen.keySet()) {
                confnumsOnScreen.add(confNum);
            }
            JSONObject rideObject;
            Ride ride;
            // Sized to the full entry count and filled from ridesList after the loop. If a row
            // fails to parse, the trailing slots stay null.
            Global.allRides = new Ride[numFoundRides];
            LinkedList<Ride> ridesList = new LinkedList<>();
            for (int i = 0; i < numFoundRides; i++) {

                try {
                    rideObject = rideData.getJSONObject(i);
                    ride = new Ride(rideObject);
                    ridesList.add(ride);
                    Console.wtf(TAG, "adding ride " + ride.toString());
                    if (ridesShowingOnScreen == null) {
                        ridesShowingOnScreen = new HashMap<>();
                    }
                    if (rideViewsShowingOnScreen == null) {
                        rideViewsShowingOnScreen = new HashMap<>();
                    }

                    Console.wtf(TAG, "b4 trying to add views 1");
                    // A ride not yet shown gets a Ride entry and a RideView only if its status is
                    // known. An unknown-status ride is neither shown nor struck off.
                    if (!ridesShowingOnScreen.containsKey(ride.getConfirmationNumber())) {
                        Console.wtf(TAG, "b4 trying to add views 2");
                        if (ride.isKnownStatus()) {
                            Console.wtf(TAG, "b4 trying to add views 3");
                            ridesShowingOnScreen.put(ride.getConfirmationNumber(), ride);
                            RideView rideLayout = new RideView(PastRidesListActivity.this, ride);
                            rideViewsShowingOnScreen.put(ride.getConfirmationNumber(), rideLayout);
                            confnumsHandled.add(ride.getConfirmationNumber());

                        }
                    } else {
                        //table already contains ride, need to check for a status change update, and refresh the ride details
                        Console.wtf(TAG, "b4 trying to add views 4");
                        // The existing row is updated in place, so it keeps its place until the
                        // next sort.
                        RideView tempView = rideViewsShowingOnScreen.get(ride.getConfirmationNumber());
                        tempView.updateFields(getApplicationContext(), ride);

                        // The stored Ride object is kept and only its status is replaced, so its
                        // other fields stay as first received.
                        Ride updatedRide = ridesShowingOnScreen.remove(ride.getConfirmationNumber());
                        updatedRide.setStatus(ride.getStatus());
                        ridesShowingOnScreen.put(ride.getConfirmationNumber(), updatedRide);

                        // A ride back in NEW status leaves this screen. Both containers are tried
                        // because the row may sit in either, and failures are ignored.
                        if (ride.getStatus() == Ride.RideStatus.NEW) {
                            try {
                                rideframeCompletedLL.removeView(rideViewsShowingOnScreen.remove(ride.getConfirmationNumber()));
                            } catch (Exception e) {
                                //silently catch in event there is no knowledge of this ride
                            }
                            try {
                                rideframeUnknownLL.removeView(rideViewsShowingOnScreen.remove(ride.getConfirmationNumber()));
                            } catch (Exception e) {
                                //silently catch in event there is no knowledge of this ride
                            }
                            ridesShowingOnScreen.remove(ride.getConfirmationNumber());
                        }
                        confnumsHandled.add(ride.getConfirmationNumber());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after every entry, removing the numbers handled so far from the leftover
                // list.
                for (String confnum : confnumsHandled) {
                    if (confnumsOnScreen.contains(confnum)) {
                        confnumsOnScreen.remove(confnum);
                    }
                }

            }
            // Moves the parsed rides into the shared array in list order.
            if (ridesList.size() > 0) {
                int numRides = ridesList.size();
                for (int i = 0; i < numRides; i++) {
                    Global.allRides[i] = ridesList.removeFirst();
                }
            }
            // These numbers got no entry in this list, so their rows and map entries are removed.
            if (confnumsOnScreen.size() > 0) {
                for (String unhandledConfNum : confnumsOnScreen) {
                    //we got no new data for this job, so we should remove it
                    try {
                        try {
                            rideframeCompletedLL.removeView(rideViewsShowingOnScreen.remove(unhandledConfNum));
                        } catch (Exception e) {
                            //silently catch in event there is no knowledge of this ride
                        }
                        try {
                            rideframeUnknownLL.removeView(rideViewsShowingOnScreen.remove(unhandledConfNum));
                        } catch (Exception e) {
                            //silently catch in event there is no knowledge of this ride
                        }
                        ridesShowingOnScreen.remove(unhandledConfNum);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        Console.e(TAG, "Trying to remove a ride " + unhandledConfNum + " that we cant find view of");
                    }
                }
            }

        } else {
            // no rides at all
            //remove anything on screen
            if (ridesShowingOnScreen != null) {
                if (ridesShowingOnScreen.size() > 0) {

                    // Iterates over a copy of the keys, because removing from ridesShowingOnScreen
                    // while iterating its own key set would throw ConcurrentModificationException.
                    for (String confNum : new ArrayList<>(ridesShowingOnScreen.keySet())) {
                        try {
                            rideframeCompletedLL.removeView(rideViewsShowingOnScreen.remove(confNum));
                        } catch (Exception e) {
                            //silently catch in event there is no knowledge of this ride
                        }
                        try {
                            rideframeUnknownLL.removeView(rideViewsShowingOnScreen.remove(confNum));
                        } catch (Exception e) {
                            //silently catch in event there is no knowledge of this ride
                        }
                        ridesShowingOnScreen.remove(confNum);

                    }
                }
            }
        }
        // Goes through the throttle, so several job lists in quick succession cause one sort.
        delayedSortRideList("handle incoming jobs");

        // While GPS has blocked the buttons, asks the backend for duty status again, so the duty
        // control can redraw from the reply.
        if(Global.disableButtonsForGPSError) {
            try {
                DriverSocketClient.getOnDuty();
            } catch (DriverServiceException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts to the main looper. From the UI thread, a zero delay runs the task after the current
     * work finishes.
     */
    private void useUIThread(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    /**
     * Minimum gap in milliseconds between two sorts that delayedSortRideList accepts.
     */
    int sortDelay = 500;
    LinearLayout rideframeActiveLL;
    LinearLayout rideframeInActiveLL;
    GregorianCalendar lastSortTime;
    GregorianCalendar lastListSort;
    /**
     * The first call sorts. Later calls sort only if more than sortDelay ms have passed since the
     * last accepted call, and dropped calls are not retried. For example, calls at 0, 300 and 700
     * ms sort at 0 and 700, and the 300 ms call is dropped. lastSortTime is stamped when the sort
     * is scheduled, not when it runs.
     */
    private void delayedSortRideList(final String sortFrom) {
        if (lastSortTime == null) {
            lastSortTime = new GregorianCalendar();
            Console.wtf(TAG, "1 delayed sort called from " + sortFrom);
            useUIThread(new Runnable() {
                @Override
                public void run() {
                    sortRideListByPickupTime();
                }
            }, 0);
        } else {
            GregorianCalendar nowTime = new GregorianCalendar();
            if (nowTime.getTimeInMillis() - lastSortTime.getTimeInMillis() > sortDelay) {
                lastSortTime = new GregorianCalendar();
                Console.wtf(TAG, "2 delayed sort called from " + sortFrom);
                useUIThread(new Runnable() {
                    @Override
                    public void run() {
                        sortRideListByPickupTime();
                    }
                }, 0);
            } else {
                Console.wtf(TAG, "extra sort catch");
            }
        }
    }

    /**
     * Guards against a sort starting inside another. Every exit path of the sort method clears it.
     */
    boolean isSorting = false;

    private void sortRideListByPickupTime() {
        if (!isSorting) {
            isSorting = true;
            GregorianCalendar currentTime = new GregorianCalendar();
            if (lastListSort == null) {
                lastListSort = currentTime;
            }
            // lastListSort is set only on the first call, to that call's own time, so the first
            // call passes on a zero gap. Any call within 250 ms after it is skipped, and later
            // calls pass this check.
            if (ridesShowingOnScreen.size() > 0 && (currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() > 250 || currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() == 0)) {
                Console.wtf("RidesListActivity", "sortRideListByPickupTime ridesShowingOnScreen.size() > 0");
                HashMap<String, Long> rideTimesHashMap = new HashMap<>();

                // Maps each confirmation number to its pickup time in epoch millis. sortByValue
                // then orders them earliest first; for example, pickups at 8:00 for B and 9:00 for
                // A give B then A.
                for (String confNum : ridesShowingOnScreen.keySet()) {
                    rideTimesHashMap.put(ridesShowingOnScreen.get(confNum).getConfirmationNumber(), ridesShowingOnScreen.get(confNum).getPickupTime().getTime());
                }
                RideView tempShowing;
                LinkedList<RideView> allRideViews = new LinkedList<>();
                LinkedList<Ride> ridesHandled = new LinkedList<>();
                LinkedList<Ride> ridesActive = new LinkedList<>();
                LinkedList<Ride> ridesInactive = new LinkedList<>();

                // Every container is emptied before rows are added back. An Android View can have
                // only one parent, and adding a row still attached elsewhere throws
                // IllegalStateException.
                if (rideframeUnknownLL != null) {
                    rideframeUnknownLL.removeAllViews();
                    rideframeUnknownLL.removeAllViewsInLayout();
                    rideframeUnknownLL.invalidate();
                }
                LinkedHashMap<String, Long> map = sortByValue(rideTimesHashMap);
                Ride currentRide;
                for (String confNum : map.keySet()) {

                    currentRide = ridesShowingOnScreen.get(confNum);
                    // Splits rides into active and inactive lists, each keeping pickup-time order.
                    if (currentRide.isActive()) {
                        ridesActive.add(currentRide);
                    } else {
                        ridesInactive.add(currentRide);
                    }
                    ridesHandled.add(currentRide);
                }

                if (rideframeCompletedLL != null) {
                    rideframeCompletedLL.removeAllViews();
                    rideframeCompletedLL.removeAllViewsInLayout();
                    rideframeCompletedLL.invalidate();
                }
                if (rideframeActiveLL != null) {
                    rideframeActiveLL.removeAllViews();
                    rideframeActiveLL.removeAllViewsInLayout();
                    rideframeActiveLL.invalidate();
                }
                if (rideframeInActiveLL != null) {
                    rideframeInActiveLL.removeAllViews();
                    rideframeInActiveLL.removeAllViewsInLayout();
                    rideframeInActiveLL.invalidate();
                }
                if (rideframeActiveLL != null) {
                    rideframeActiveLL.removeAllViews();
                    rideframeActiveLL.removeAllViewsInLayout();
                    rideframeActiveLL.invalidate();
                }
                if (rideframeInActiveLL != null) {
                    rideframeInActiveLL.removeAllViews();
                    rideframeInActiveLL.removeAllViewsInLayout();
                    rideframeInActiveLL.invalidate();
                }
                if (rideframeUnknownLL != null) {
                    rideframeUnknownLL.removeAllViews();
                    rideframeUnknownLL.removeAllViewsInLayout();
                    rideframeUnknownLL.invalidate();
                }
                // Labels are created on each sort, because the containers were just emptied of all
                // views, including the old labels.
                TextView inProgressLabel = new TextView(getApplicationContext());
                inProgressLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                inProgressLabel.setText("In Progress");

                // The In Progress label goes in only when there is at least one active ride, and
                // the rows follow it in pickup order.
                if (ridesActive.size() != 0) {
                    rideframeActiveLL.addView(inProgressLabel);
                }
                if (ridesActive.size() != 0) {
                    for (Ride r : ridesActive) {

                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeActiveLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);

                    }
                }
                TextView upcomingLabel = new TextView(getApplicationContext());
                upcomingLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                upcomingLabel.setText("Completed");

                // The Completed label and rows go in only when there is at least one inactive
                // ride, again in pickup order.
                if (ridesInactive.size() != 0) {
                    rideframeInActiveLL.addView(upcomingLabel);
                }
                if (ridesInactive.size() != 0) {
                    for (Ride r : ridesInactive) {
                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeInActiveLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);
                    }
                }


                if (ridesShowingOnScreen.size() == ridesHandled.size()) {
                    Console.w(TAG, "All rides have been reordered successfully!");
                    isSorting = false;
                    for (RideView rideview : allRideViews) {
                        rideview.setAlpha(1.0f);
                    }
                } else {
                    Console.w(TAG, "All rides not reordered successfully!");
                    isSorting = false;
                }
            } else {
                Console.wtf(TAG, "Rides showing on screen was 0");
                isSorting = false;
            }
        }
    }

    private void sortRideListByStatus() {
        if (!isSorting) {
            isSorting = true;
            if (lastListSort == null) {
                lastListSort = new GregorianCalendar();
            }
            GregorianCalendar currentTime = new GregorianCalendar();
            if (ridesShowingOnScreen.size() > 0 && (currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() > 250 || currentTime.getTimeInMillis() - lastListSort.getTimeInMillis() == 0)) {
                Console.wtf(TAG, "sortRideListByStatus ridesShowingOnScreen.size() > 0");
                LinkedList<Ride> ridesHandled = new LinkedList<>();
                LinkedList<Ride> ridesCarAssign = new LinkedList<>();
                LinkedList<Ride> ridesEnRoute = new LinkedList<>();
                LinkedList<Ride> ridesOnLocation = new LinkedList<>();
                LinkedList<Ride> ridesMadePickup = new LinkedList<>();
                LinkedList<Ride> ridesDroppedOff = new LinkedList<>();
                LinkedList<Ride> ridesCompleted = new LinkedList<>();
                LinkedList<Ride> ridesCancelled = new LinkedList<>();
                LinkedList<Ride> ridesClosed = new LinkedList<>();
                LinkedList<Ride> ridesNoShow = new LinkedList<>();
                LinkedList<Ride> ridesUnknown = new LinkedList<>();

                LinkedList<RideView> allRideViews = new LinkedList<>();
                RideView tempShowing;
                for (String confNum : ridesShowingOnScreen.keySet()) {
                    if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.CAR_ASSIGN.getStatusID())) {
                        ridesCarAssign.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.EN_ROUTE.getStatusID())) {
                        ridesEnRoute.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.ON_LOCATION.getStatusID())) {
                        ridesOnLocation.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.MADE_PICKUP.getStatusID())) {
                        ridesMadePickup.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.DROPPED_OFF.getStatusID())) {
                        ridesDroppedOff.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.COMPLETED.getStatusID())) {
                        ridesCompleted.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.CANCELLED.getStatusID()) ||
                            ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.LATE_CANCEL.getStatusID())) {
                        ridesCancelled.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.CLOSED.getStatusID())) {
                        ridesClosed.add(ridesShowingOnScreen.get(confNum));
                    } else if (ridesShowingOnScreen.get(confNum).getStatus().getStatusID().matches(Ride.RideStatus.NO_SHOW.getStatusID())) {
                        ridesNoShow.add(ridesShowingOnScreen.get(confNum));
                    } else {
                        ridesUnknown.add(ridesShowingOnScreen.get(confNum));
                    }
                }

                if (rideframeCompletedLL != null) {
                    rideframeCompletedLL.removeAllViews();
                    rideframeCompletedLL.removeAllViewsInLayout();
                    rideframeCompletedLL.invalidate();
                }
                if (rideframeUnknownLL != null) {
                    rideframeUnknownLL.removeAllViews();
                    rideframeUnknownLL.removeAllViewsInLayout();
                    rideframeUnknownLL.invalidate();
                }
                TextView completedLabel = new TextView(getApplicationContext());
                completedLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                completedLabel.setText("");

                if (ridesDroppedOff.size() != 0 || ridesCompleted.size() != 0 || ridesClosed.size() != 0 || ridesNoShow.size() != 0 || ridesCancelled.size() != 0) {
                    rideframeCompletedLL.addView(completedLabel);
                }
                if (ridesDroppedOff.size() != 0) {
                    Console.wtf(TAG, "Dropped off " + ridesDroppedOff.size());
                    for (Ride r : ridesDroppedOff) {
                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeCompletedLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);
                    }
                }
                if (ridesCompleted.size() != 0) {
                    Console.wtf(TAG, "Completed " + ridesCompleted.size());
                    for (Ride r : ridesCompleted) {
                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeCompletedLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);
                    }
                }
                if (ridesClosed.size() != 0) {
                    Console.wtf(TAG, "Closed " + ridesClosed.size());
                    for (Ride r : ridesClosed) {
                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeCompletedLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);
                    }
                }
                if (ridesNoShow.size() != 0) {
                    Console.wtf(TAG, "NoShow " + ridesNoShow.size());
                    for (Ride r : ridesNoShow) {
                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeCompletedLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);
                    }
                }
                if (ridesCancelled.size() != 0) {
                    Console.wtf(TAG, "Cancelled " + ridesCancelled.size());
                    for (Ride r : ridesCancelled) {
                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeCompletedLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);
                    }
                }

                TextView unknownLabel = new TextView(getApplicationContext());
                unknownLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                unknownLabel.setText("Unknown");

                if (ridesUnknown.size() != 0) {
                    rideframeUnknownLL.addView(unknownLabel);
                }
                if (ridesUnknown.size() != 0) {
                    for (Ride r : ridesUnknown) {

                        tempShowing = rideViewsShowingOnScreen.get(r.getConfirmationNumber());
                        rideframeUnknownLL.addView(tempShowing);
                        ridesHandled.add(r);
                        allRideViews.add(tempShowing);

                    }
                }
                Console.wtf(TAG, "ridesHandled.size() " + ridesHandled.size());
                if (ridesShowingOnScreen.size() == ridesHandled.size()) {
                    Console.w(TAG, "All rides have been reordered successfully!");
                    isSorting = false;

                    for (RideView rideview : allRideViews) {
                        rideview.setAlpha(1.0f);
                    }

                } else {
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
     * Switches between the list and the empty-state layout on the UI thread. callingFrom is used
     * only in the log.
     */
    private void showRidesOrNoRidesAssigned(final ScreenState screenState, final String callingFrom) {
        Console.wtf(TAG, "showRidesOrNoRidesAssigned from " + callingFrom);
        useUIThread(new Runnable() {
            @Override
            public void run() {
                if (screenState == ScreenState.HAS_RIDES) {
                    Console.wtf(TAG, "showing has rides");
                    // Hides the empty-state layout and shows the list container and scroll view.
                    ptrNoRidesLinearLayout.setVisibility(View.GONE);
                    ptrLinearLayout.setVisibility(View.VISIBLE);
                    internalScrollView.setVisibility(View.VISIBLE);
                } else {
                    Console.wtf(TAG, "showing no rides");
                    // collapse the list entirely, not just hide it
                    internalScrollView.setVisibility(View.GONE);

                    ptrLinearLayout.setVisibility(View.GONE);
                    ptrNoRidesLinearLayout.setVisibility(View.VISIBLE);
                }
                currentScreenState = screenState;
            }
        }, 0);

    }


    /**
     * Set when a refresh begins and cleared when it completes. While it is set, checkCanDoRefresh
     * refuses new pulls.
     */
    boolean blockExtraUISort = false;


    /**
     * Slide menu item click listener
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, final int position,
                                long id) {

            // Closes the drawer first. displayView runs 300 ms later, after the close has started.
            mDrawerLayout.closeDrawer(linearLayout);

            UIThreadProvider.postActionDelayed(new Runnable() {
                @Override
                public void run() {
                    displayView(position);
                }
            }, 300);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_ridelist_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the screen. The map item opens RidesMapActivity with the shared ride array
        // unless a GPS error has blocked the buttons. Any other item goes to the drawer toggle
        // first.
        Console.wtf(TAG, "onOptionsItemSelected " + item.getTitle());
        switch (item.getItemId()) {
            case android.R.id.home:
                ProgressService.dismissProgress();
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.action_gotomap:
                if (!Global.disableButtonsForGPSError) {
                    Intent intent = new Intent(this, RidesMapActivity.class);
                    // Passes Global.allRides, as filled by the last handled job list, under the
                    // extra key recentJSONStr.
                    intent.putExtra("recentJSONStr", Global.allRides);
                    startActivity(intent);
                }
                break;
            default:
                // The drawer toggle handles the home-icon tap that opens or closes the drawer, and
                // returns true when it does.
                if (mDrawerToggle.onOptionsItemSelected(item)) {
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Kept in mTitle so onDrawerClosed can restore it after the drawer shows its own title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Run after restoration, so the toggle icon matches whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Marks the tapped row. Only position 0 does anything further, finishing this screen with a
     * fade.
     */
    private void displayView(int position) {
        mDrawerList.setItemChecked(position, true);
        mDrawerList.setSelection(position);

        switch (position) {
            case 0:
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

            default:

                break;
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
    }

    /**
     * Reloads the sidebar photo from the stored image URL. It skips a null value, the text "null"
     * and an empty string. It acts only when the static imageLoader is already set, which it
     * destroys and sets up again with the event's context.
     */
    @Subscribe
    public void refreshDriverImageEvent(final RefreshDriverImageEvent event) {
        final Context context = event.getContext();
        final SessionManager manager = new SessionManager(context);
        String picture = manager.getDriverImage();
        final ImageView driverImage = (ImageView) msDrawerLayout.findViewById(R.id.imageDriver);
        if (picture != null) {
            if (!picture.equals("null") && picture.length() > 0) {
                String url = manager.getDriverImage();
                ImageLoaderConfiguration.Builder imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context);
                if (imageLoader != null) {
                    imageLoader.destroy();
                    imageLoader.init(imageLoaderConfiguration.build());

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory()
                            .cacheOnDisc()
                            .build();
                    imageLoader.displayImage(url, driverImage, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            Console.wtf(TAG, "loading failed " + failReason.toString());
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // Sets the bitmap on the view when loading finishes.
                            driverImage.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                        }
                    });
                }
            }
        }
        // Redraws the drawer even when no load was started.
        msDrawerLayout.invalidate();
    }

    /**
     * Each timer tick with location off posts this event. The global flag lets the backend hear of
     * it once per disabled spell, and locationServicesEnabled clears the flag. If the report
     * throws, the flag stays clear and the next tick tries again.
     */
    @Subscribe
    public void locationServicesFoundDisabled(LocationServicesDisabledEvent event) {
        if (mainHeaderTextView != null) {
            UIThreadProvider.postAction(new Runnable() {
                @Override
                public void run() {
                    mainHeaderTextView.setText("APP DISABLED: TURN ON GPS!!!");
                    if(!Global.disableButtonsForGPSError) {
                        try {
                            DriverSocketClient.gpsDisabled();
                            didSendGPSError = true;
                            Global.disableButtonsForGPSError = true;
                        } catch (DriverServiceException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * Each connected timer tick posts an EnableButtonsRequest. Clearing the flags here lets the
     * next spell with location off be reported again.
     */
    @Subscribe
    public void locationServicesEnabled(EnableButtonsRequest enableButtonsRequest) {
        if (mainHeaderTextView != null) {
            UIThreadProvider.postAction(new Runnable() {
                @Override
                public void run() {
                    mainHeaderTextView.setText("Tango Driver");
                    didSendGPSError = false;
                    Global.disableButtonsForGPSError = false;
                }
            });
        }
    }

    @Subscribe
    public void dutyDisabledError(DutyStatusErrorFromBackend dutyStatusErrorFromBackend) {

        // Shows at most one dialog until hasShownDutyRefreshError is cleared by a duty toggle or
        // an on-duty update.
        if (msfContext != null && !hasShownDutyRefreshError) {
            hasShownDutyRefreshError = true;
            FormHelper.formAlert(msfContext, "Duty Error", dutyStatusErrorFromBackend.getmMessage(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }
    }

    @Subscribe
    public void dutyUpdateReturned(DutyUpdateReceived event) {

        // The backend's answer becomes the shared duty state before the button is redrawn from it.
        Global.onDuty = event.isOnDuty;

        if (event.isOnDuty()) {
            //this flag is only reset on a change to pass which should always show enabled
           hasShownDutyRefreshError = false;
        }
        updateDutyButton();
        // Closes the pull header too, in case this reply ended a refresh.
        ptrFrameLayout.refreshComplete();
    }

    /**
     * Fetches driver configuration unless a closeout or a fresh login flag is set. Both skip paths
     * clear appJustLoggedInFlag, so a call right after login is skipped once and the next call
     * fetches. On failure it logs in again with the stored credentials, reconnects the socket and
     * calls itself again. A failed login leads to a full logout.
     */
    public void getDriverConfig(final Context context) {
        if(!Global.justAfterCloseoutFlag) {
            if (!Global.appJustLoggedInFlag) {

                Console.wtf(TAG, "getDriverConfig");
                TransportationJSONClientUsage.getDriverConfigOAuth(context, new TransportationJsonResponseHandler.TransportationCallback() {
                    @Override
                    public void onStart() {
                        super.onStart();
                    }

                    @Override
                    public void onSuccess(JSONObject data) {
                        super.onSuccess(data);
                        // Checked again on success, because a closeout may have started while the
                        // request was in flight.
                        if (!Global.justAfterCloseoutFlag) {
                            Console.wtf(TAG, "config setting driver variables " + data.toString());
                            DriverHelper.setDriverVariables(context, data);
                            StaticDriver.setDriver(new DriverModel(data));
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        // log in again with the stored credentials
                        final SessionManager sessionManager = new SessionManager(context);
                        LoginProvider.loginV2("PastRideListActivity1", context,
                                sessionManager.getEmail(),
                                sessionManager.getPassword(),
                                new LoginProvider.Callback() {
                                    @Override
                                    public void onLoginSuccess(AuthorizeModel model, String responseBody) {
                                        final SessionManager sessionManager = new SessionManager(mContext);
                                        sessionManager.setAuthorizationModel(model);
                                        JobAlertProvider.jobQueueTimes = new HashMap<>();
                                        Global.authorizeModel = model;
                                        // The socket work runs on its own thread. Its result is
                                        // posted back to the UI thread, which either fetches
                                        // config again or finishes the screen.
                                        Thread socketThread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Disconnecting first makes the following
                                                // isConnected check false, so initializeClient runs
                                                // with the new login's driver ID.
                                                DriverSocketClient.disconnectClient();
                                                boolean socketConnected = DriverSocketClient.isConnected();
                                                if (!socketConnected) {
                                                    socketConnected = DriverSocketClient.initializeClient(context, sessionManager.getDriverID());
                                                }
                                                if (socketConnected) {
                                                    UIThreadProvider.postAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getDriverConfig(context);
                                                        }
                                                    });
                                                } else {
                                                    UIThreadProvider.postAction(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            PastRidesListActivity.this.finish();
                                                        }
                                                    });
                                                }
                                            }
                                        }, "Socket Connection Thread");
                                        socketThread.start();
                                    }

                                    @Override
                                    public void onLoginFailure(LoginException exception) {
                                        // login failed, bring the user back out to login
                                        Global.loginButtonPressed = false;
                                        // A failed re-login clears the session and connections in
                                        // the same way as the drawer's logout action, then returns
                                        // to LandingActivity.
                                        Global.didJustLogout = true;
                                        Global.didUserJustLogOut = true;
                                        Global.appJustLoggedInFlag = false;
                                        final Context context = mContext;
                                        SessionManager manager = new SessionManager(context);
                                        manager.logoutUser();
                                        DriverSocketClient.disconnectClient();
                                        HttpClientProvider.destroy();

                                        // Rewrites the notificationstopper file with stop,
                                        // deleting any old copy first.
                                        if (Utils.checkForFile(context, "notificationstopper")) {
                                            Utils.deleteInternalFile(context, "notificationstopper");
                                        }
                                        Utils.writeIntoInternalStorage(context, "notificationstopper", "stop");
                                        // commit writes synchronously, so the logoutLogin flag is
                                        // stored before LandingActivity starts.
                                        SharedPreferences sharedPreferences = context.getSharedPreferences("transit_driver_preferences", Context.MODE_PRIVATE);
                                        sharedPreferences.edit().putBoolean("logoutLogin", true).commit();
                                        Intent intent = new Intent(context, LandingActivity.class);
                                        // CLEAR_TOP with NEW_TASK starts LandingActivity from the
                                        // context and removes activities above it if it is already
                                        // in the task.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                        PastRidesListActivity.this.finish();
                                    }
                                }

                        );
                    }
                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Whatever the outcome, progress closes and a duty status request goes
                        // out. The reply redraws the duty control through dutyUpdateReturned.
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
            } else {
                Global.appJustLoggedInFlag = false;
            }

        } else {
            Global.appJustLoggedInFlag = false;
        }
    }

    /**
     * Wires every drawer control: photo, name and car, version, duty, snooze, logout and profile.
     * It reads msfContext, msDrawerLayout and mContext, so onCreate calls it only after setting
     * them. The snooze state persists in an internal file named snooze, which holds the epoch
     * millis until which the snooze lasts.
     */
    public void setupSidebarListeners() {
        final SessionManager manager = new SessionManager(msfContext);
        String picture = manager.getDriverImage();
        final ImageView driverImage = (ImageView) msDrawerLayout.findViewById(R.id.imageDriver);
        // Published globally so other screens can reach the sidebar views.
        Global.sidebarProfile = driverImage;
        // Fetches the photo URL from the backend. On success it stores the URL in the session and
        // displays it through the ImageLoader singleton with memory and disk caching.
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
                    ImageLoader.getInstance().displayImage(new JSONObject(data).getString("Data"),
                            driverImage, options);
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
        TextView textFirstName = (TextView) msDrawerLayout.findViewById(R.id.textFirstName);
        TextView textLastName = (TextView) msDrawerLayout.findViewById(R.id.textLastName);
        TextView textCarNumber = (TextView) msDrawerLayout.findViewById(R.id.textCarNumber);
        Global.sidebarTextFirstName = textFirstName;
        Global.sidebarTextLastName = textLastName;
        Global.sidebarTextCarNumber = textCarNumber;
        textFirstName.setText(manager.getFirstName());
        textLastName.setText(manager.getLastName());
        // String.format turns a null car number into Car Number null, and the case-insensitive
        // check below then shows No car assigned. Any car number text containing null matches the
        // same way.
        textCarNumber.setText(String.format("Car Number %s", manager.getCarNumber()));
        if (textCarNumber.getText().toString().toLowerCase().contains("null")) {
            textCarNumber.setText("No car assigned");
        }

        final TextView textVersion = (TextView) msDrawerLayout.findViewById(R.id.text_version);
        String version = null;
        try {
            // On NameNotFoundException the label keeps its layout text.
            PackageInfo pInfo = TransitDriverApplication.getContext().getPackageManager().getPackageInfo(TransitDriverApplication.getContext().getPackageName(), 0);
            version = pInfo.versionName;
            textVersion.setText(String.format("Version %s", version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Each tap adds one to the counter. While the counter is between 11 and 19 before the tap,
        // a toast shows the taps left: 9 down to 1. A 21st tap, made with the counter at 20, turns
        // on the console override and resets the counter.
        textVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (easterCounter < neededEasterTaps) {
                    if (easterCounter > (neededEasterTaps / 2)) {
                        if (easterToast != null) {
                            easterToast.cancel();
                        }
                        easterToast = Toast.makeText(msfContext, (neededEasterTaps - easterCounter) + " taps away from debug mode", Toast.LENGTH_SHORT);
                        easterToast.show();
                    }
                    easterCounter++;
                } else {
                    //enable console
                    Global.consoleOverride = true;

                    easterCounter = 0;
                    if (easterToast != null) {
                        easterToast.cancel();
                    }
                    FormHelper.showShortToast(msfContext, "Debug mode enabled");
                }
                // Four seconds after the 8th tap the counter goes back to 0. The 9th through 21st
                // taps must fall inside that window.
                switch (easterCounter) {
                    case 8:
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                easterCounter = 0;
                            }
                        }, 4000);
                        break;
                }
            }
        });

        mDutyControl = (LinearLayout) msDrawerLayout.findViewById(R.id.dutyControl);
        mDutyControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a GPS error only going on duty is refused. An on-duty driver can still
                // switch off.
                if (Global.disableButtonsForGPSError && !Global.onDuty) {
                    FormHelper.showShortToast(msfContext, "Enable GPS!!!");
                } else {
                    toggleDuty();
                }
            }
        });

        // The snooze button switches between two modes. Activate opens a duration dialog, and
        // cancel deletes the snooze file and returns to activate.
        final View snoozeButton = msDrawerLayout.findViewById(R.id.menu_link_snooze);
        final TextView snoozeTextView = ((TextView) msDrawerLayout.findViewById(R.id.snoozeButtonTV));
        snoozeButton.setClickable(true);
        View.OnClickListener snoozeCancelListenerPrenup;
        Context context = msfContext;
        // onCreate sets Global.visibleContext to this activity before calling here, so the dialog
        // is built on this screen's window.
        final Context snoozeContext = Global.visibleContext;
        // Returns the button to the listener stored in Global.snoozeActivateListener, which is set
        // further down before any click can happen.
        snoozeCancelListenerPrenup = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Console.wtf(TAG, "Snooze cancel hit");
                if (!Global.disableButtonsForGPSError) {
                    if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                        Utils.deleteInternalFile(getApplicationContext(), "snooze");
                    }
                    if (Global.snoozeActivateListener != null) {
                        snoozeButton.setOnClickListener(Global.snoozeActivateListener);
                    }
                    snoozeButton.setClickable(true);
                    snoozeTextView.setText("Snooze");
                }
            }
        };
        final View.OnClickListener snoozeActivateListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Global.disableButtonsForGPSError) {
                    Console.wtf(TAG, "Snooze hit");
                    AlertDialog.Builder builder = new AlertDialog.Builder(snoozeContext);
                    CharSequence items[] = new CharSequence[]{" 1 Hour ", " 2 Hour ", " 4 Hours ", " 8 Hours "};
                    builder.setTitle("Snooze Notification Sounds");
                    // Kept so a listener installed from the dialog can put this activate listener
                    // back.
                    final View.OnClickListener activateListener = this;
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                                Utils.deleteInternalFile(getApplicationContext(), "snooze");
                                snoozeTextView.setText("Cancel Snooze");
                                snoozeButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                                            Utils.deleteInternalFile(getApplicationContext(), "snooze");
                                        }
                                        snoozeButton.setOnClickListener(activateListener);
                                        snoozeTextView.setText("Snooze");
                                    }
                                });
                            }

                        }
                    });
                    // Items 0 to 3 snooze for 1, 2, 4 and 8 hours. Each writes now plus that span,
                    // in epoch millis, to the snooze file, replacing any old file, and puts the
                    // button in cancel mode.
                    builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch (item) {
                                case 0: {

                                    GregorianCalendar time = new GregorianCalendar();
                                    // 60 * 60 * 1000 = 3,600,000 ms. The 2, 4 and 8 hour cases
                                    // multiply this by 2, 4 and 8.
                                    long doNotCancelUntil = 60 * 60 * 1000;
                                    time.setTimeInMillis(time.getTimeInMillis() + doNotCancelUntil);
                                    String data = time.getTimeInMillis() + "";

                                    if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                                        Utils.deleteInternalFile(getApplicationContext(), "snooze");
                                    }
                                    Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
                                    snoozeTextView.setText("Cancel Snooze");
                                    snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
                                    break;
                                }

                                case 1: {

                                    GregorianCalendar time = new GregorianCalendar();
                                    long doNotCancelUntil = 60 * 60 * 2 * 1000;
                                    time.setTimeInMillis(time.getTimeInMillis() + doNotCancelUntil);
                                    String data = time.getTimeInMillis() + "";

                                    if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                                        Utils.deleteInternalFile(getApplicationContext(), "snooze");
                                    }
                                    Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
                                    snoozeTextView.setText("Cancel Snooze");
                                    snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
                                    break;
                                }

                                case 2: {

                                    GregorianCalendar time = new GregorianCalendar();
                                    long doNotCancelUntil = 60 * 60 * 4 * 1000;
                                    time.setTimeInMillis(time.getTimeInMillis() + doNotCancelUntil);
                                    String data = time.getTimeInMillis() + "";

                                    if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                                        Utils.deleteInternalFile(getApplicationContext(), "snooze");
                                    }
                                    Utils.writeIntoInternalStorage(getApplicationContext(), "snooze", data);
                                    snoozeTextView.setText("Cancel Snooze");
                                    snoozeButton.setOnClickListener(snoozeCancelListenerPrenup);
                                    break;
                                }

                                case 3: {

                                    GregorianCalendar time = new GregorianCalendar();
                                    long doNotCancelUntil = 60 * 60 * 8 * 1000;
                                    time.setTimeInMillis(time.getTimeInMillis() + doNotCancelUntil);
                                    String data = time.getTimeInMillis() + "";

                                    if (Utils.checkForFile(getApplicationContext(), "snooze")) {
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
                            // Read from the field when an item is clicked. It was assigned from
                            // builder.create before show, so it is set by then.
                            snoozeDialog.dismiss();
                        }
                    });
                    snoozeDialog = builder.create();
                    try {
                        // show throws BadTokenException if this activity's window is already gone.
                        // It is caught so the click does not crash.
                        snoozeDialog.show();
                    } catch (WindowManager.BadTokenException bte) {
                        //wonky but better than crash
                        bte.printStackTrace();
                    }
                }
            }
        };
        // Stored globally so the first cancel listener above can restore activate mode.
        Global.snoozeActivateListener = snoozeActivateListener;
        View.OnClickListener snoozeCancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Console.wtf(TAG, "Snooze cancel hit");
                if (!Global.disableButtonsForGPSError) {
                    if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                        Utils.deleteInternalFile(getApplicationContext(), "snooze");
                    }

                    snoozeButton.setOnClickListener(snoozeActivateListener);
                    snoozeButton.setClickable(true);

                    snoozeTextView.setText("Snooze");
                }
            }
        };
        // Sets the starting mode from the snooze file. A time still in the future gives cancel
        // mode, and a past time deletes the file and gives activate mode. A read failure also
        // deletes the file and falls back to activate mode.
        if (Utils.checkForFile(context, "snooze")) {
            try {
                String dateStr = Utils.returnInternalStorageInfo(getApplicationContext(), "snooze");
                GregorianCalendar snoozeTill = new GregorianCalendar();
                snoozeTill.setTimeInMillis(Long.parseLong(dateStr));
                GregorianCalendar now = new GregorianCalendar();
                if (snoozeTill.after(now)) {
                    snoozeTextView.setText("Cancel Snooze");
                    snoozeButton.setOnClickListener(snoozeCancelListener);
                } else {
                    Utils.deleteInternalFile(getApplicationContext(), "snooze");
                    snoozeButton.setOnClickListener(snoozeActivateListener);
                    snoozeTextView.setText("Snooze");
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (Utils.checkForFile(getApplicationContext(), "snooze")) {
                    Utils.deleteInternalFile(getApplicationContext(), "snooze");
                }
                snoozeButton.setOnClickListener(snoozeActivateListener);
                snoozeTextView.setText("Snooze");
            }
        } else {
            snoozeButton.setOnClickListener(snoozeActivateListener);
            snoozeTextView.setText("Snooze");
        }
        View menuLinkLogout = msDrawerLayout.findViewById(R.id.menu_link_logout);
        // Clears the session, disconnects the socket, drops the HTTP client and writes the stop
        // files. It then stores the logoutLogin preference and returns to LandingActivity with
        // justLoggedOut set, finishing this screen.
        View.OnClickListener logoutAction = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.loginButtonPressed = false;
                Global.didJustLogout = true;
                Global.didUserJustLogOut = true;
                final Context context = msfContext;
                SessionManager manager = new SessionManager(context);
                manager.logoutUser();
                DriverSocketClient.disconnectClient();
                HttpClientProvider.destroy();

                if (Utils.checkForFile(context, "notificationstopper")) {
                    Utils.deleteInternalFile(context, "notificationstopper");
                }
                Utils.writeIntoInternalStorage(context, "notificationstopper", "stop");
                Utils.writeIntoInternalStorage(context, "reloginstop", "stop");
                // The savepassword file is deleted only when Global.externalStart is set.
                if (Global.externalStart) {
                    if (Utils.checkForFile(context, "savepassword")) {
                        Utils.deleteInternalFile(context, "savepassword");
                    }
                }
                SharedPreferences sharedPreferences = context.getSharedPreferences("transit_driver_preferences", Context.MODE_PRIVATE);
                sharedPreferences.edit().putBoolean("logoutLogin", true).commit();

                Intent intent = new Intent(context, LandingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("justLoggedOut", true);
                startActivity(intent);
                Global.welcomeVisible = true;
                PastRidesListActivity.this.finish();
            }
        };

        menuLinkLogout.setOnClickListener(logoutAction);

        // INVISIBLE keeps the logout row's space in the layout while hiding it.
        // setClickable(false) alone does not stop a view with a click listener from receiving
        // clicks.
        if(manager.getLogoutDisabled()) {
            menuLinkLogout.setVisibility(View.INVISIBLE);
            menuLinkLogout.setClickable(false);
        }

        LinearLayout userProfileLayout = (LinearLayout) findViewById(R.id.menu_link_profiles);
        userProfileLayout.setClickable(true);
        userProfileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer closes even when a GPS error stops the profile screen from opening.
                mDrawerLayout.closeDrawer(linearLayout);
                if (!Global.disableButtonsForGPSError) {
                    Intent i = new Intent(PastRidesListActivity.this, ProfileActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Holds the snooze dialog so its item listener can dismiss it.
     */
    AlertDialog snoozeDialog;
}
