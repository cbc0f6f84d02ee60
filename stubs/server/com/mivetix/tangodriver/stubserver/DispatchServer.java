/*
 * Stand-in for the company's dispatch backend, which cannot be reached here. It runs in-process on
 * 127.0.0.1: the HTTP API (JDK HttpServer, see HttpApi) and the driver socket (Java-WebSocket, see
 * DriverSockets), both answering from the state loaded from a JSON data file (see DispatchState)
 * and changing it on every update. The public methods below play the dispatcher (offers,
 * assignments, notifications, status changes, refresh requests, dropped connections) and let
 * tests read the state.
 *
 *   DispatchServer server = DispatchServer.withDefaultData();
 *   server.start();
 *   server.useForApp();   // sets tangodriver.api_url and tangodriver.socket_url
 */
package com.mivetix.tangodriver.stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mivetix.tangodriver.stubserver.DispatchState.json;

public class DispatchServer {
    public static final String DATA_PROPERTY = "tangodriver.stub_data";
    public static final String DEFAULT_DATA = "stubs/server/dispatch-data.json";

    private final DispatchState state;
    private HttpServer http;
    private ExecutorService executor;
    private DriverSockets sockets;
    private String apiUrl;
    private String socketUrl;
    private int notificationCount;

    public DispatchServer(File dataFile) throws IOException {
        try {
            state = new DispatchState(new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    /** The data file named by the system property tangodriver.stub_data, else the default beside this server. */
    public static DispatchServer withDefaultData() throws IOException {
        return new DispatchServer(new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    /** Binds HTTP and the socket on 127.0.0.1, each on a free port. */
    public DispatchServer start() throws IOException {
        return start(0, 0);
    }

    /** Binds HTTP and the socket on 127.0.0.1 on the given ports (0: a free port). */
    public DispatchServer start(int httpPort, int socketPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", new HttpApi(this, state));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-dispatch-http");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
        apiUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        sockets = new DriverSockets(new InetSocketAddress("127.0.0.1", socketPort), state);
        sockets.start();
        try {
            sockets.awaitStart();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        socketUrl = "ws://127.0.0.1:" + sockets.getPort() + "/driverService";
        synchronized (state) {
            state.baseUrl = apiUrl;
        }
        return this;
    }

    public void stop() {
        if (sockets != null) {
            try {
                sockets.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
        }
    }

    /** Ends with "/", as the app appends "DRIVER/login" and the like. */
    public String getApiUrl() {
        return apiUrl;
    }

    public String getSocketUrl() {
        return socketUrl;
    }

    /** Points the app at this server (read once, when TransitDriverResources is loaded). */
    public DispatchServer useForApp() {
        System.setProperty("tangodriver.api_url", apiUrl);
        System.setProperty("tangodriver.socket_url", socketUrl);
        return this;
    }

    DriverSockets sockets() {
        return sockets;
    }

    /**
     * Card authorisation (API/DriverAPI.php, Action=authenticatejobcreditcard). Charging a card is
     * the billing service's work, which this stand-in does not do, so every card is declined. A
     * test may override this.
     */
    protected boolean authorizeCard(JSONObject ride, Map<String, String> card) {
        return false;
    }

    // ---- the dispatcher

    /** Offers a job (driveraskassignjob) to every connected driver on duty; returns how many got it. */
    public int offerJob(String confirmation) {
        synchronized (state) {
            return offer(confirmation, "driveraskassignjob", null);
        }
    }

    /**
     * Offers a job to every connected driver on duty with a radius in miles (driverradiusacceptance);
     * the app shows it only when its last location is within the radius of the pickup.
     */
    public int offerRadiusJob(String confirmation, double radiusMiles) {
        synchronized (state) {
            return offer(confirmation, "driverradiusacceptance", radiusMiles);
        }
    }

    private int offer(String confirmation, String command, Double radius) {
        JSONObject ride = ride(confirmation);
        if (ride.has("driver_id")) {
            throw new IllegalStateException("job " + confirmation + " is already assigned");
        }
        state.openOffers.add(confirmation);
        JSONObject message = json("Command", command, "Data", ride,
                "OfferTimeOut", state.dispatch.optInt("OfferTimeOut", 30000),
                "PickupThresholdTime", state.dispatch.optInt("PickupThresholdTime", 60));
        put(message, "radius", radius);
        int sent = 0;
        for (JSONObject driver : sockets.drivers()) {
            if (driver.optBoolean("on_duty")) {
                sent += sockets.send(driver, message);
            }
        }
        return sent;
    }

    /** Sets the time a driver has to answer the next offers (OfferTimeOut, ms; the data file's is 30000). */
    public void setOfferTimeout(int millis) {
        synchronized (state) {
            put(state.dispatch, "OfferTimeOut", millis);
        }
    }

    /** Withdraws an open offer (driverdismissjoboffer). */
    public void dismissOffer(String confirmation) {
        synchronized (state) {
            state.openOffers.remove(confirmation);
            sockets.send(null, json("Command", "driverdismissjoboffer", "Data", json("confirmation_number", confirmation)));
        }
    }

    /** Assigns a job to the driver (driverassignjob, with a notification the app acknowledges). */
    public String assignJob(String confirmation, String email) {
        synchronized (state) {
            JSONObject ride = ride(confirmation);
            JSONObject driver = driver(email);
            put(ride, "driver_id", DispatchState.driverId(driver));
            put(ride, "status", "CarAssign");
            put(ride, "driver_ack", "");
            state.openOffers.remove(confirmation);
            String id = notification(driver, "Job " + confirmation + " assigned", confirmation);
            sockets.send(driver, json("Command", "driverassignjob", "Data", copy(ride, "notification_id", id)));
            return id;
        }
    }

    /** Assigns a job to the first driver of the data file. */
    public String assignJob(String confirmation) {
        synchronized (state) {
            return assignJob(confirmation, state.drivers.get(0).optString("email"));
        }
    }

    /** Sends a text to every connected driver (driversendnotification); returns its notification id. */
    public String sendNotification(String text) {
        synchronized (state) {
            String id = notification(null, text, null);
            sockets.send(null, json("Command", "driversendnotification",
                    "Data", json("notification", text, "notification_id", id)));
            return id;
        }
    }

    private String notification(JSONObject driver, String text, String confirmation) {
        String id = "N" + (++notificationCount);
        state.notifications.add(json("notification_id", id, "notification", text, "confirmation_number", confirmation,
                "DriverID", driver == null ? null : DispatchState.driverId(driver), "acknowledged", false));
        return id;
    }

    /** Changes a ride's status as dispatch does (dispatchupdatestatus to its driver). */
    public void updateRideStatus(String confirmation, String status) {
        synchronized (state) {
            JSONObject ride = ride(confirmation);
            put(ride, "status", DispatchState.statusId(status));
            for (JSONObject driver : state.drivers) {
                if (state.isDrivers(ride, driver)) {
                    sockets.send(driver, json("Command", "dispatchupdatestatus", "Status", true, "Data", ride));
                }
            }
        }
    }

    /** Asks every connected driver to reload the job list (driverrefreshjoblist). */
    public void refreshJobList() {
        synchronized (state) {
            sockets.send(null, json("Command", "driverrefreshjoblist"));
        }
    }

    /** Sets the driver on or off duty from dispatch (driveronduty); a message goes with off duty. */
    public void setDuty(String email, boolean onDuty, String message) {
        synchronized (state) {
            JSONObject driver = driver(email);
            put(driver, "on_duty", onDuty);
            sockets.send(driver, json("Command", "driveronduty", "Status", true, "Data", onDuty, "message", message));
        }
    }

    /** While a hold message is set, the driver's requests to go on duty are refused with it (null clears). */
    public void holdDuty(String email, String message) {
        synchronized (state) {
            put(driver(email), "duty_hold", message == null ? "" : message);
        }
    }

    /** Adds a job, in the data file's form (see DispatchState.addRide); returns it. */
    public JSONObject addRide(JSONObject ride) {
        synchronized (state) {
            try {
                return state.addRide(ride);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Closes every driver connection without a close frame, as a lost network does. */
    public void dropConnections() {
        synchronized (state) {
            sockets.dropAll();
        }
    }

    /** How many login requests (DRIVER/login) arrived, whatever their answer. */
    public int logins() {
        synchronized (state) {
            return state.logins;
        }
    }

    public int connectedDrivers() {
        synchronized (state) {
            return sockets.drivers().size();
        }
    }

    // ---- state readers (the live objects; change them only while the app is idle)

    public JSONObject ride(String confirmation) {
        synchronized (state) {
            JSONObject ride = state.rides.get(confirmation);
            if (ride == null) {
                throw new IllegalArgumentException("no ride " + confirmation);
            }
            return ride;
        }
    }

    public List<JSONObject> rides() {
        synchronized (state) {
            return new ArrayList<>(state.rides.values());
        }
    }

    /** The driver by login email: email, password, on_duty, position, image_file and config. */
    public JSONObject driver(String email) {
        synchronized (state) {
            JSONObject driver = state.driverByEmail(email);
            if (driver == null) {
                throw new IllegalArgumentException("no driver " + email);
            }
            return driver;
        }
    }

    /** Every position received: {DriverID, latitude, longitude, TimeStamp}. */
    public List<JSONObject> positions() {
        synchronized (state) {
            return new ArrayList<>(state.positions);
        }
    }

    /** Every socket message received from the app, with DriverID and ReceivedAt added. */
    public List<JSONObject> received() {
        synchronized (state) {
            return new ArrayList<>(state.received);
        }
    }

    /** The notifications sent, each with "acknowledged". */
    public List<JSONObject> notifications() {
        synchronized (state) {
            return new ArrayList<>(state.notifications);
        }
    }

    /** Offers the drivers rejected: {confirmation_number, DriverID, At}. */
    public List<JSONObject> rejections() {
        synchronized (state) {
            return new ArrayList<>(state.rejections);
        }
    }

    public boolean isOfferOpen(String confirmation) {
        synchronized (state) {
            return state.openOffers.contains(confirmation);
        }
    }

    /** The route uploaded for the ride (the GPS points of DRIVER/geojson), or null. */
    public JSONArray route(String confirmation) {
        synchronized (state) {
            return state.routes.get(confirmation);
        }
    }

    /** The signature image uploaded for the ride, or null. */
    public byte[] signature(String confirmation) {
        synchronized (state) {
            return state.signatures.get(confirmation);
        }
    }

    /** The driver's current image, or null. */
    public byte[] driverImage(String email) {
        synchronized (state) {
            return state.images.get(driver(email).optString("image_file"));
        }
    }

    /** The closeout posted for the ride: {confirmation_number, DriverID, Charges, Comments, total, At}, or null. */
    public JSONObject closeout(String confirmation) {
        synchronized (state) {
            return state.closeouts.get(confirmation);
        }
    }

    /** The card authorisations asked for: {confirmation_number, name, card_last4, expdate, zipcode, result}. */
    public List<JSONObject> cardAuthorizations() {
        synchronized (state) {
            return new ArrayList<>(state.cardAuthorizations);
        }
    }

    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject ride, Object... extra) {
        try {
            return DispatchState.copy(ride, extra);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
