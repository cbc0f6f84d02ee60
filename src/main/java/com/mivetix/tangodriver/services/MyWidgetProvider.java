/*
 * Renders every instance of this widget from the shared Global.allRides array. With no array the
 * layout's own text stays, zero rides shows "No rides", one ride shows its confirmation number,
 * and two or more start a rotation that pushes the next ride every update_interval ms. onUpdate
 * and forceUpdate rebuild all widget ids the same way; onUpdate also saves the AppWidgetManager
 * and registers the bus once. forceUpdate is reached through the DriverCurrentJobsReceived
 * subscription and does nothing until that has happened. Each rebuild first calls stopRotation, so
 * runnables from an earlier rebuild are dropped before new ones are posted, and each widget's tap
 * opens FirstActivity.
 */
package com.mivetix.tangodriver.services;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.RemoteViews;

import com.squareup.otto.Subscribe;
import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCurrentJobsReceived;

import java.util.Collections;
import java.util.LinkedList;

/**
 * Home-screen widget that shows a ride's confirmation number from Global.allRides. When there are
 * two or more rides, each widget rotates through them with its own ride queues. The rotation's
 * handler, the manager and the bus are static, so every widget id and every provider instance
 * shares them.
 */
public class MyWidgetProvider extends AppWidgetProvider {
    private static final String ACTION_CLICK = "ACTION_CLICK";
    static String TAG = "MyWidgetProvider";
    /**
     * Saved by onUpdate; forceUpdate reads it because its event supplies a Context, not a manager.
     */
    private static AppWidgetManager mAppWidgetManager;
    /**
     * Delay between rotation steps in milliseconds (3000), also used as the delay before the first
     * step.
     */
    private static int update_interval = 3 * 1000;
    /**
     * Set and registered only on the first onUpdate, so the bus keeps that provider instance as
     * its subscriber and later instances are not registered.
     */
    private static MainThreadEventBus mainThreadEventBus;
    /** Runs the current rotation; each rebuild replaces it. */
    private static Handler handler;

    /** Stops the rotation an earlier rebuild started, before a rebuild. */
    private static void stopRotation() {
        // Null before the first rebuild. Passing null removes every pending runnable and message
        // on the handler, which stops the rotations of all widgets at once.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Replaced on every stop, so the handler belongs to the thread of the latest rebuild.
        handler = new Handler();
    }

    /**
     * Rebuilds every widget of this provider, not just one id, and is a no-op until onUpdate has
     * stored the manager.
     */
    public void forceUpdate(Context context) {
        Console.wtf(TAG, "forceUpdate from Otto");
        if(mAppWidgetManager != null) {
            stopRotation();
            ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
            // Ids come from the manager, so widgets added or removed since the last rebuild are
            // covered.
            int[] allWidgetIds = mAppWidgetManager.getAppWidgetIds(thisWidget);
            for (int widgetId : allWidgetIds) {
                // Local final copy so the rotation runnable can capture it.
                final AppWidgetManager appWidgetManager = mAppWidgetManager;
                final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                        R.layout.widget_layout);

                // Each widget's rotation has its own queues.
                final LinkedList<Ride> newRides = new LinkedList<Ride>();
                final LinkedList<Ride> usedRides = new LinkedList<Ride>();

                // With no array, no text is set and the layout's default text stays; the tap
                // intent is still attached below.
                if (Global.allRides != null) {
                    // The rotation captures this array, so a later reassignment of Global.allRides
                    // reaches the widget only through the next rebuild.
                    final Ride[] rides = Global.allRides;
                    if (rides.length == 0) {
                        remoteViews.setTextViewText(R.id.update, "No rides");
                    } else if (rides.length == 1) {
                        remoteViews.setTextViewText(R.id.update, "Ride in progress: " + rides[0].getConfirmationNumber());
                    } else {
                        // Worked example with rides A, B, C: A is shown now and newRides becomes
                        // [B, C]. Steps at 3 s and 6 s show B and C. At 9 s the queue is empty, so
                        // it is refilled to [A, B, C], A is shown and [B, C] is left, so the cycle
                        // repeats every rides.length × update_interval ms.
                        Collections.addAll(newRides, rides);

                        remoteViews.setTextViewText(R.id.update, "Ride in progresss: " + newRides.getFirst().getConfirmationNumber());

                        usedRides.add(newRides.getFirst());
                        newRides.removeFirst();

                        // Cycles through the rides, showing the next one every update_interval ms
                        final Runnable updater = new Runnable() {
                            public void run() {
                                Console.wtf(TAG, "running updater");
                                // An empty queue means every ride has been shown; it is refilled
                                // from the captured array and the first ride is shown again.
                                if (newRides.size() == 0) {
                                    Collections.addAll(newRides, rides);

                                    // The same RemoteViews object is edited and re-sent on each
                                    // step, so the click intent set below stays on it.
                                    remoteViews.setTextViewText(R.id.update, "Rides in progress: " + newRides.getFirst().getConfirmationNumber());

                                    appWidgetManager.updateAppWidget(widgetId, remoteViews);

                                    usedRides.add(newRides.getFirst());
                                    newRides.removeFirst();

                                    // The runnable re-posts itself on both branches; the next
                                    // rebuild stops it (stopRotation).
                                    handler.postDelayed(this, update_interval);
                                } else {
                                    remoteViews.setTextViewText(R.id.update, "Rides in progress: " + newRides.getFirst().getConfirmationNumber());

                                    appWidgetManager.updateAppWidget(widgetId, remoteViews);

                                    usedRides.add(newRides.getFirst());
                                    newRides.removeFirst();

                                    handler.postDelayed(this, update_interval);
                                }

                            }
                        };

                        // The handler is bound to the Looper of the thread that rebuilt the
                        // widgets. The first rotation step runs update_interval after the initial
                        // text is pushed.
                        handler.postDelayed(updater, update_interval);
                    }
                }

                // Register an onClickListener
                Intent openIntent = new Intent(context, FirstActivity.class);

                // Request code 0 and no flags, so every widget shares one equivalent PendingIntent
                // that opens FirstActivity.
                PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
                remoteViews.setOnClickPendingIntent(R.id.update, openAppPendingIntent);

                // Pushes the initial text and the click intent; for two or more rides this runs
                // before the first rotation step, which is only posted to run later.
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
        }

    }

