/*
 * Stand-in for the company's dispatch backend, which cannot be reached here: its driver socket.
 * The app connects to <socket URL>?id=<access token from the login> and sends {"command": ...};
 * the answers carry "Command" and the fields DriverSocketClient reads. A connection whose token
 * this server did not issue is dropped without a close frame, which the app answers by logging
 * in again and reconnecting.
 */
package com.mivetix.tangodriver.stubserver;

import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mivetix.tangodriver.stubserver.DispatchState.json;

class DriverSockets extends WebSocketServer {
    private final DispatchState state;
    private final Map<WebSocket, JSONObject> connected = new HashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    DriverSockets(InetSocketAddress address, DispatchState state) {
        super(address);
        this.state = state;
    }

    void awaitStart() throws InterruptedException {
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("driver socket did not start");
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String resource = handshake.getResourceDescriptor();
        int at = resource.indexOf("id=");
        String token = at < 0 ? "" : resource.substring(at + 3).split("&")[0];
        synchronized (state) {
            JSONObject driver = state.tokens.get(token);
            if (driver == null) {
                conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "unknown access token");
            } else {
                connected.put(conn, driver);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (state) {
            connected.remove(conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("stub dispatch socket: " + ex);
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        synchronized (state) {
            JSONObject driver = connected.get(conn);
            if (driver == null) {
                return;
            }
            try {
                JSONObject message = new JSONObject(text);
                message.put("DriverID", DispatchState.driverId(driver));
                message.put("ReceivedAt", System.currentTimeMillis());
                state.received.add(message);
                JSONObject reply = answer(driver, message.optString("command", message.optString("Command")), message);
                if (reply != null) {
                    conn.send(reply.toString());
                }
            } catch (JSONException e) {
                System.err.println("stub dispatch socket: bad message " + text);
            }
        }
    }

    /** Applies one command from the app to the state and returns the answer, if it gets one. */
    private JSONObject answer(JSONObject driver, String command, JSONObject message) throws JSONException {
        JSONObject config = driver.getJSONObject("config");
        String confirmation = message.optString("confirmation");
        JSONObject ride = state.rides.get(confirmation);
        switch (command.toLowerCase()) {
            case "position": {
                JSONObject position = json("DriverID", DispatchState.driverId(driver),
                        "latitude", message.optDouble("latitude"), "longitude", message.optDouble("longitude"),
                        "TimeStamp", message.optLong("TimeStamp"));
                state.positions.add(position);
                driver.put("position", position);
                JSONObject car = json("color", config.optString("Color"), "year", config.optString("Year"),
                        "number", config.optString("CarNumber"));
                return json("Command", "position", "Data", json("driver", json("car", car), "position", position));
            }
            case "gpsdisabled":
                driver.put("gps_disabled_at", message.optLong("TimeStamp"));
                return null;
            case "drivercurrentjobs":
                return json("Command", "drivercurrentjobs", "Status", true, "Data", state.jobs(driver, true));
            case "drivercompletedjobs":
                return json("Command", "DriverCompletedJobs", "Status", true, "Data", state.jobs(driver, false));
            case "currentdutystatus":
                return json("Command", "currentdutystatus",
                        "Data", json("onduty", driver.optBoolean("on_duty"), "message", ""));
            case "driveronduty": {
                boolean onDuty = message.optBoolean("onduty");
                String hold = driver.optString("duty_hold", "");
                if (onDuty && hold.length() > 0) {
                    return json("Command", "driveronduty", "Status", "False", "Message", hold);
                }
                driver.put("on_duty", onDuty);
                driver.put("car_id", message.optString("carid"));
                return json("Command", "driveronduty", "Status", true, "Data", onDuty);
            }
            case "driveracceptance": {
                boolean accept = message.optBoolean("accept");
                boolean open = ride != null && state.openOffers.contains(confirmation) && !ride.has("driver_id");
                state.openOffers.remove(confirmation);
                if (!accept) {
                    state.rejections.add(json("confirmation_number", confirmation,
                            "DriverID", DispatchState.driverId(driver), "At", DispatchState.now()));
                    return json("Command", "driveracceptance", "Status", true, "Message", "Job rejected");
                }
                if (!open) {
                    return json("Command", "driveracceptance", "Status", false, "Message", "Job is no longer available");
                }
                ride.put("driver_id", DispatchState.driverId(driver));
                ride.put("status", "CarAssign");
                return json("Command", "driveracceptance", "Status", true, "Message", "Job accepted", "Data", ride);
            }
            case "driverupdatestatus":
                if (!state.isDrivers(ride, driver)) {
                    return json("Command", "driverupdatestatus", "Status", false, "Message", "Reservation not found");
                }
                ride.put("status", DispatchState.statusId(message.optString("status")));
                return json("Command", "driverupdatestatus", "Status", true, "Data", ride);
            case "driverimage": {
                String file = "driver-" + DispatchState.driverId(driver) + "-" + state.nextId() + ".png";
                state.images.put(file, Base64.getMimeDecoder().decode(message.optString("image")));
                driver.put("image_file", file);
                return json("Command", "driverimage", "Status", true, "Data", state.imageUrl(driver));
            }
            case "ridesetsignature":
                if (!state.isDrivers(ride, driver)) {
                    return json("Command", "ridesetsignature", "Status", false, "Message", "Reservation not found");
                }
                state.signatures.put(confirmation, Base64.getMimeDecoder().decode(message.optString("image")));
                return json("Command", "ridesetsignature", "Status", true,
                        "Data", json("confirmation_number", confirmation));
            case "driversendnotification":
            case "driverassignjob":
                for (JSONObject notification : state.notifications) {
                    if (notification.optString("notification_id").equals(message.optString("notification_id"))) {
                        notification.put("acknowledged", true);
                    }
                }
                return null;
            default:
                return json("Command", command, "Status", false, "Message", "Unknown command");
        }
    }

    /** Sends to every open connection of the driver (or of every driver when driver is null). */
    int send(JSONObject driver, JSONObject message) {
        int sent = 0;
        for (Map.Entry<WebSocket, JSONObject> entry : connected.entrySet()) {
            if ((driver == null || entry.getValue() == driver) && entry.getKey().isOpen()) {
                entry.getKey().send(message.toString());
                sent++;
            }
        }
        return sent;
    }

    /** The drivers with an open connection. */
    java.util.Set<JSONObject> drivers() {
        return new java.util.LinkedHashSet<>(connected.values());
    }

    /** Drops every connection without a close frame, as a lost network does. */
    void dropAll() {
        for (WebSocket conn : new java.util.ArrayList<>(connected.keySet())) {
            conn.closeConnection(CloseFrame.ABNORMAL_CLOSE, "dropped");
        }
        connected.clear();
    }
}
