/*
 * Closes a ride in two network steps. First the ride's route is sent through RouteTracker; then,
 * from that step's completion runnable, the closeout comments and charges are sent through
 * setVoucherChargesOAuth. The response handler shows a progress dialog when the request starts,
 * runs the caller's callback on each success variant, and shows an alert on failure. The
 * two-argument overload supplies a callback that resets ProgressService.
 */
package com.mivetix.tangodriver.services;

import android.content.Context;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FailureHandler;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.RouteTracker;
import com.mivetix.tangodriver.models.CloseoutModel;
import com.mivetix.tangodriver.models.Ride;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CloseoutProvider {

    /**
     * Convenience form whose callback resets ProgressService after any successful response.
     */
    public static void closeRide(Context context, final CloseoutModel closeoutModel) {
        closeRide(context, closeoutModel, new Runnable() {
            @Override
            public void run() {
                ProgressService.resetService();
            }
        });
    }

    public static void closeRide(final Context context, final CloseoutModel closeoutModel, final Runnable callback) {
        // Set before any network work starts, and not cleared in this method.
        Global.closeoutFlag = true;
        closeoutModel.getCharges();
        closeoutModel.getComments();
        final Ride ride = closeoutModel.getRide();
        final String jobId = ride.getConfirmationNumber();
        try {
            // The route is sent first; comments and charges are read from closeoutModel only when
            // the route step runs this runnable, so the values at that moment are the ones sent.
            RouteTracker.sendRideRoute(context, jobId, ride, new Runnable() {
                @Override
                public void run() {

                    Console.wtf("CloseoutProvider", "Alex is now sending Route " + context.getClass().getSimpleName());

                    final Ride ride = closeoutModel.getRide();
                    final String jobId = ride.getConfirmationNumber();
                    final String comments = closeoutModel.getComments();
                    final HashMap<Integer, Double> charges = closeoutModel.getCharges();

                    TransportationJSONClientUsage.setVoucherChargesOAuth(context, jobId, comments, charges, new TransportationJsonResponseHandler.TransportationCallback() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            //SHOWING a dialog
                            ProgressService.showProgress(context, "Closing Ride...", false);
                            Console.wtf("CloseoutProvider", "Showing Closing Ride...");
                        }

                        @Override
                        public void onSuccess(JSONObject jobNumberResponse, String message) {

                            Console.wtf("CloseoutProvider", "onSuccess 1 " + jobNumberResponse.toString());
                            final Ride ride = closeoutModel.getRide();
                            ride.getConfirmationNumber();
                            ride.getAccountID();

                            // The callback is optional, and each success variant checks it for
                            // null before running it.
                            if (callback != null) {
                                callback.run();
                            }
                        }

                        @Override
                        public void onSuccess(JSONArray response, String message) {
                            //Main onSuccess
                            super.onSuccess(response);
                            Console.wtf("CloseoutProvider", "onSuccess 2 " + response.toString());

                            // The callback runs before the current-jobs request, so the default
                            // progress reset happens even if that request throws.
                            if (callback != null) {
                                callback.run();
                            }

                            try {
                                // Any exception from asking the socket for current jobs becomes a
                                // short toast instead of propagating.
                                DriverSocketClient.getCurrentJobs();
                            } catch (Exception exception) {
                                String failureReason = FailureHandler.getMessage(exception);
                                FormHelper.showShortToast(context, "Can't getCurrentJobs, reason: " + failureReason);
                                Console.wtf("CloseoutProvider", "getCurrentJobs has failed to after Closeout " + context.getClass().getSimpleName());
                            }
                        }

                        @Override
                        public void onSuccess(String message) {
                            //Main onSuccess
                            super.onSuccess(message);
                            Console.wtf("CloseoutProvider", "onSuccess 3 " + message);

                            if (callback != null) {
                                callback.run();
                            }

                        }


                        @Override
                        public void onFailure(String message) {
                            // No callback runs on failure, so the default ProgressService reset
                            // does not happen on this path.
                            Console.wtf("CloseoutProvider", "Closeout failure " + message);
                            Crashlytics.log("Closeout failure " + message);
                            try {
                                FormHelper.formAlert(context, message);
                            } catch (WindowManager.BadTokenException badToken) {
                                badToken.printStackTrace();
                            }
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                        }

                    });
                }
            });
        } catch (Exception exception) {
            // Catches exceptions thrown while sendRideRoute runs on this call stack; in that case
            // the voucher request is not sent and the user sees a toast instead.
            String failureReason = FailureHandler.getMessage(exception);
            FormHelper.showShortToast(context, "Can't send driver way, reason: " + failureReason);
            Console.wtf("CloseoutProvider", "Alex has failed to send route " + context.getClass().getSimpleName());
        }

    }

}
