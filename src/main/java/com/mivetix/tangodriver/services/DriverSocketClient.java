/*
 * Keeps one process-wide WebSocket connection to the driver server and carries JSON commands both
 * ways over it. Outgoing calls such as position, status, duty, job lists, pictures and
 * acknowledgements build a small JSON payload and pass it to sendMessage, which calls
 * initializeClient first so a dropped socket is reopened before the send. Incoming text arrives in
 * the inner client's onMessage, which picks a branch by the message's "Command" field and turns it
 * into event bus posts, broadcasts, notifications or session updates. All state lives in static
 * fields shared by every caller: the connection, the context, the bus, one pending status
 * callback, rejected confirmations and the retry counters. When the socket closes with an abnormal
 * code, the client logs in again and reconnects, backing off after each failed login.
 */
package com.mivetix.tangodriver.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;

import com.mivetix.tangodriver.R;
import com.mivetix.tangodriver.activities.LandingActivity;
import com.mivetix.tangodriver.activities.RidesListActivity;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.FormHelper;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.UIThreadProvider;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.DriverModel;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.StaticDriver;
import com.mivetix.tangodriver.res.TransitDriverResources;

import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCompletedJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.DriverCurrentJobsReceived;
import com.mivetix.tangodriver.services.events.ottoevents.DutyStatusErrorFromBackend;
import com.mivetix.tangodriver.services.events.ottoevents.DutyUpdateReceived;
import com.mivetix.tangodriver.services.events.ottoevents.EnableButtonsRequest;
import com.mivetix.tangodriver.services.events.ottoevents.RefreshDriverImageEvent;
import com.mivetix.tangodriver.services.events.ottoevents.SocketConnectionEvent;
import com.mivetix.tangodriver.services.events.ottoevents.SocketInfoReceived;
import com.mivetix.tangodriver.services.events.ottoevents.StatusUpdateReceived;
import com.mivetix.tangodriver.services.events.ottoevents.TriggerJobListRefreshEvent;
import com.mivetix.tangodriver.services.http.RequestAction;
import com.mivetix.tangodriver.services.login.AuthorizeModel;
import com.mivetix.tangodriver.services.login.LoginException;
import com.mivetix.tangodriver.services.login.LoginProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method of the outer class is static, so all callers share one connection, one
 * context and one set of counters.
 */
public class DriverSocketClient {

    private static final String TAG = "DriverSocketClient";
    /**
     * One player reused by playSound for every notification sound, so a new alert restarts the
     * sound instead of overlapping it; playBeep replaces it with a new player.
     */
    static MediaPlayer mMediaPlayer = null;

    /**
     * Text of the last jobs request sent by the throttled branch of sendMessage. It is compared
     * with the next request so an identical one is not sent through that branch twice in a row.
     */
    static String lastSent;
    /**
     * Time of that last throttled send. The same branch sends again only when more than 200 ms
     * have passed since it.
     */
    static GregorianCalendar lastSentTime;
    /**
     * At most one callback waits for the server to answer a status update. It is set by the
     * three-argument updateStatus, run and cleared when a "driverupdatestatus" reply arrives, and
     * cleared without running when the send fails.
     */
    private static Runnable mStatusChangedCallback;
    /**
     * Time the last notification was posted to the notification manager. It is also set on the
     * first notification message even when display is suppressed.
     */
    static GregorianCalendar lastNotificationShown = null;
    /**
     * Set just before each status update is sent, whether or not the send succeeds.
     */
    static GregorianCalendar lastUpdate = null;

    /**
     * The live client. initializeClientOAuth replaces it on each new connect after closing the old
     * one, and disconnectClient clears it only when it was open.
     */
    private static WebSocketDriverClient mConnection;
    /**
     * Context used for notifications, broadcasts and session access. When it is null it is filled
     * from the Global contexts in onMessage and onClose, and checkClient passes it to
     * initializeClientOAuth, which then uses the application context.
     */
    private static Context mContext;

    /**
     * Guards the bus registration so that the class object is registered at most once by the two
     * places that create the bus.
     */
    static boolean isConnectedToBus = false;

    /**
     * Created on first use, either by initializeClientOAuth or by onMessage, and then kept for the
     * life of the process.
     */
    private static MainThreadEventBus mainThreadEventBus = null;

    private static String driverID;
   	/**
   	 * Connect timeout handed to the WebSocket client, in milliseconds: 1000 * 10 is 10 seconds.
   	 */
   	static int connectTimeout = 1000 * 10;

    /**
     * Count of consecutive failed relogins. doLogin compares it with 7 to decide when to send the
     * user to the login screen.
     */
    static int retryNumber = 0;
    /**
     * Current backoff delay in milliseconds. It starts at 2000 and doubles after each failed
     * relogin. onOpen and a successful login set both counters back to their starting values.
     */
    static int retryInterval = 2000;

    /**
     * Confirmation numbers the driver turned down through rejectJob. Radius offers whose
     * confirmation is in this list are dropped in onMessage. Entries are only ever added, and
     * duplicates are kept.
     */
    private static ArrayList<String> rejectedConfs = new ArrayList<String>();

    /**
     * The part of the connected URL after "?id=". For a URL ending in "?id=abc", indexOf("?") + 4
     * skips the four characters "?id=" and leaves "abc".
     */
    private static String connectedURLID;

    /**
     * Delegates to initializeClientOAuth. The result is true when the socket is already open or
     * connecting, when it has just connected, or when a login was started in the background; it is
     * false otherwise.
     */
    public static boolean initializeClient(Context callingContext, String driverIDIn) {
        return initializeClientOAuth(callingContext);
    }

    private static String getURL(Context callingContext) {
        return TransitDriverResources.SOCKET_URL + "?id=" + driverID;
    }

    /**
     * Builds the full socket URL from the base SOCKET_URL plus "?id=" and the token. Each call
     * runs getOAuthURLEndSocket again, so each call may start a login.
     */
    private static String getOAuthURL(Context callingContext) {

        if(callingContext == null) {
            callingContext = TransitDriverApplication.getContext();
        }
        return TransitDriverResources.SOCKET_URL + getOAuthURLEndSocket(callingContext);
    }

