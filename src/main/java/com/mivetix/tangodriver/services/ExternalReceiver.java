/*
 * Handles broadcasts whose data URI carries an action query parameter and routes them into the
 * app. A login action ends the current session and restarts FirstActivity with a login URI rebuilt
 * from the email, password and on_duty parameters. A focus action brings up the rides list when
 * logged in or the landing screen otherwise, and a logout action calls
 * RidesListActivity.hardLogout. Intents without data, or with any other action, do nothing.
 */
package com.mivetix.tangodriver.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivetix.tangodriver.activities.FirstActivity;
import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.SessionManager;

public class ExternalReceiver extends BroadcastReceiver {
    public static final String DRIVER_PASSWORD = "DRIVER_PASSWORD";
    public static final String DRIVER_EMAIL = "DRIVER_EMAIL";
    public static final String TURN_DUTY = "TURN_DUTY";
    private static final String ACTION = "action";
    private static final String ACTION_LOGIN = "login";
    private static final String ACTION_LOGOUT = "logout";
    private static final String ACTION_FOCUS = "focus";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String ON_DUTY = "on_duty";
    public static final String ACTION_EXTERNAL_LOGIN = "ACTION_EXTERNAL_LOGIN";
    public static final String ACTION_EXTERNAL_FOCUS = "ACTION_EXTERNAL_FOCUS";


    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing or malformed
     * on_duty means off duty.
     */
    private static boolean isTurnDuty(Uri uri) {
        return Boolean.parseBoolean(uri.getQueryParameter(ON_DUTY));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Console.wtf("External", "Receiving external");
        // Null intents and intents without a data URI are ignored silently.
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        Console.wtf("External", "Receiving external action = " + uri.getQueryParameter(ACTION));
        String action = uri.getQueryParameter(ACTION);
        if (ACTION_LOGIN.equals(action)) {
            Console.wtf("external","login action");
            SessionManager sessionManager = new SessionManager(context);
            // The current session is logged out first, so the incoming credentials start from a
            // logged-out state.
            sessionManager.logoutUser();
            String email = uri.getQueryParameter(EMAIL);
            String password = uri.getQueryParameter(PASSWORD);
            Intent i = new Intent(context, LandingActivity.class);
            i.putExtra(ACTION_EXTERNAL_LOGIN, true);
            i.putExtra("username", email);
            i.putExtra(PASSWORD, password);
            i.putExtra(TURN_DUTY, isTurnDuty(uri));
            // Uri.encode escapes the values so characters such as & or = in the email or password
            // do not break the query string.
            Uri loginUri = Uri.parse("transit-driver://driver-app.example?action=login&email=" + Uri.encode(email) + "&password=" + Uri.encode(password) + "&on_duty=" + isTurnDuty(uri));
            Intent myIntent = new Intent(context, FirstActivity.class);
            myIntent.putExtra("username", email);
            myIntent.putExtra(PASSWORD, password);
            myIntent.setData(loginUri);
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's context;
            // CLEAR_TOP drops activities above an existing instance of the target.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(myIntent);

        } else if (ACTION_FOCUS.equals(action)) {
            SessionManager sessionManager = new SessionManager(context);
            Intent i;
            if (sessionManager.isLoggedIn()) {
                i = new Intent(context, RidesListActivity.class);
            } else {
                i = new Intent(context, LandingActivity.class);
            }
            i.putExtra(ACTION_EXTERNAL_FOCUS, true);
            i.putExtra(TURN_DUTY, isTurnDuty(uri));
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);

        }
        // This is a separate if rather than else-if, but action can equal only one constant, so at
        // most one branch runs.
        if (ACTION_LOGOUT.equals(action)) {
            RidesListActivity.hardLogout();
        }
    }
}
