/*
 * Stand-in for the company's dispatch backend, which cannot be reached here: its HTTP API.
 * Paths are relative to the API URL, as the app builds them (API_URL + "DRIVER/login" and so on).
 * Answers use the envelope {"Result":{"Status","Message"},"Data"}; a refused call is a 200 with
 * Status false and the reason in Message, which the app shows. Login takes its fields in a posted
 * form and answers 302 with the token in the Location fragment, 401, or a refusal when a field is
 * missing. Image and signature uploads answer with "StatusCode":200.
 * Calls are identified by the access_token query the login handed out, or by DriverID in the body.
 */
package com.mivetix.tangodriver.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mivetix.tangodriver.stubserver.DispatchState.json;

class HttpApi implements HttpHandler {
    private final DispatchServer server;
    private final DispatchState state;

    HttpApi(DispatchServer server, DispatchState state) {
        this.server = server;
        this.state = state;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (state) {
                handle(exchange, body);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 500, fail("Server error: " + e));
            } catch (Exception ignored) {
                // the answer could not be written either
            }
        } finally {
            exchange.close();
        }
    }

    private void handle(HttpExchange exchange, byte[] body) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(1);
        String[] segments = path.split("/");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject in = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        Map<String, String> posted = type.startsWith("application/x-www-form-urlencoded") ? form(text) : new HashMap<>();

        if (path.equals("DRIVER/login") && method.equals("POST")) {
            login(exchange, posted);
            return;
        }
        if (segments.length == 2 && segments[0].equals("DriverImages") && method.equals("GET")) {
            byte[] image = state.images.get(segments[1]);
            if (image == null) {
                reply(exchange, 404, fail("No such image"));
            } else {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
            }
            return;
        }

        JSONObject driver = state.tokens.get(query.get("access_token"));
        if (driver == null) {
            String id = in.has("DriverID") ? in.optString("DriverID") : posted.get("DriverID");
            driver = id == null ? null : state.driverById(id);
        }
        if (driver == null) {
            reply(exchange, 200, fail("Not authorized"));
            return;
        }
        String route = path;
        String confirmation = "";
        if (segments.length == 4 && segments[0].equals("v2")) {
            // v2/DRIVER/charges/<conf>, v2/driver/<id>/image, v2/reservations/<conf>/signature
            route = segments[1].equals("DRIVER") ? "v2/DRIVER/" + segments[2] : "v2/" + segments[1] + "/*/" + segments[3];
            confirmation = segments[1].equals("DRIVER") ? segments[3] : segments[2];
        } else if (segments.length >= 3) {
            route = segments[0] + "/" + segments[1];
            confirmation = segments[2];
        }
        route = method + " " + route;
        JSONObject ride = state.rides.get(confirmation);
        if (!confirmation.isEmpty() && !route.contains("v2/driver/") && !state.isDrivers(ride, driver)) {
            reply(exchange, 200, fail("Reservation " + confirmation + " not found"));
            return;
        }
        reply(exchange, 200, answer(route, segments, driver, ride, confirmation, in, posted, body, type));
    }

    /** Carries out one call for the driver and returns the answer. */
    private JSONObject answer(String route, String[] segments, JSONObject driver, JSONObject ride, String confirmation,
                              JSONObject in, Map<String, String> posted, byte[] body, String type)
            throws JSONException {
        switch (route) {
            case "GET DRIVER/config":
            case "POST DRIVER/config":
                return ok(state.config(driver));
            case "PUT DRIVER/profile": {
                String email = in.optString("Email");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    return fail("Invalid email address");
                }
                driver.getJSONObject("config").put("Email", email);
                return ok(state.config(driver));
            }
            case "GET v2/driver/*/image":
            case "POST v2/driver/*/image": {
                if (!segments[2].equals(String.valueOf(DispatchState.driverId(driver)))) {
                    return fail("Not authorized");
                }
                if (route.startsWith("GET")) {
                    String url = state.imageUrl(driver);
                    return url.isEmpty() ? fail("No driver image") : ok(url);
                }
                byte[] image = part(body, type, "image");
                if (image == null) {
                    return fail("No image in the upload");
                }
                String file = "driver-" + segments[2] + "-" + state.nextId() + ".png";
                state.images.put(file, image);
                driver.put("image_file", file);
                server.sockets().send(driver, json("Command", "driverimage", "Status", true, "Data", state.imageUrl(driver)));
                return uploaded(json("Image", state.imageUrl(driver)));
            }
            case "POST API/DriverAPI.php":
                return driverApi(driver, posted);
            case "POST v2/reservations/*/signature": {
                byte[] signature = part(body, type, "image");
                if (signature == null) {
                    return fail("No signature in the upload");
                }
                state.signatures.put(confirmation, signature);
                return uploaded(json("confirmation_number", confirmation));
            }
            case "PUT DRIVER/driverack":
                ride.put("driver_ack", DispatchState.now());
                return ok(ride);
            case "POST DRIVER/noshow":
                ride.put("status", "NoShow");
                return ok(ride);
            case "DELETE DRIVER/reservation":
                ride.put("status", "Cancelled");
                return ok(ride);
            case "POST DRIVER/bailout":
                ride.remove("driver_id");
                ride.put("status", "New");
                ride.put("driver_ack", "");
                ride.put("bailout", json("DriverID", DispatchState.driverId(driver), "Comment", in.optString("Comment"),
                        "GPS", in.optJSONObject("GPS"), "At", DispatchState.now()));
                return ok(ride);
            case "POST DRIVER/geojson": {
                JSONArray points = in.optJSONArray("GPS");
                state.routes.put(confirmation, points == null ? new JSONArray() : points);
                return ok(json("ConfirmationNumber", confirmation, "Points", state.routes.get(confirmation).length()));
            }
            case "POST DRIVER/setdestination": {
                JSONObject destination = state.stop(confirmation, plainAddress(in));
                List<JSONObject> stops = DispatchState.stops(ride);
                if (stops.size() > 1) {
                    stops.remove(stops.size() - 1);
                }
                stops.add(destination);
                DispatchState.setStops(ride, stops);
                return ok(ride);
            }
            case "POST DRIVER/stop": {
                List<JSONObject> stops = DispatchState.stops(ride);
                JSONObject stop = state.stop(confirmation, plainAddress(in.optJSONObject("Address")));
                stop.put("WaitTimeStart", in.optString("WaitTimeStart", DispatchState.now()));
                int order = Math.max(1, Math.min(stops.size(), parseInt(in.optString("StopOrder"), stops.size() - 1)));
                stops.add(order, stop);
                DispatchState.setStops(ride, stops);
                return ok(json("StopID", stop.getString("ID"), "StopOrder", order));
            }
            case "PUT DRIVER/stop": {
                JSONObject stop = DispatchState.stopById(ride, in.optString("StopID"));
                if (stop == null) {
                    return fail("Stop " + in.optString("StopID") + " not found");
                }
                if (in.has("WaitTimeEnd")) {
                    stop.put("WaitTimeEnd", in.getString("WaitTimeEnd"));
                } else if (in.has("WaitTime")) {
                    stop.put("WaitTime", in.getString("WaitTime"));
                    stop.put("WaitTimeEnd", DispatchState.now());
                } else if (in.has("WaitTimeStart")) {
                    stop.put("WaitTimeStart", in.getString("WaitTimeStart"));
                }
                return ok(stop);
            }
            case "DELETE DRIVER/stop": {
                List<JSONObject> stops = DispatchState.stops(ride);
                JSONObject stop = segments.length > 3 ? DispatchState.stopById(ride, segments[3]) : null;
                if (stop == null || stops.indexOf(stop) == 0) {
                    return fail("Stop can not be removed");
                }
                stops.remove(stop);
                DispatchState.setStops(ride, stops);
                return ok(ride);
            }
            case "GET v2/DRIVER/charges": {
                JSONObject config = driver.getJSONObject("config");
                JSONObject answer = ok(ride.getJSONArray("charges"));
                answer.put("Config", json("RequireCloseOut", config.optBoolean("RequireCloseout", true),
                        "RequireCloseoutSignature", config.optBoolean("RequireCloseoutSignature", false)));
                return answer;
            }
            case "POST DRIVER/charges":
                return closeout(driver, ride, in);
            case "GET DRIVER/pricing": {
                JSONArray invoice = new JSONArray();
                JSONArray charges = ride.getJSONArray("charges");
                for (int i = 0; i < charges.length(); i++) {
                    JSONObject charge = charges.getJSONObject(i);
                    invoice.put(json("ConfirmationNumber", confirmation,
                            "CompanyID", driver.getJSONObject("config").optString("CompanyID"),
                            "ChargeName", charge.optString("DisplayName"), "OldChargeName", charge.optString("DisplayName"),
                            "ChargeID", charge.optString("ID"), "Amount", String.format(java.util.Locale.US, "%.2f", charge.optDouble("Value", 0)),
                            "Priority", String.valueOf(i), "Currency", "USD"));
                }
                return ok(invoice);
            }
            default:
                return fail("Unknown request");
        }
    }

    /** The charges post that closes the ride: values by charge ID, the comments, then Completed. */
    private JSONObject closeout(JSONObject driver, JSONObject ride, JSONObject in) throws JSONException {
        JSONArray posted = in.optJSONArray("Charges");
        JSONArray charges = ride.getJSONArray("charges");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONObject value = posted.getJSONObject(i);
            for (int j = 0; j < charges.length(); j++) {
                if (charges.getJSONObject(j).optInt("ID") == value.optInt("ID")) {
                    charges.getJSONObject(j).put("Value", value.optDouble("Value"));
                }
            }
        }
        DispatchState.updateTotal(ride);
        ride.put("status", "Completed");
        String confirmation = ride.getString("confirmation_number");
        state.closeouts.put(confirmation, json("confirmation_number", confirmation,
                "DriverID", DispatchState.driverId(driver), "Charges", posted == null ? new JSONArray() : posted,
                "Comments", in.optString("Comments"), "total", ride.getString("total"), "At", DispatchState.now()));
        return ok(charges);
    }

    /** API/DriverAPI.php: only the card authorisation is called by the app. */
    private JSONObject driverApi(JSONObject driver, Map<String, String> posted) throws JSONException {
        if (!"authenticatejobcreditcard".equalsIgnoreCase(posted.get("Action"))) {
            return fail("Unknown action " + posted.get("Action"));
        }
        String confirmation = String.valueOf(posted.get("confirmationnumber"));
        JSONObject ride = state.rides.get(confirmation);
        if (!state.isDrivers(ride, driver)) {
            return fail("Reservation " + confirmation + " not found");
        }
        String number = String.valueOf(posted.get("cardnumber"));
        boolean approved = server.authorizeCard(ride, posted);
        state.cardAuthorizations.add(json("confirmation_number", confirmation, "name", posted.get("name"),
                "card_last4", number.length() > 4 ? number.substring(number.length() - 4) : number,
                "expdate", posted.get("expdate"), "zipcode", posted.get("zipcode"),
                "result", approved ? "APPROVED" : "DECLINED", "At", DispatchState.now()));
        return approved ? ok(json("confirmation_number", confirmation, "Authorization", "APPROVED")) : fail("DECLINED");
    }

    private void login(HttpExchange exchange, Map<String, String> form) throws IOException, JSONException {
        state.logins++;
        String user = form.get("Username");
        String password = form.get("Password");
        String loginState = form.get("state");
        if (user == null || password == null || loginState == null) {
            reply(exchange, 200, fail("Missing required input"));
            return;
        }
        String email = user.endsWith("@tango") ? user.substring(0, user.length() - "@tango".length()) : user;
        JSONObject driver = state.driverByEmail(email);
        if (driver == null || !driver.optString("password").equals(password)) {
            reply(exchange, 401, fail("Invalid email or password"));
            return;
        }
        driver.put("device_id", form.get("DeviceID"));
        String token = state.issueToken(driver);
        exchange.getResponseHeaders().set("Location",
                server.getApiUrl() + "DRIVER/authorized#access_token=" + token + "&state=" + loginState);
        reply(exchange, 302, ok(json("DriverID", DispatchState.driverId(driver))));
    }

    /** A plain address for DispatchState.stop from the app's {FormattedAddress, City, ...} body. */
    private static JSONObject plainAddress(JSONObject in) throws JSONException {
        if (in == null) {
            in = new JSONObject();
        }
        double latitude = parseDouble(in.optString("Latitude"));
        double longitude = parseDouble(in.optString("Longitude"));
        String formatted = in.optString("FormattedAddress", "");
        return json("address", formatted.isEmpty() ? String.format(java.util.Locale.US, "%.5f, %.5f", latitude, longitude) : formatted,
                "city", in.optString("City", ""), "state", in.optString("State", ""),
                "zip", in.optString("Zipcode", in.optString("Zip", "")), "country", in.optString("Country", "US"),
                "latitude", latitude, "longitude", longitude);
    }

    private static double parseDouble(String text) {
        try {
            return Double.parseDouble(text.replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static JSONObject ok(Object data) throws JSONException {
        return json("Result", json("Status", true, "Message", "OK"), "Data", data);
    }

    static JSONObject fail(String message) throws JSONException {
        return json("Result", json("Status", false, "Message", message));
    }

    /** The answer to an image or signature upload: the app looks for "StatusCode":200 in it. */
    private static JSONObject uploaded(Object data) throws JSONException {
        JSONObject answer = json("StatusCode", 200);
        answer.put("Result", json("Status", true, "Message", "OK"));
        answer.put("Data", data);
        return answer;
    }

    private static void reply(HttpExchange exchange, int code, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    /** The content of the multipart/form-data part with the given name. */
    private static byte[] part(byte[] body, String contentType, String name) {
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head > 0 && part.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = part.substring(head + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
