/*
 * Logs a driver in with email and password, then loads the driver configuration, rebuilds the
 * stored session and opens LandingActivity. Every overload ends in the five-argument login, which
 * passes the credentials to LoginProvider. On success it stores the authorization model and
 * requests the configuration through TransportationJSONClientUsage. The configuration handler
 * writes the session and lastLoggedInID, then either asks once whether to save the password or
 * starts the landing screen directly. A failure in either stage shows a toast and runs the
 * optional failure callback, and after the configuration request finishes,
 * DriverSocketClient.getOnDuty runs after a short delay.
 */
package com.mivetix.tangodriver.services.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DriverHelper;
import com.mivetix.tangodriver.helper.EncryptionHelper;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.DriverModel;
import com.mivetix.tangodriver.models.StaticDriver;
import com.mivetix.tangodriver.services.DriverServiceException;
import com.mivetix.tangodriver.services.DriverSocketClient;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLogin {
    private static final String TAG = "Quick Login";
    /**
     * Static and shared by all callers: holds the DriverID, as a string, from the latest
     * configuration response that got past the session setup, and stays null until then.
     */
    public static String lastLoggedInID;

    /**
     * Uses turnDuty false and no failure callback.
     */
    public static void login(final Context context, String email, String password) {
        login(context, email, password, false, null);
    }

    /**
     * turnDuty reaches LandingActivity unchanged as the TURN_DUTY boolean extra.
     */
    public static void login(final Context context, String email, String password, boolean turnDuty) {
        Console.wtf(TAG, "logging in");
        login(context, email, password, turnDuty, null);
    }

    /**
     * The callback runs on a login failure, a configuration failure or an exception while handling
     * the configuration.
     */
    public static void login(final Context context, String email, String password, Runnable failureCallback) {
        login(context, email, password, false, failureCallback);
    }

    /**
     * The result is logged and then saved into the login session once the configuration arrives.
     */
    public static String getDeviceID(Context context) {
        return Utils.getDeviceID(context);
    }

    /**
     * When email or password is null, nothing happens: no request, no toast and no failure
     * callback.
     */
    public static void login(final Context context, final String email, final String password, final boolean turnDuty, final Runnable failureCallback) {
        if (Utils.checkForFile(context, "savepassword")) {
            // The saved file may hold the password, so only its presence is logged.
            Console.wtf(TAG, "savepassword file found");
        }

        if (email != null && password != null) {
            // Read once before the network calls, so the same value is logged and later stored in
            // the session.
            final String deviceID = getDeviceID(context);
            Console.wtf("QuickLogin", "DeviceID: " + deviceID);
            Console.wtf(TAG, "on show tried to show");

            LoginProvider.login(context, email, password, new LoginProvider.Callback() {

                @Override
                public void onLoginSuccess(AuthorizeModel authorizeModel, String responseBody) {
                    // Clears any progress dialog before the configuration request shows its own in
                    // onStart.
                    ProgressService.dismissProgress();
                    final SessionManager sessionManager = new SessionManager(context);

                    // Saved both in the session and in the shared Global field before the
                    // configuration request below is issued.
                    sessionManager.setAuthorizationModel(authorizeModel);
                    Global.authorizeModel = authorizeModel;

                    TransportationJSONClientUsage.getDriverConfigOAuth(
                            context,
                            new TransportationJsonResponseHandler.TransportationCallback() {

                                @Override
                                public void onStart() {
                                    super.onStart();
                                    Console.wtf(TAG, "pd24 " + context.getClass().getSimpleName());
                                    // Progress is shown on Global.visibleContext rather than on
                                    // the context passed to login.
                                    ProgressService.showProgress(Global.visibleContext, "Getting configuration...");
                                }

                                @Override
                                public void onSuccess(JSONObject response) {
                                    super.onSuccess(response);

                                    // Right after a closeout, StaticDriver is not replaced from
                                    // this response, although setDriverVariables still runs
                                    // further down.
                                    if (!Global.justAfterCloseoutFlag) {
                                        Console.wtf(TAG, "config setting driver variables " + response.toString());
                                        DriverHelper.setDriverVariables(context, response);
                                        StaticDriver.setDriver(new DriverModel(response));
                                    }

                                    Console.wtf(TAG, "driver login on success");
                                    Global.appJustLoggedInFlag = true;
                                    try {
                                        // getInt throws JSONException when DriverID is missing or
                                        // not numeric, which the catch below turns into a toast
                                        // and the failure callback; for DriverID 42 the string is
                                        // "42".
                                        final String driverID = "" + response.getInt("DriverID");
                                        final SessionManager session = new SessionManager(context);
                                        // The previous session is cleared before the new one is
                                        // created, so no values from an earlier driver carry over.
                                        session.logoutUser();
                                        session.createLoginSession(email, password, deviceID, driverID);
                                        session.setDriverId(driverID);
                                        lastLoggedInID = driverID;
                                        DriverHelper.setDriverVariables(context, response);
                                        ConnectivityChecker.setDialogCase(ConnectivityChecker.DialogCase.NOT_IN_RESERVATION);

                                        // Holds the fields shared by both dialog answers; each
                                        // button adds savePassword and password before the object
                                        // is written.
                                        final JSONObject savePasswordObject = new JSONObject();
                                        savePasswordObject.put("driverID", driverID);
                                        savePasswordObject.put("email", email);
                                        savePasswordObject.put("appVersion", Utils.getVersion(context));

                                        Console.wtf(TAG, "THIS IS WHERE I GOT RID OF HOME AND MADE IT LANDING!!!!!!!!!!!!!!!!!!!!!!!!!!!");

                                        // Built once here and started by whichever of the branches
                                        // below runs.
                                        final Intent intent = new Intent(context, LandingActivity.class);
                                        intent.putExtra("TURN_DUTY", turnDuty);

                                        if (Utils.checkForFile(context, "notificationstopper")) {
                                            Utils.deleteInternalFile(context, "notificationstopper");
                                        }

                                        // The prompt appears only when no savepassword file exists
                                        // and the app was not started externally; it cannot be
                                        // cancelled, so the landing screen opens only after one of
                                        // the two buttons.
                                        if (!Utils.checkForFile(context, "savepassword") && !Global.externalStart) {

                                            final AlertDialog.Builder ad = new AlertDialog.Builder(context);
                                            ad.setCancelable(false);
                                            ad.setTitle("Save password?");
                                            ad.setMessage("Do you want to save your password?");
                                            ad.setInverseBackgroundForced(true);
                                            ad.setPositiveButton("Save", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    try {
                                                        savePasswordObject.put("savePassword", true);
                                                        savePasswordObject.put("password", EncryptionHelper.encode(password));
                                                    } catch (final JSONException e) {
                                                        e.printStackTrace();
                                                        Console.wtf(TAG, "000 " + e.toString());
                                                    }
                                                    // The file is written and the landing screen started
                                                    // even if adding the fields above failed.
                                                    Utils.writeIntoInternalStorage(context, "savepassword", savePasswordObject.toString());

                                                    context.startActivity(intent);
                                                }
                                            });

                                            ad.setNegativeButton("Don't Save", new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    try {
                                                        savePasswordObject.put("savePassword", false);
                                                        // Declining still creates the file, so the prompt is
                                                        // not shown again on later logins.
                                                        savePasswordObject.put("password", "nopassword");
                                                    } catch (final JSONException e) {
                                                        e.printStackTrace();
                                                        Console.wtf(TAG, "001 " + e.toString());
                                                    }
                                                    Utils.writeIntoInternalStorage(context, "savepassword", savePasswordObject.toString());

                                                    context.startActivity(intent);
                                                }
                                            });

                                            ad.create().show();

                                        } else {
                                            Console.wtf(TAG, "ELSE SHOUVE RUNNN");
                                            // we just have to delete the password on login
                                            if (Global.externalStart && Utils.checkForFile(context, "savepassword")) {

                                                // A malformed file makes the JSONObject constructor
                                                // throw, which skips the landing screen and goes to
                                                // the toast and failure callback.
                                                final JSONObject externalObj = new JSONObject(Utils.returnInternalStorageInfo(context, "savepassword"));

                                                // optBoolean returns false when the key is absent,
                                                // so the file is left alone unless the flag is set.
                                                if (externalObj.optBoolean("deleteOnLogin")) {
                                                    // overwrite the saved password with a placeholder
                                                    final JSONObject savePass = new JSONObject();
                                                    try {
                                                        // Reads the driver ID that was just stored in the
                                                        // session above.
                                                        savePass.put("driverID", session.getDriverID());
                                                        savePass.put("appVersion", Utils.getVersion(context));
                                                        savePass.put("password", "nopassword");
                                                        savePass.put("savePassword", false);

                                                        if (Utils.checkForFile(context, "savepassword")) {
                                                            Utils.deleteInternalFile(context, "savepassword");
                                                        }

                                                        Utils.writeIntoInternalStorage(context, "savepassword", savePass.toString());
                                                    } catch (final JSONException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                            // Reached on repeat logins and on external starts,
                                            // whether or not the saved file was rewritten.
                                            context.startActivity(intent);
                                        }
                                    } catch (final Exception e) {
                                        // Any exception in the block is wrapped in LoginException
                                        // so its error message can be shown.
                                        FormHelper.showLongToast(context, new LoginException(e).getErrorMessage());
                                        if (failureCallback != null) {
                                            failureCallback.run();
                                        }
                                    }
                                }

                                @Override
                                public void onSuccess(JSONArray response) {
                                    super.onSuccess(response);
                                }

                                @Override
                                public void onFailure(String errorMessage) {
                                    super.onFailure(errorMessage);
                                    // The message from the configuration request is shown as is.
                                    FormHelper.showLongToast(context, errorMessage);
                                    if (failureCallback != null) {
                                        failureCallback.run();
                                    }
                                }

                                @Override
                                public void onFinish() {
                                    super.onFinish();
                                    ProgressService.dismissProgress();
                                    // new Handler() binds to the calling thread's looper; the
                                    // delayed task only calls getOnDuty and prints any exception.
                                    final Handler h = new Handler();
                                    h.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                DriverSocketClient.getOnDuty();
                                            } catch (final DriverServiceException e) {
                                                e.printStackTrace();
                                            } catch (final JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }, 300);
                                }

                            }
                    );
                }

                @Override
                public void onLoginFailure(LoginException exception) {
                    // First-stage failure: the configuration request is never made.
                    FormHelper.showLongToast(context, exception.getErrorMessage());
                    if (failureCallback != null) {
                        failureCallback.run();
                    }
                }
            });
        }
    }
}