    /**
     * Otto calls this for each DriverCurrentJobsReceived posted on the bus this instance is
     * registered with; the event's Context drives the rebuild.
     */
    @Subscribe
    public void ottoWidgetUpdate(DriverCurrentJobsReceived event) {
        forceUpdate(event.getContext());
    }

    /** The last widget was removed: its rotation stops. */
    @Override
    public void onDisabled(Context context) {
        stopRotation();
    }

    /**
     * Ignores appWidgetIds and rebuilds every id of this provider with the same steps as
     * forceUpdate, after first storing the manager for it.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mAppWidgetManager = appWidgetManager;
        // The field is static, so this registers once per process however many provider instances
        // receive updates.
        if(mainThreadEventBus == null) {
            mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
            mainThreadEventBus.register(this);
            Console.wtf(TAG, "Registering Bus 13");
        }
        Console.wtf(TAG, "onUpdate");
        // Clears rotations from an earlier rebuild, including ones started by forceUpdate, before
        // posting new ones.
        stopRotation();
        ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int widgetId : allWidgetIds) {
            final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            final LinkedList<Ride> newRides = new LinkedList<Ride>();
            final LinkedList<Ride> usedRides = new LinkedList<Ride>();

            if (Global.allRides != null) {
                final Ride[] rides = Global.allRides;
                if (rides.length == 0) {
                    remoteViews.setTextViewText(R.id.update, "No rides");
                } else if (rides.length == 1) {
                    remoteViews.setTextViewText(R.id.update, "Ride in progress: " + rides[0].getConfirmationNumber());
                } else {
                    // Same queue rotation as in forceUpdate: show the first ride, move it out, and
                    // let the runnable refill the queue when it runs dry.
                    Collections.addAll(newRides, rides);

                    remoteViews.setTextViewText(R.id.update, "Ride in progresss: " + newRides.getFirst().getConfirmationNumber());

                    usedRides.add(newRides.getFirst());
                    newRides.removeFirst();

                    final Runnable updater = new Runnable() {
                        public void run() {
                            Console.wtf(TAG, "running updater");
                            if (newRides.size() == 0) {
                                Collections.addAll(newRides, rides);

                                remoteViews.setTextViewText(R.id.update, "Rides in progress: " + newRides.getFirst().getConfirmationNumber());

                                appWidgetManager.updateAppWidget(widgetId, remoteViews);

                                usedRides.add(newRides.getFirst());
                                newRides.removeFirst();

                                handler.postDelayed(this, update_interval);
                            } else {
                                remoteViews.setTextViewText(R.id.update, "Rides in progress: " + newRides.getFirst().getConfirmationNumber());

                                appWidgetManager.updateAppWidget(widgetId, remoteViews);

                                usedRides.add(newRides.getFirst());
                                newRides.removeFirst();

                                handler.postDelayed(this, update_interval);
                            }

                        }
                    };

                    handler.postDelayed(updater, update_interval);
                }
            }

            // Register an onClickListener
            Intent openIntent = new Intent(context, FirstActivity.class);

            PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.update, openAppPendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }
}