    /**
     * Steps in order: stop if the relogin stop file exists, make sure the bus exists, reuse a
     * socket that is open or connecting, start a login when no token is available yet, and
     * otherwise close the old socket and connect a new one with connectBlocking.
     */
    public static boolean initializeClientOAuth(Context appContext) {

        Context callingContext = appContext;
        if( callingContext == null) {
            callingContext = TransitDriverApplication.getContext();
        }

        // While a file named "reloginstop" exists, no connection is made. Because sendMessage goes
        // through checkClient, every send then throws DriverServiceException.
        if(Utils.checkForFile(callingContext, "reloginstop")) {
            return false;
        }

        // The bus is built only once. Registering the class object subscribes the static side of
        // this class to the global bus.
        if (mainThreadEventBus == null) {
            mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
            if(!isConnectedToBus) {
            	mainThreadEventBus.register(DriverSocketClient.class);
            }
            Console.wtf(TAG, "Registering Bus 11");
            isConnectedToBus = true;
        }

        // Returns early so that a socket still doing its handshake is not closed and replaced by a
        // second one.
        if (mConnection != null && (mConnection.isOpen() || mConnection.isConnecting())) {
            Console.d(TAG, "connection still open");
            return true;
        }

        final Context context = callingContext;
        Console.wtf(TAG, "trying to connect socket " + TransitDriverResources.SOCKET_URL);

        // "id=_" is what getOAuthURLEndSocket returns when it has no token and its login has not
        // finished. In that case a background login is started, and on success this method runs
        // again to connect with the new token.
        if (getOAuthURL(context).contains("id=_")) {
            Console.d(TAG, "oauth id=_");

            final SessionManager sessionManager = new SessionManager(callingContext);
            // A failed login on this path only logs, and nothing is scheduled again. This method
            // still returns true, so checkClient does not throw; sendMessage then relies on its
            // own null check and its catch.
            LoginProvider.loginV2("DriverSocketClient1", callingContext, sessionManager.getEmail(), sessionManager.getPassword(), new LoginProvider.Callback() {
                @Override
                public void onLoginSuccess(AuthorizeModel authorizeModel, String rawJsonResponse) {
                    Console.wtf(TAG, "onLoginSuccess2");
                    initializeClientOAuth(context);
                }

                @Override
                public void onLoginFailure(LoginException exception) {
                    Console.wtf(TAG, "onLoginFailure2");
                }
            });

            return true;
        } else {
            Console.d(TAG, "oauth id good");

            try {
                // Only one static reference is kept, so the old client is closed before it is
                // replaced; otherwise its socket would stay open without being reachable.
                if (mConnection != null) {
                    Console.d(TAG, "closing old connection");
                    mConnection.close();
                }

                Console.wtf(TAG, "initializeClientOAuth connecting to " + TransitDriverResources.SOCKET_URL);

                // The client uses the Draft_17 protocol, no extra headers and the 10-second
                // timeout. The URL is computed once more here, so it carries the token that is
                // current at this moment.
                mConnection = new WebSocketDriverClient(new URI(getOAuthURL(context)), new Draft_17(), null, connectTimeout);
                // For wss URLs the socket comes from the default SSLSocketFactory, and its handshake
                // checks that the certificate is for the host connected to. If creating it
                // throws, the error is only printed and the connect still goes ahead.
                if(getOAuthURL(context).startsWith("wss://")) {
                    try {
                        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        SSLSocket socket = (SSLSocket) factory.createSocket();
                        SSLParameters sslParameters = socket.getSSLParameters();
                        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                        socket.setSSLParameters(sslParameters);
                        mConnection.setSocket(socket);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // connectBlocking holds the calling thread until the handshake succeeds or fails.
                // onOpen runs during this wait, before the result comes back.
                boolean didConnect = mConnection.connectBlocking();
                if( didConnect){
                    Console.i(TAG,"client initialized " + TransitDriverResources.SOCKET_URL);
                    // See connectedURLID for how this substring is taken from the URL.
                    connectedURLID = getOAuthURL(context).substring(getOAuthURL(context).indexOf("?") + 4);

                    Log.wtf(TAG, "connected");
                    showNormalHeader();
                    // onOpen has already posted the same event during connectBlocking, so
                    // subscribers receive a connected event from both places.
                    mainThreadEventBus.post(new SocketConnectionEvent(true));
                    return true;
                }
                else {
                    Console.i(TAG,"problem connecting " + TransitDriverResources.SOCKET_URL);
                }
            } catch (URISyntaxException e) {
                // Only these three exception types are caught here. Any other exception from the
                // connect goes up to the caller; sendMessage catches everything.
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
        // Reached after a failed or interrupted connect. Any old connection has already been
        // closed by then.
        return false;
    }

    private static String getOAuthURLEnd(Context callingContext) {
        SessionManager sessionManager = new SessionManager(callingContext);
        if (Global.authorizeModel == null) {
            if (sessionManager.getKeyAccessToken() == null) {

                RequestAction action = LoginProvider.login(callingContext, sessionManager.getEmail(), sessionManager.getPassword(), new LoginProvider.Callback() {
                    @Override
                    public void onLoginSuccess(AuthorizeModel authorizeModel, String rawJsonResponse) {
                        Global.authorizeModel = authorizeModel;
                    }

                    @Override
                    public void onLoginFailure(LoginException exception) {
                        Console.wtf(TAG, exception.getMessage());
                    }
                });
                if (action.isRequestFinished()) {
                    return "?access_token=" + Global.authorizeModel.getAccessToken() + "&state=" + Global.authorizeModel.getState();
                } else {
                    return "?access_token=_&state=";
                }

            } else {
                return "?access_token=" + sessionManager.getKeyAccessToken() + "&state=" + sessionManager.getKeyState();
            }
        } else {
            return "?access_token=" + Global.authorizeModel.getAccessToken() + "&state=" + Global.authorizeModel.getState();
        }
    }

    /**
     * Picks the token in this order: the logged-in Global.authorizeModel, then the access token
     * stored in the session, and only then a fresh login. The result is the query part "?id="
     * followed by that token.
     */
    private static String getOAuthURLEndSocket(Context callingContext) {

        if(callingContext == null) {
            callingContext = TransitDriverApplication.getContext();
        }
        SessionManager sessionManager = new SessionManager(callingContext);
        if (Global.authorizeModel == null) {
            if (sessionManager.getKeyAccessToken() == null) {

                // The login is started and its state is checked right away. Global.authorizeModel
                // is read only when the request has already finished at that point.
                RequestAction action = LoginProvider.login(callingContext, sessionManager.getEmail(), sessionManager.getPassword(), new LoginProvider.Callback() {
                    @Override
                    public void onLoginSuccess(AuthorizeModel authorizeModel, String rawJsonResponse) {
                        Global.authorizeModel = authorizeModel;
                    }

                    @Override
                    public void onLoginFailure(LoginException exception) {
                        Console.wtf(TAG, exception.getMessage());
                    }
                });
                if (action.isRequestFinished()) {
                    return "?id=" + Global.authorizeModel.getAccessToken();
                } else {
                    // This marker makes initializeClientOAuth take its login-then-retry path
                    // instead of connecting with no token.
                    return "?id=_";
                }
            } else {
                return "?id=" + sessionManager.getKeyAccessToken();
            }
        } else {
            return "?id=" + Global.authorizeModel.getAccessToken();
        }
    }

    /**
     * Converts a false result from initializeClient into a DriverServiceException, so that a send
     * never goes ahead without a connect attempt first.
     */
    private static void checkClient() throws DriverServiceException {
        if (!initializeClient(mContext, driverID)) {
            throw new DriverServiceException("Problem connecting to server");
        }
    }

    public static void updatePosition(double latitude, double longitude) throws DriverServiceException, JSONException {
        // build socket command json

        JSONObject payload = new JSONObject();
        payload.put("command", "position");
        // Coordinates are sent as strings. TimeStamp is milliseconds since the epoch in UTC, as
        // System.currentTimeMillis returns it.
        payload.put("latitude", String.valueOf(latitude));
        payload.put("longitude", String.valueOf(longitude));
        long utcMs = System.currentTimeMillis();
        payload.put("TimeStamp", utcMs);

        // A fix where either coordinate is exactly 0 is not sent. For example, (0, 10.5) is
        // dropped, and so is (40.1, 0).
        if ((latitude != 0) && (longitude != 0)) {
            sendMessage(payload.toString());
        }
    }

    public static void gpsDisabled() throws DriverServiceException, JSONException {
        // build socket command json

        JSONObject payload = new JSONObject();
        payload.put("command", "gpsdisabled");
        long utcMs = System.currentTimeMillis();
        payload.put("TimeStamp", utcMs);

        sendMessage(payload.toString());
    }

    /**
     * Sends the driver's answer to a job offer. The server's reply comes back as
     * "driveracceptance" and is handled in onMessage.
     */
    public static void answerOffer(String confirmationNumber, boolean accept) throws DriverServiceException, JSONException {
        // build socket command json

        JSONObject payload = new JSONObject();
        payload.put("command", "driveracceptance");
        payload.put("confirmation", confirmationNumber);
        payload.put("accept", accept);

        Console.wtf(TAG, "sending answer offer " + payload.toString());
        sendMessage(payload.toString());
    }

    /**
     * All exceptions are swallowed, so callers of this form never learn that a status update
     * failed; a callback waiting for the update is dropped, and the form with a callback throws.
     * new Handler() needs a Looper on the calling thread. Without one it throws before the payload
     * is built, and nothing is sent.
     */
    public static void updateStatus(String confirmationNumber, Ride.RideStatus status) {
        // build socket command json

    	try {
            // The flag stays true for 10 seconds after the call. Each call schedules its own
            // reset, so calls at 0 s and 5 s both leave the flag false from 10 s on.
            Global.justAfterCloseoutFlag = true;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Global.justAfterCloseoutFlag = false;
                }
            }, 10000);

	    	JSONObject payload = new JSONObject();
	        payload.put("command", "driverupdatestatus");
	        payload.put("confirmation", confirmationNumber);
	        // The server receives the numeric id of the status, not the enum name.
	        payload.put("status", status.getStatusID());

	        lastUpdate = new GregorianCalendar();

	        sendMessage(payload.toString());
    	} catch (Exception e) {
            // Clearing the callback is how the three-argument overload learns that the send
            // failed.
            mStatusChangedCallback = null;
        }
    }

    public static boolean hasStatusChangedCallback() {
        return mStatusChangedCallback != null;
    }

    /**
     * The callback must be pending, because this method does not check for null; onMessage checks
     * with hasStatusChangedCallback first. The callback runs before the field is cleared, so if it
     * throws, it stays pending.
     */
    public static void runStatusChangedCallback() {
        mStatusChangedCallback.run();
        mStatusChangedCallback = null;
    }

    /**
     * Only one callback can be pending. While one is, this call is ignored completely and the
     * status is not sent. When the status cannot be sent, the callback is dropped and this throws.
     */
    public static void updateStatus(String confirmationNumber, Ride.RideStatus status, Runnable statusChangedCallback) throws DriverServiceException, JSONException {
        // A non-null field after the call means the send went through; the two-argument form sets
        // it to null only when it fails.
        if (mStatusChangedCallback == null) {
            mStatusChangedCallback = statusChangedCallback;
            updateStatus(confirmationNumber, status);
            if (mStatusChangedCallback == null) {
                throw new DriverServiceException("Could not connect to server");
            }
        }
    }

    /**
     * Jobs requests take the special timing branch in sendMessage. The reply arrives as
     * "drivercurrentjobs" and is posted as DriverCurrentJobsReceived.
     */
    public static void getCurrentJobs() throws DriverServiceException, JSONException {
        // send to web socket

        JSONObject payload = new JSONObject();
        payload.put("command", "drivercurrentjobs");
        sendMessage(payload.toString());
    }

    public static void getCompletedJobs() throws DriverServiceException, JSONException{
        // send to web socket
        JSONObject payload = new JSONObject();
        // The command is written in mixed case here. onMessage matches the reply ignoring case.
        payload.put("command", "DriverCompletedJobs");
        sendMessage(payload.toString());
    }

    /**
     * The server answers with "driveronduty". That reply updates the session, Global.onDuty and
     * the bus.
     */
    public static void setOnDuty(boolean onDuty, String carID) throws DriverServiceException, JSONException {
    	JSONObject payload = new JSONObject();
        payload.put("command", "driveronduty");
        payload.put("onduty", onDuty);
        payload.put("carid", carID);
        sendMessage(payload.toString());
    }

    // asks whether the driver is currently on duty
    public static void getOnDuty() throws DriverServiceException, JSONException {
        // send to web socket
    	Console.wtf(TAG, "get on duty");
    	// The server answers with "currentdutystatus", which is handled like a duty change.
    	JSONObject payload = new JSONObject();
        payload.put("command", "currentdutystatus");
        sendMessage(payload.toString());
    }

    public static void updatePicture(byte[] image) throws DriverServiceException, JSONException {
        // get base64 for picture then call socket
        JSONObject payload = new JSONObject();
        payload.put("command", "driverimage");
        // Base64.DEFAULT breaks the encoded text into lines. Those line breaks end up inside the
        // JSON string and are escaped there.
        payload.put("image", Base64.encodeToString(image, Base64.DEFAULT ));

        sendMessage(payload.toString());
    }

    /**
     * The reply "ridesetsignature" is passed on as a SIGNATURE broadcast carrying the raw JSON.
     */
    public static void uploadSignature(String confirmation, byte[] image) throws DriverServiceException, JSONException {
        // get base64 for signature then
        JSONObject payload = new JSONObject();
        payload.put("command", "ridesetsignature");
        payload.put("image", Base64.encodeToString(image, Base64.DEFAULT ));
        payload.put("confirmation", confirmation);

        sendMessage(payload.toString());
    }

    public static void sendNotificationAck(String json) throws DriverServiceException, JSONException {
        Console.wtf(TAG, "send notification ack");
        // Acknowledges an incoming notification message by echoing its "Command" together with
        // Data.notification_id. A missing "Command" or "Data" throws JSONException.
        JSONObject payloadIn = new JSONObject(json);

        JSONObject payload = new JSONObject();
        payload.put("command", payloadIn.getString("Command"));
        String notificationID = payloadIn.getJSONObject("Data").optString("notification_id","");

        // An acknowledgement is sent only when the notification has a non-empty id.
        if(!notificationID.matches("")) {
        	payload.put("notification_id", notificationID);
            sendMessage(payload.toString());
        }
    }

    // sends a command to the server over the socket
    private static void sendMessage(final String message) throws DriverServiceException {
        // Every failure in this block, including a DriverServiceException from checkClient or a
        // send on a socket that is not open, ends in the catch below. The catch throws a new
        // DriverServiceException with the same fixed message.
        try {
            // This may open a new socket before the send, and it may block while doing so.
            checkClient();

            if(Global.visibleContext != null) {
                ConnectivityChecker.isLocationProviderEnabled(Global.visibleContext);
            }

            GregorianCalendar now = new GregorianCalendar();

            // mConnection can still be null here when initializeClientOAuth only started a login
            // and returned true.
            if (mConnection == null) {
                Console.e(TAG, "Could not connect to server");
                Console.wtf(TAG, "E1");
                showDisconnectHeader();
                throw new DriverServiceException("Could not connect to server");
            }

            Console.i(TAG, "got server, sending: " + message);

            // The first jobs request, while Global.lastUpdateTime is null, is sent here and
            // recorded in lastSent and lastSentTime. If this test fails for a jobs request, the
            // last branch below still sends it, but does not record it.
            if( message.contains("drivercurrentjobs") && Global.lastUpdateTime == null
                    && (lastSent == null || ((!lastSent.matches(message)) &&
                        (lastSentTime == null || now.getTimeInMillis() - lastSentTime.getTimeInMillis() > 200) ) ) ) {

                        if (mConnection != null) {
                            mConnection.send(message);
                            lastSent = message;
                            lastSentTime = new GregorianCalendar();
                        } else {
                            UIThreadProvider.postActionDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mConnection.send(message);
                                    lastSent = message;
                                    lastSentTime = new GregorianCalendar();
                                }
                            }, 1000);
                        }
                // Once this is set, later jobs requests take the second branch and are sent every
                // time, each one refreshing the time.
                Global.lastUpdateTime = new GregorianCalendar();
            } else if( message.contains("drivercurrentjobs") && Global.lastUpdateTime != null) {
                 mConnection.send(message);
                Global.lastUpdateTime = new GregorianCalendar();
            } else if (mConnection != null) {
                mConnection.send(message);
            }

        } catch (Exception ex) {
            Console.e(TAG, "Could not connect to server");
            ex.printStackTrace();
            Console.wtf(TAG, "E2");
            showDisconnectHeader();

            throw new DriverServiceException("Could not connect to server");
        }
    }

    /**
     * Only records the refusal on the device; nothing is sent. A later radius offer for this
     * confirmation is then ignored.
     */
    public static void rejectJob(String confirmationNumber) {
        // store the rejection so the offer is not shown again
        rejectedConfs.add(confirmationNumber);
    }

    /**
     * The socket is closed and cleared only when isConnected reports it open; a closed or
     * still-connecting client is left in mConnection. The bus is unregistered either way.
     */
    public static void disconnectClient() {
        if(isConnected()) {
            mConnection.close();
            mConnection = null;
            driverID = null;
        }

        if(mainThreadEventBus != null) {
        	try {
        		mainThreadEventBus.unregister(DriverSocketClient.class);
        		isConnectedToBus = false;
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
        }
    }

    /**
     * The answer is whether the underlying WebSocket is open; a missing client or a missing
     * connection counts as not connected.
     */
    public static boolean isConnected() {
        if (mConnection != null ) {
            WebSocket socketConnection = mConnection.getConnection();
            if (socketConnection == null) {
                showDisconnectHeader();
                return false;
            } else {
                if(socketConnection.isOpen()) {
                    showNormalHeader();
                }
                return socketConnection.isOpen();
            }
        }
        else {
            showDisconnectHeader();
            return false;
        }
    }

    private static void showDisconnectHeader() {
    }

    private static void showNormalHeader() {
    }

    private static void playSound(Context context){

        if(context == null) {
            context = TransitDriverApplication.getContext();
        }
        // While a snooze is active, no sound is played; a notification is still posted.
        if(!Utils.isSnoozeActive())//if we are not in the middle of a rush hour snooze
        {
            // A single MediaPlayer is reused across notifications. A sound that is already playing
            // is stopped and prepared again before start.
            if(mMediaPlayer == null) { //if the mediaplayer has not been created
                mMediaPlayer = MediaPlayer.create(context, R.raw.latest_notification_beep);
            }
            else { // if the mediaplayer has been created before
                try { //try to stop the sound
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.stop();
                        // A stopped MediaPlayer must be prepared again before start can be called.
                        // Any error in stop or prepare is ignored, and start is still tried.
                        mMediaPlayer.prepare();
                    }
                } catch(Exception ex) {
                }
            }
            mMediaPlayer.start(); // play the sound again
        }
        else
        {
            // we are in the middle of a rush hour snooze
            Console.i(TAG, "Snooze Was Active");
        }
    }

    private static void playBeep(Context context) {

        mMediaPlayer = MediaPlayer.create(context, R.raw.beep);
        mMediaPlayer.start();
        Console.wtf(TAG, "Play annoying noise");
    }

    /**
     * maintains the web socket connection
     */
    private static class WebSocketDriverClient extends WebSocketClient {
        public WebSocketDriverClient(URI serverURI) {
            super(serverURI);
        }

        /**
         * Used by initializeClientOAuth with a protocol draft, headers and a connect timeout in
         * milliseconds.
         */
        private WebSocketDriverClient(URI serverUri, Draft draft, Map<String, String> headers, int connectTimeout) {
            super(serverUri, draft, headers, connectTimeout);
        }

        /**
         * Runs during the handshake, before connectBlocking returns. The backoff counters reset
         * here, so after a reconnect, the next failed login waits 2 s again.
         */
        @Override
        public void onOpen(ServerHandshake serverHandshake) {
            Console.i(TAG, "Connected to server");
            mainThreadEventBus.post(new SocketConnectionEvent(true));
            retryNumber = 0;
            retryInterval = 2000;
        }

        /**
         * The library calls this from its own socket thread, once for each text frame. Work that
         * must touch the UI is posted through UIThreadProvider or a main-looper Handler.
         */
        @Override
        public void onMessage(String json) {

        	// Sets up the bus in the same way as initializeClientOAuth, in case a message arrives
        	// before that method has run.
        	if(mainThreadEventBus == null) {
                mainThreadEventBus = new MainThreadEventBus(GlobalEventBus.getInstance());
                if(!isConnectedToBus) {
                	mainThreadEventBus.register(DriverSocketClient.class);
                }
    	        Console.wtf(TAG, "Registering Bus 12");
    	        isConnectedToBus = true;
        	}

            // Every message, pings included, is posted raw, along with a connected event, before
            // any command handling starts.
            mainThreadEventBus.post(new SocketInfoReceived(json));
            mainThreadEventBus.post(new SocketConnectionEvent(true));
            // The context is looked for in this order: Global.appContext, then the visible screen,
            // then the home screen, then the application. Once it is set, it stays set and is used
            // by every branch below.
            if(mContext == null) {
                mContext = Global.appContext;
            }
            if(mContext == null) {
                mContext = Global.visibleContext;
            }
            if(mContext == null) {
                mContext = Global.homeContext;
            }
            if(mContext == null) {
                mContext = TransitDriverApplication.getContext();
            }

            // Position updates without "Status" are not logged at all. Other messages are logged
            // as warnings, unless they contain exactly "Command":"position"}, which is logged at
            // info level.
            if(!json.contains("position") || json.contains("Status")) {
                if(!json.contains("\"Command\":\"position\"}" )) {
                    Console.w(TAG, "jsr socket onMessage: " + json);
                } else {
                    Console.i(TAG, "jsr socket onMessage: " + json);
                }
            }


            try {
                JSONObject jObject = new JSONObject(json);
                // optString gives an empty string when "Command" is missing, so such messages are
                // skipped by the length test below.
                String command = jObject.optString("Command");

                if (command.length() > 0) {

                    // matches with a plain word compares the whole string, so "position" and
                    // "ping" match only in lower case; the branches below compare ignoring case.
                    if( !command.matches("position") && !command.matches("ping")) {
                        Console.wtf(TAG, "incoming message " + command);
                    } else if (command.matches("ping")) {
                        Console.d(TAG, "Socket Ping");
                    }

                    if (command.matches("position")) {
                    	UIThreadProvider.postAction(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });

                        DriverModel driver = StaticDriver.getDriver();
                        if (driver != null) {
                            // A position reply shows that GPS works again, so buttons that were
                            // disabled for a GPS error are re-enabled.
                            if (Global.disableButtonsForGPSError) {//now that we have a way to enable buttons, lets re enable them
                                mainThreadEventBus.post(new EnableButtonsRequest("00000"));
                            }
                            // The car data is read from Data.driver.car. If any of these keys is
                            // missing, a JSONException is thrown, and the catch at the end skips
                            // the rest of this message.
                            driver = driver.updateDriverModelWithPositionInfo(jObject.getJSONObject("Data").getJSONObject("driver").getJSONObject("car"));
                            StaticDriver.setDriver(driver);
                        } else {
                            Console.e(TAG, "static driver null 1");
                        }
                    } else if (command.equalsIgnoreCase("driversendnotification")) {
                        // A notification message without "Data" is ignored completely: nothing is
                        // shown, no acknowledgement is sent and no refresh happens.
                        if (jObject.has("Data")) {
                            Console.i(TAG, "driversendnotification");
                            String content;

                            JSONObject payload = jObject.getJSONObject("Data");

                            // setup alert
                            int icon = R.drawable.car;

                            long when = System.currentTimeMillis();

                            if(mContext == null) {
                                mContext = Global.appContext;
                            }

                            if(mContext == null) {
                                mContext = Global.visibleContext;
                            }

                            if(mContext == null) {
                                mContext = Global.homeContext;
                            }

                            // Tapping the notification opens the rides list. CLEAR_TOP with
                            // SINGLE_TOP brings an existing rides list to the front instead of
                            // stacking a new one.
                            NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            CharSequence contentTitle = mContext.getString(R.string.app_name);
                            Intent notificationIntent = new Intent(mContext, RidesListActivity.class);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            // With request code 0 and no flags, every notification built here
                            // shares one PendingIntent for the same rides list intent.
                            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

                            // A missing "notification" text throws, and this message then ends
                            // without an acknowledgement or a list refresh.
                            content = payload.getString("notification");

                            // notify the user
                               Notification notification = new NotificationCompat.Builder(mContext)
                                    .setContentTitle(contentTitle)
                                    .setContentText(content)
                                    .setContentIntent(contentIntent)
                                    .setSmallIcon(icon)
                                    .setWhen(when)
                                    .getNotification();

                            notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        	if(!Global.driverJustUpdatesStatus) {
                                UIThreadProvider.postActionDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Console.wtf(TAG, "placeholder for trying to show notification alert on screen");
                                    }
                                }, 1000);
                            }

                        	notification.defaults |= Notification.DEFAULT_VIBRATE;

                            Random rand = new Random();
                            rand.nextInt(50000);

                            // The notification id is the hash of the server's notification_id. A
                            // message with the same id therefore replaces the earlier notification
                            // instead of adding a new one.
                            int notificationID = payload.optString("notification_id", "").hashCode();
                            GregorianCalendar tNow = new GregorianCalendar();

                            if(lastNotificationShown == null) {
                                lastNotificationShown = tNow;
                            }

                            // The acknowledgement goes out before the stopper check, so the server
                            // is acknowledged even when display is suppressed. If the send fails,
                            // its exception ends this message before anything is shown.
                            sendNotificationAck(json);

                            // While a file named "notificationstopper" exists, neither the
                            // notification nor the sound is produced. The job list refresh posted
                            // afterwards still happens.
                            if(!Utils.checkForFile(mContext, "notificationstopper" )) {

                                Console.wtf(TAG, "notifying about a notification");

                                notificationManager.notify(notificationID, notification);
                                lastNotificationShown = tNow;

                                playSound(mContext);
                            }

                            //get jobs list to refresh
                            mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                        }
                    } else if (command.equalsIgnoreCase("driverassignjob")) {
                        Console.wtf(TAG, "driverassignjob");

                        // A job assignment needs "Data"; without it, getJSONObject throws and the
                        // message is dropped.
                        JSONObject payload = jObject.getJSONObject("Data");

                        int icon = R.drawable.car;

                        long when = System.currentTimeMillis();

                        NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                        CharSequence contentTitle = mContext.getString(R.string.app_name);
                        Intent notificationIntent = new Intent(mContext, RidesListActivity.class);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

                        String content;

                        String confirmation = payload.getString("confirmation_number");
                        // Both formats use the device's default zone and locale, so the time is
                        // shown as it was sent. Only the weekday name and a 12-hour time appear,
                        // so 14:05 is shown as 2:05 PM.
                        SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                        	Date pickupTime = fromDate.parse(payload.getString("pickup_time"));
                        	SimpleDateFormat toDate = new SimpleDateFormat("EEEE h:mm a");
	                        String pickupTimeString = toDate.format(pickupTime);
	                        content = String.format("Conf: %s\n%s", confirmation, pickupTimeString);
                        }

                        catch (ParseException e) {
                        	// A pickup_time that cannot be parsed leaves only the confirmation in
                        	// the text. A missing pickup_time is different: it throws
                        	// JSONException, which ends the whole branch.
                        	content = String.format("Conf: %s", confirmation);
                        }

		            	// notify the user
    		            Notification notification = new NotificationCompat.Builder(mContext)
    		            	.setContentTitle(contentTitle)
    		            	.setContentText(content)
    		            	.setContentIntent(contentIntent)
    		            	.setSmallIcon(icon)
    		            	.setWhen(when)
    		            	.getNotification();

                        notification.flags |= Notification.FLAG_AUTO_CANCEL;

                        if(!Global.driverJustUpdatesStatus) {
                            UIThreadProvider.postActionDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Console.wtf(TAG, "trying to show notification jawn");
                                }
                            }, 1000);
                        }

                        // Recorded for every assignment, even when the stopper file suppresses the
                        // notification.
                        Global.lastNotificationCameInAt = new GregorianCalendar();

                        notification.defaults |= Notification.DEFAULT_VIBRATE;

                        Random rand = new Random();
                        rand.nextInt(50000);

                        int notificationID = payload.optString("notification_id", "").hashCode();
                        GregorianCalendar tNow = new GregorianCalendar();


                        if(lastNotificationShown == null) {
                            lastNotificationShown = tNow;
                        }

                        // Unlike the notification branch, here the acknowledgement is sent only
                        // when the notification is actually shown. If the acknowledgement fails
                        // after notify, no sound is played and lastNotificationShown keeps its old
                        // value.
                        if(!Utils.checkForFile(mContext, "notificationstopper" )) {

                            notificationManager.notify(notificationID, notification);
                            sendNotificationAck(json);
                            lastNotificationShown = tNow;

                            playSound(mContext);
                        }
                    } else if (command.equalsIgnoreCase("driveraskassignjob")) {

                        Console.wtf(TAG, "driveraskassignjob");

                        // The offer is passed on untouched, as raw JSON in EXTRA_COMMAND, to
                        // whatever listens for DRIVER_RESULT broadcasts.
                        Intent broadcastIntent = new Intent(DriverService.DRIVER_RESULT);
                        broadcastIntent.putExtra("EXTRA_COMMAND", jObject.toString());

                        if(mContext == null) {
                            mContext = Global.appContext;
                        }
                        if(mContext == null) {
                            mContext = Global.homeContext;
                        }
                        if(mContext == null) {
                            mContext = Global.visibleContext;
                        }
                        mContext.sendBroadcast(broadcastIntent);

                    } else if (command.equalsIgnoreCase("driverradiusacceptance")) {

                        Console.wtf(TAG, "driverradiusacceptance");
                        SessionManager sessionManager = new SessionManager(mContext);
                        // Offers are considered only while the session says the driver is on duty.
                        if(sessionManager.getOnDuty()) {
                            JSONObject payload = jObject.getJSONObject("Data");
                            // now see if we have a rejected conf for this job
                            Ride ride = new Ride(payload);
                            List<String> acctIdArrayList = sessionManager.getOffAccounts();
                            List<String> customerArrayList = sessionManager.getOffCustomers();
                            // An offer is dropped when its confirmation was rejected on this
                            // device, or when its account is in the list of accounts switched off
                            // in the session.
                            if (  rejectedConfs.contains(ride.getConfirmationNumber()) ||    (acctIdArrayList != null && acctIdArrayList.contains(ride.getAccountID()))   ) {
                                // job was rejected or its account is switched off
                            }
                            else {
                                // "radius" is read from the top level of the message, not from
                                // Data, and it is compared in miles.
                                long radius = jObject.getLong("radius");
                                String lat = ride.getPickupLatitude();
                                String lon = ride.getPickupLongitude();

                                // now compare to current position
                                Location rideLocation = new Location("");
                                // The pickup coordinates are strings. A missing or non-numeric
                                // value throws, and the offer is dropped by the final catch.
                                rideLocation.setLatitude(Double.parseDouble(lat));
                                rideLocation.setLongitude(Double.parseDouble(lon));

                                BetterLocationManager locationManager = new BetterLocationManager(mContext, true);
                                Location driverLocation = locationManager.getLastKnownLocation();

                                // Without a last known location, the offer is dropped without any
                                // message.
                                if(driverLocation != null) {
                                    // do distance stuff
                                    float meters = rideLocation.distanceTo(driverLocation);
                                    // 0.000621371 converts meters to miles. For example, 5000 m
                                    // gives about 3.11 miles, which is not below a radius of 3, so
                                    // that offer is not shown.
                                    float miles = meters * 0.000621371F;

                                    Console.i(TAG, String.format("Job Offer Radius, distance = %s", miles));
                                    if (miles < radius) {
                                        // fire to activity
                                        Intent broadcastIntent = new Intent(DriverService.DRIVER_RESULT);
                                        broadcastIntent.putExtra("EXTRA_COMMAND", jObject.toString());
                                        mContext.sendBroadcast(broadcastIntent);
                                    }
                                }
                            }
                        }

                    } else if (command.equalsIgnoreCase("driverupdatestatus") || command.equalsIgnoreCase("dispatchupdatestatus")) {
                    	Console.wtf(TAG, "driverupdatestatus dispatchupdatestatus");

                    	Console.wtf(TAG, jObject.toString());

                    	//create a event for this json
                    	Global.driverJustUpdatesStatus = false;
                        // The flag is cleared before the event is posted, so that subscribers
                        // handling the event already see it false.
                        mainThreadEventBus.post(new StatusUpdateReceived(jObject.toString(),mContext));
                        // the answer to the driver's own update runs what waited for it (navigation after going en route)
                        if (command.equalsIgnoreCase("driverupdatestatus")) {
                            // Only the reply to the driver's own update runs the pending callback;
                            // a dispatch update leaves it waiting. The callback runs on the UI
                            // thread.
                            UIThreadProvider.postAction(new Runnable() {
                                @Override
                                public void run() {
                                    if (hasStatusChangedCallback()) runStatusChangedCallback();
                                }
                            });
                        }
                    } else if (command.equalsIgnoreCase("driveracceptance")) {

                        String message = jObject.optString("Message", "");

                        // Only this message text shows a toast; every other acceptance reply is
                        // ignored.
                        if(message.contains("Job is no longer available")) {
                            UIThreadProvider.postAction(new Runnable() {
                                @Override
                                public void run() {
                                    FormHelper.showLongToast(mContext, "Job is no longer available");
                                }
                            });
                        }

                    } else if (command.equalsIgnoreCase("drivercurrentjobs")) {
                        Console.wtf(TAG, "drivercurrentjobs");

                        // tell UI and hand data over
                        mainThreadEventBus.post(new DriverCurrentJobsReceived(mContext,jObject.toString()));
                    } else if (command.equalsIgnoreCase("DriverCompletedJobs")) {
                        Console.wtf(TAG, "DriverCompletedJobs");
                    	// Handled like current jobs: the raw JSON is posted on the bus together
                    	// with the context.
                    	mainThreadEventBus.post(new DriverCompletedJobsReceived(mContext, jObject.toString()));

                    } else if (command.equalsIgnoreCase("driveronduty")) {
                        Console.wtf(TAG, "driveronduty");

                    	// The test is a case-sensitive text search over the whole serialized
                    	// message. Any string value containing False, in any field, takes this
                    	// error path.
                    	if(jObject.toString().contains("False")) {
                    	    // On this path the error text is read from "Message" with a capital M.
                    	    // It is posted after a 1-second delay on the main looper.
                    	    String message = jObject.optString("Message");

		                    if(Utils.notNullNotEmpty(message)) {

		                    	Handler h = new Handler(Looper.getMainLooper());

		                        h.postDelayed(new Runnable() {

		                            @Override
		                            public void run() {
		                            	mainThreadEventBus.post(new DutyStatusErrorFromBackend(message, "driveronduty"));
		                            }
		                        }, 1000); // delay
		                    }
                    	} else {

                        // On success, Data holds the duty flag itself rather than an object.
                        boolean onDutyStatus = jObject.getBoolean("Data");

	                    mainThreadEventBus.post(new DutyUpdateReceived(onDutyStatus));

                        SessionManager sessionManager = new SessionManager(mContext);
                        sessionManager.setOnDuty(onDutyStatus);

	                    // The comparison uses the previous Global.onDuty, so the toast appears
	                    // only on a change from on to off. That is why the global is updated only
	                    // after this check.
	                    if(Global.onDuty && !onDutyStatus) {
	                        UIThreadProvider.postActionDelayed(new Runnable() {
	                            @Override
	                            public void run() {
	                                if(Global.visibleContext != null) {
                                        FormHelper.showLongToast(Global.visibleContext, "You have been set OFF DUTY");
	                                }
	                            }
	                        }, 0);
	                    }

	                    Global.onDuty = onDutyStatus;

	                    if(!onDutyStatus) {
		                    // In the off-duty case, the text is read from the lowercase key
		                    // "message" at the top level of the message.
		                    String errorMessage = jObject.optString("message");

		                    if(Utils.notNullNotEmpty(errorMessage)) {

		                    	Handler h = new Handler(Looper.getMainLooper());

		                        h.postDelayed(new Runnable() {

		                            @Override
		                            public void run() {
		                            	mainThreadEventBus.post(new DutyStatusErrorFromBackend(errorMessage, "driveronduty"));
		                            }
		                        }, 1000); // delay
		                    }
	                    }
                    	}
                    } else if (command.equalsIgnoreCase("currentdutystatus")) {
                        JSONObject data = jObject.getJSONObject("Data");
                        // Here the duty flag and the message both live inside the Data object.
                        boolean onDutyStatus = data.getBoolean("onduty");

                        // This log line reads mContext's class, so it depends on the context
                        // fallback above having found a context.
                        Console.wtf(TAG, "currentdutystatus context " + mContext.getClass().getSimpleName() + " duty = " + onDutyStatus);

                        mainThreadEventBus.post(new DutyUpdateReceived(onDutyStatus));

                        SessionManager sessionManager = new SessionManager(mContext);
                        sessionManager.setOnDuty(onDutyStatus);

	                    // Same rule as in the driveronduty branch: the toast is shown only on an
	                    // on-to-off change, and the global is updated after the check.
	                    if(Global.onDuty && !onDutyStatus) {
	                        UIThreadProvider.postActionDelayed(new Runnable() {
	                            @Override
	                            public void run() {
	                                if(Global.visibleContext != null) {
	                                    FormHelper.showLongToast(Global.visibleContext, "You have been set OFF DUTY");
	                                }
	                            }
	                        }, 0);
	                    }

	                    Global.onDuty = onDutyStatus;

	                    if(!onDutyStatus) {
		                    String errorMessage = data.optString("message");

		                    if(Utils.notNullNotEmpty(errorMessage)) {

		                    	Handler h = new Handler(Looper.getMainLooper());

		                        h.postDelayed(new Runnable() {

		                            @Override
		                            public void run() {
		                            	mainThreadEventBus.post(new DutyStatusErrorFromBackend(errorMessage, "currentdutystatus"));
		                            }
		                        }, 1000); // delay
		                    }
	                    }
                    } else if (command.equalsIgnoreCase("ridesetsignature")) {
                        Console.wtf(TAG, "ridesetsignature");
                        // The signature result is passed on untouched, as a SIGNATURE broadcast.
                        Intent broadcastIntent = new Intent(DriverService.SIGNATURE);
                        broadcastIntent.putExtra("EXTRA_COMMAND", jObject.toString());
                        mContext.sendBroadcast(broadcastIntent);
                    } else if (command.equalsIgnoreCase("driverimage")) {
                        Console.wtf(TAG, "driverimage");
                        // A missing "Status" throws and skips the image update. When it is true,
                        // Data holds the image URL.
                        boolean status = jObject.getBoolean("Status");
                        // set image
                        if (status) {
                            String imageUrl = jObject.getString("Data");
                            // store to settings
                            SessionManager sm = new SessionManager(mContext);
                            // The URL is stored in the session before the refresh event is posted,
                            // so subscribers can read it back from the session.
                            sm.setDriverImage(imageUrl);
                            mainThreadEventBus.post(new RefreshDriverImageEvent(imageUrl, mContext));
                        }

                    } else if (command.equalsIgnoreCase("driverdismissjoboffer")) {
                        Console.wtf(TAG, "driverdismissjoboffer");

                        JSONObject offerDataJson = jObject.getJSONObject("Data");
                        final String confirmation = offerDataJson.getString("confirmation_number");

                        // The alert for the dismissed offer is closed on the UI thread, by its
                        // confirmation number.
                        UIThreadProvider.postAction(new Runnable() {
                            @Override
                            public void run() {
                                JobAlertProvider.dismissJobAlert(confirmation);
                            }
                        });
                    } else if (command.equalsIgnoreCase("driverrefreshjoblist")) {
                        Console.wtf(TAG, "driverrefreshjoblist");

                        // The list refresh is posted after a 3-second delay, on the main looper.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mainThreadEventBus.post(new TriggerJobListRefreshEvent());
                            }
                        }, 3000); // delay

                    } else if (command.equalsIgnoreCase("ping")) {
                        // nothing to do
                    }

                }
            } catch (Exception e1) {
                // Any error while handling one message is printed, and the rest of that message is
                // skipped; the socket stays open for the next message.
                e1.printStackTrace();
            }

        }

        @Override
        public void onClose( int code, String reason, boolean remote ) {
        	Console.wtf(TAG, "Socket connection to server lost");
            Console.e(TAG, "Connection Closed Code: " + code + " reason: " + reason);
            final SessionManager sessionManager;

            // The context is looked for in this order: the application first, then the Global
            // contexts. This order differs from onMessage.
            if(mContext == null) {
                mContext = TransitDriverApplication.getContext();
            }

            if(mContext == null) {
                mContext = Global.appContext;
            }

            if(mContext == null) {
                mContext = Global.homeContext;
            }

            if(mContext == null) {
                mContext = Global.visibleContext;
            }

            if(mContext != null) {
                sessionManager = new SessionManager(mContext);
            } else {
                sessionManager = null;
            }

            // Only codes -1, 1006 and 0 lead to a new login below; 1006 is the WebSocket code for
            // an abnormal closure. A normal close with code 1000, which is what close() without
            // arguments sends, starts no login.
            Global.lastChanceContext = mContext;

            // reconnect attempt
            if(code == -1 || code == 1006 || code == 0) {
                // Without a context there is no SessionManager and no credentials, so no reconnect
                // is attempted. The login starts on the main thread, so that its answer and the
                // backoff's Handler have a Looper.
                if(sessionManager != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            doLogin(sessionManager);
                        }
                    });
                }
            }
        }

        @Override
        public void onError(Exception e) {
            // Only logs; this method starts no reconnect itself.
            Console.wtf(TAG, "onError..." + e.toString());
            e.printStackTrace();
        }

        /**
         * Backoff on login failure. The delay used is the interval before it doubles, so the waits
         * are 2, 4, 8, 16, 32, 64, 128 and 256 s. The ninth consecutive failure waits 512 s, then
         * opens the login screen, resets the counters and schedules no further login. onOpen and a
         * successful login also reset the counters.
         */
        public void doLogin(final SessionManager sessionManager) {

            // The login is retried with the email and password stored in the session.
            LoginProvider.loginV2("DriverSocketClient2", mContext, sessionManager.getEmail(), sessionManager.getPassword(), new LoginProvider.Callback() {
                @Override
                public void onLoginSuccess(AuthorizeModel authorizeModel, String rawJsonResponse) {
                    Console.wtf(TAG, "onLoginSuccess1");
                    // After a successful login, the socket is connected again, and only then is
                    // the backoff reset.
                    initializeClientOAuth(mContext);
                    retryNumber = 0;
                    retryInterval = 2000;
                }

                @Override
                public void onLoginFailure(LoginException exception) {
                    Console.wtf(TAG, "onLoginFailure1");
                    // do a slow back off
                    Handler h = new Handler();
                    // The delay is read when the retry is scheduled. It is therefore the interval
                    // from before this retry doubles it.
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once more than seven retries have failed, the login screen is opened
                            // as a new task, and no further login is scheduled from this chain.
                            if (retryNumber > 7) {
                                Intent loginView = new Intent(mContext, LandingActivity.class);
                                loginView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(loginView);

                                retryNumber = 0;
                                retryInterval = 2000;
                            } else {

                                retryNumber++;
                                retryInterval = retryInterval * 2;

                                /* If the user has not been welcomed, do not retry
                                 * If we are on /sign out/log out then do not retry
                                 * If we have hit the max retrys then do not retry
                                 */
                                if (!Global.welcomeVisible && !Global.forceAutoLoginStop && (retryNumber < 25)) {
                                    // A visible welcome screen or a forced stop of automatic login
                                    // ends the chain. The counters keep their values until onOpen
                                    // or a successful login resets them.
                                    doLogin(sessionManager);
                                }
                            }
                        }
                    }, retryInterval);
                }
            });
        }
    }
}
