/*
 * Turns job-offer broadcasts into queued alerts for the driver. onReceive reads a JSON string from
 * the EXTRA_COMMAND extra, takes its Command and Data fields, and for the two known offer commands
 * builds a Ride and a Bundle of alert extras. Offers are shared through JobAlertProvider's static
 * priority queue and its map of arrival times keyed by confirmation number: when the queue is
 * empty the offer is shown at once and queued, otherwise it only waits in the queue. Other
 * commands are ignored, and any exception during handling is logged and the broadcast dropped.
 */
package com.mivetix.tangodriver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.RideOption;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverServiceReceiver extends BroadcastReceiver {
    private static final String DATA = "Data";
    private static final String COMMAND = "Command";
    private static final String DRIVER_ASK_ASSIGN_JOB = "driveraskassignjob";
    private static final String DRIVER_RADIUS_ACCEPTANCE = "driverradiusacceptance";
    private static final String TAG = "Driver Service Receiver";
    /**
     * These two keys are read from the top-level command object, not from Data.
     */
    private static final String SERVERSIDE_OTHERJOBS_THRESHOLD = "PickupThresholdTime";
    private static final String SERVERSIDE_TIMEOUT = "OfferTimeOut";
    private static final String EXTRA = "extra";
    private static final String TIMEOUT = "timeout";
    /**
     * Created lazily on the first broadcast and kept for the life of the process.
     */
    static MainThreadEventBus mainThreadEventBus;


    /**
     * Both offer branches test this before queuing; because it returns false, their empty
     * then-branches are never taken and every offer goes on to the queue.
     */
    public boolean areJobsWithinThreshold(int threshold, Date newPickupTime) {
        // No other-jobs-in-threshold check yet; always allows the new job
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mainThreadEventBus == null) {
            mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
        }
        Console.wtf(TAG, "receiving..." + context.getClass().getSimpleName());

        Bundle bundle = intent.getExtras();
        //this line sets the context sent by the service so the app can start from the background.
        Global.lastDriverServiceContext = context;
        if (Global.alertToGrabContext) {
            Global.alertToGrabContext = false;
        }
        // A broadcast with no extras or no EXTRA_COMMAND string does nothing.
        if (bundle != null) {
            //get data from json
            String result = bundle.getString("EXTRA_COMMAND");



            if (result != null) {
                try {
                    //catch bad results
                    JSONObject jsonObject = null;
                    // If the string is not valid JSON, jsonObject stays null and the next line
                    // throws, which the outer catch logs.
                    try {
                        jsonObject = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String command = jsonObject.optString(COMMAND);

                    JSONObject data = null;
                    // A missing or non-object Data leaves data null; for driveraskassignjob the
                    // data.toString() log then throws into the outer catch.
                    try {
                        data = jsonObject.getJSONObject(DATA);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //instantiate the priority queue class that keeps track of jobs just in case other jobs come in


                    if (JobAlertProvider.jobQueue == null) {
                        // 11 matches PriorityQueue's default capacity, and OFFER_ORDER decides
                        // which queued offer is at the head; the queue is created once and shared
                        // by both commands.
                        JobAlertProvider.jobQueue = new PriorityQueue<Bundle>(11, JobAlertProvider.OFFER_ORDER);

                    }
                    Console.wtf(TAG, "queue length = " + JobAlertProvider.jobQueue.size());
                    // Integer.MAX_VALUE when the key is absent; the value only feeds
                    // areJobsWithinThreshold.
                    int threshold = jsonObject.optInt(SERVERSIDE_OTHERJOBS_THRESHOLD, Integer.MAX_VALUE);



                    Console.wtf(TAG, "incoming command: " + command);

                    // Commands match regardless of letter case.
                    if (command.equalsIgnoreCase(DRIVER_ASK_ASSIGN_JOB)) {

                        Console.wtf(TAG, "DAAJ " + data.toString());
                        Ride newRide = new Ride(data);
                        if (areJobsWithinThreshold(threshold, newRide.getPickupTime())) {


                        } else {
                            // Falls back to 30000 when the server sends no OfferTimeOut.
                            int timeout = jsonObject.optInt(SERVERSIDE_TIMEOUT, 30000);

                            boolean hideRejectOffDutyOption = false;
                            Console.wtf(TAG, "DAAJ2 " + data.optJSONArray("ride_options"));
                            JSONArray rideOptionsArray = data.optJSONArray("ride_options");
                            HashMap<String, RideOption> rideOptionHashMap = new HashMap<String, RideOption>();
                            if (rideOptionsArray != null) {
                                // Options are keyed by getmCI, so a later option with the same key
                                // replaces an earlier one.
                                for (int i = 0; i < rideOptionsArray.length(); i++) {
                                    RideOption rideOption = new RideOption(rideOptionsArray.getJSONObject(i));
                                    rideOptionHashMap.put(rideOption.getmCI(), rideOption);
                                }


                                // A missing HideRejectOffDuty entry makes get return null; the
                                // NullPointerException is caught and the flag stays false.
                                try {
                                    //look up the HideRejectOffDuty option in the ride options map
                                    hideRejectOffDutyOption = rideOptionHashMap.get("HideRejectOffDuty").ismOption();
                                } catch (NullPointerException npe) {
                                    npe.printStackTrace();
                                }
                            }
                            Bundle extras = new Bundle();
                            extras.putSerializable("EXTRA_RIDE", newRide);
                            extras.putInt("EXTRA_TIMEOUT", timeout);
                            extras.putBoolean("hideoffdutyreject", hideRejectOffDutyOption);


                            // Only an offer arriving to an empty queue is shown right away; it is
                            // still added after the alert, so a following offer sees a non-empty
                            // queue and waits.
                            if (JobAlertProvider.jobQueue.isEmpty()) {

                                Ride tempRide = (Ride) extras.getSerializable("EXTRA_RIDE");
                                GregorianCalendar now = new GregorianCalendar();
                                Console.wtf(TAG, "1 putting in " + newRide.getConfirmationNumber());
                                if (JobAlertProvider.jobQueueTimes == null) {
                                    JobAlertProvider.jobQueueTimes = new HashMap<>();
                                }
                                // A repeated confirmation number is only logged: its time is
                                // overwritten and the offer is shown and queued again.
                                if (JobAlertProvider.jobQueueTimes.containsKey(newRide.getConfirmationNumber())) {
                                    Console.wtf(TAG, "Job " + newRide.getConfirmationNumber() + " already in queue.");
                                }
                                JobAlertProvider.jobQueueTimes.put(newRide.getConfirmationNumber(), now);
                                JobAlertProvider.showJobAlert(context, extras);

                                JobAlertProvider.jobQueue.add(extras);


                                // tempRide is read back from the bundle just for logging.
                                if (tempRide != null) {
                                    if (!tempRide.getConfirmationNumber().isEmpty()) {
                                        Console.wtf(TAG, "tempride: " + tempRide.toString());
                                    }
                                }

                            } else {

                                Ride tempRide = (Ride) extras.getSerializable("EXTRA_RIDE");
                                GregorianCalendar now = new GregorianCalendar();
                                Console.wtf(TAG, "2 putting in " + newRide.getConfirmationNumber());
                                if (JobAlertProvider.jobQueueTimes == null) {
                                    JobAlertProvider.jobQueueTimes = new HashMap<>();
                                }
                                // The arrival time is recorded even though no alert is shown yet.
                                JobAlertProvider.jobQueueTimes.put(newRide.getConfirmationNumber(), now);


                                // PriorityQueue.add throws ClassCastException when the comparator
                                // cannot compare the bundles; in that case the offer is shown
                                // directly instead of being queued.
                                try {
                                    JobAlertProvider.jobQueue.add(extras);
                                } catch (ClassCastException cce) {
                                    JobAlertProvider.showJobAlert(context, extras);

                                }

                            }

                        }
                    } else if (command.equalsIgnoreCase(DRIVER_RADIUS_ACCEPTANCE)) {
                        // Same flow as driveraskassignjob but without ride options: the bundle
                        // carries EXTRA_DISMISS_REJECT instead of hideoffdutyreject, and a
                        // repeated confirmation number is not logged.
                        Ride newRide = new Ride(data);

                        //the logic of the other-jobs-in-threshold is first performed here at the root
                        if (areJobsWithinThreshold(threshold, newRide.getPickupTime())) {


                        } else {
                            int timeout = jsonObject.optInt(SERVERSIDE_TIMEOUT, 30000);

                            Bundle extras = new Bundle();
                            extras.putSerializable("EXTRA_RIDE", newRide);
                            extras.putInt("EXTRA_TIMEOUT", timeout);
                            //radius acceptance offers are dismissed rather than rejected
                            extras.putBoolean("EXTRA_DISMISS_REJECT", true);

                            if (JobAlertProvider.jobQueue.isEmpty()) {

                                Ride tempRide = (Ride) extras.getSerializable("EXTRA_RIDE");
                                GregorianCalendar now = new GregorianCalendar();
                                Console.wtf(TAG, "3 putting in " + newRide.getConfirmationNumber());
                                if (JobAlertProvider.jobQueueTimes == null) {
                                    JobAlertProvider.jobQueueTimes = new HashMap<>();
                                }
                                JobAlertProvider.jobQueueTimes.put(newRide.getConfirmationNumber(), now);
                                JobAlertProvider.showJobAlert(context, extras);

                                JobAlertProvider.jobQueue.add(extras);


                            } else {

                                Ride tempRide = (Ride) extras.getSerializable("EXTRA_RIDE");
                                GregorianCalendar now = new GregorianCalendar();
                                Console.wtf(TAG, "4 putting in " + newRide.getConfirmationNumber());
                                if (JobAlertProvider.jobQueueTimes == null) {
                                    JobAlertProvider.jobQueueTimes = new HashMap<>();
                                }
                                JobAlertProvider.jobQueueTimes.put(newRide.getConfirmationNumber(), now);

                                // Unlike the assign-job branch, this add has no ClassCastException
                                // fallback, so such a failure reaches the outer catch and the
                                // offer is dropped.
                                JobAlertProvider.jobQueue.add(extras);

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in parsing or building an offer ends handling here with only a
                    // log line.
                    Console.wtf(TAG, "exception " + e.toString());
                }
            }
        }


    }

}
