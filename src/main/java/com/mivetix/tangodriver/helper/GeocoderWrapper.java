/*
 * Resolves coordinates or place names to Android Address lists. It first tries the platform
 * Geocoder on a background thread and falls back to an HTTP request to a web geocoding service
 * when the Geocoder is absent or throws. Each public entry point wraps its query in a
 * RequestFactory that knows both paths, and processSearchRequest picks the path and returns a
 * RequestAction the caller can poll or interrupt. On the web path, query parameters go through
 * HttpClientProvider, and GeocoderResponseHandler parses the JSON reply on another thread into
 * Address objects. Results reach the GeocoderCallback through UIThreadProvider as onReceive for a
 * non-empty list, onNotFound, or onFailed.
 */
package com.mivetix.tangodriver.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.loopj.android.http.RequestParams;
import com.mivetix.tangodriver.services.http.HttpClientProvider;
import com.mivetix.tangodriver.services.http.HttpRequestContainer;
import com.mivetix.tangodriver.services.http.InternalJsonResponseHandler;
import com.mivetix.tangodriver.services.http.RequestAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocoderWrapper {

    private static final String TAG = "Geocoder Wrapper";

    private static final boolean FILTERING_ADDRESSES = false;

    // Request state marking a finished or interrupted geocoder request
    private static final int STATE_FINISHED = 1;

    /**
     * Created lazily on the first call and then shared by every later request; it is built from
     * the context passed on that first call.
     */
    private static Geocoder mGeocoder;

    @SuppressLint("NewApi")
    private static Geocoder getGeocoder(Context context) {
        // Stays null when the platform reports no Geocoder backend, which sends
        // processSearchRequest straight to the web service.
        if (Geocoder.isPresent() && GeocoderWrapper.mGeocoder == null) {
            GeocoderWrapper.mGeocoder = new Geocoder(context);
        }

        return GeocoderWrapper.mGeocoder;
    }

    /**
     * Without a Geocoder, the web request starts at once and its action is returned directly.
     * Otherwise an outer action delegates to mCurrentAction, which at first is a local action
     * whose background thread queries the Geocoder. If that query throws, the posted handler swaps
     * mCurrentAction for the web-service action, so later interruptRequest and isRequestFinished
     * calls reach the web request.
     */
    private static RequestAction processSearchRequest(
            final Context context,
            final RequestFactory factory,
            final GeocoderCallback callback) {

        Console.wtf(TAG, "processSearchRequest 49");


        final Geocoder geocoder = GeocoderWrapper.getGeocoder(context);

        return geocoder != null
                ? new RequestAction() {

                    private RequestAction mCurrentAction = new RequestAction() {

                        // Starts at 0, meaning pending. It becomes STATE_FINISHED either through
                        // interruptRequest or through whichever posted handler runs first, and
                        // both handlers check it, so after an interrupt neither the callback nor
                        // the fallback runs.
                        private int mRequestState;

                        {
                            // The instance initializer launches the lookup as soon as the inner
                            // action is constructed, so the query is already running while
                            // processSearchRequest is still building its return value.
                            new Thread() {

                                @Override
                                public void run() {
                                    try {
                                        // Runs the blocking Geocoder call on the new thread; the
                                        // outcome is handed back through
                                        // UIThreadProvider.postAction, and the state check and
                                        // callback run inside that posted action.
                                        final List<Address> addresses = factory.fromGeocoder(geocoder);

                                        UIThreadProvider.postAction(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (STATE_FINISHED != mRequestState) {
                                                    mRequestState = STATE_FINISHED;

                                                    // A null or empty list from the Geocoder is reported
                                                    // as onNotFound, not as a failure.
                                                    if (addresses != null && !addresses.isEmpty()) {
                                                        callback.onReceive(addresses);
                                                    }else{
                                                        callback.onNotFound();
                                                    };
                                                }
                                            }
                                        });
                                    }catch(Exception exception){
                                        UIThreadProvider.postAction(new Runnable() {

                                            @Override
                                            public void run() {
                                                if (STATE_FINISHED != mRequestState) {
                                                    mRequestState = STATE_FINISHED;

                                                    // Any exception from the Geocoder query triggers the
                                                    // web fallback rather than onFailed. The new action
                                                    // replaces mCurrentAction, so the outer action
                                                    // follows it from then on.
                                                    mCurrentAction = factory.fromWebService(callback);
                                                }
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }

                        @Override
                        public void interruptRequest() {
                            this.mRequestState = STATE_FINISHED;
                        }

                        @Override
                        public boolean isRequestFinished() {
                            return STATE_FINISHED == this.mRequestState;
                        }
                    };

                    @Override
                    public void interruptRequest() {
                        this.mCurrentAction.interruptRequest();
                    }

                    @Override
                    public boolean isRequestFinished() {
                        return this.mCurrentAction.isRequestFinished();
                    }
                }
                : factory.fromWebService(callback);
    }

    /**
     * Reverse geocoding. The factory calls getFromLocation on the Geocoder path and the private
     * coordinate overload on the web path, which checks ranges before sending.
     */
    public static RequestAction fromLocation(
            Context context,
            final double latitude,
            final double longitude,
            final int limit,
            final GeocoderCallback callback) {

        return GeocoderWrapper.processSearchRequest(
                context,
                new RequestFactory() {

                    @Override
                    public List<Address> fromGeocoder(Geocoder geocoder) throws Exception {
                        Console.wtf("GeocoderWrapper", "fromGeocoder ");
                        return geocoder.getFromLocation(latitude, longitude, limit);
                    }

                    @Override
                    public RequestAction fromWebService(GeocoderCallback callback) {
                        Console.wtf("GeocoderWrapper", "fromWebService ");
                        return GeocoderWrapper.fromLocation(latitude, longitude, limit, callback);
                    }
                },
                callback);
    }

    /**
     * Forward geocoding by name. The same name and limit feed either getFromLocationName or the
     * private three-argument name overload.
     */
    public static RequestAction fromLocationName(
            Context context,
            final String locationName,
            final int limit,
            final GeocoderCallback callback) {

        return GeocoderWrapper.processSearchRequest(
                context,
                new RequestFactory() {

                    @Override
                    public List<Address> fromGeocoder(Geocoder geocoder) throws Exception {
                        return geocoder.getFromLocationName(locationName, limit);
                    }

                    @Override
                    public RequestAction fromWebService(GeocoderCallback callback) {
                        return GeocoderWrapper.fromLocationName(locationName, limit, callback);
                    }
                },
                callback);
    }

    /**
     * Forward geocoding restricted to a box given by its lower-left and upper-right corners. Both
     * paths pass their results through filteringAddresses. The web path does this by wrapping the
     * caller's callback, so onReceive gets the filtered list while onNotFound and onFailed pass
     * straight through.
     */
    public static RequestAction fromLocationName(
            Context context,
            final String locationName,
            final int limit,
            final double lowerLeftLatitude,
            final double lowerLeftLongitude,
            final double upperRightLatitude,
            final double upperRightLongitude,
            final GeocoderCallback callback) {

        return GeocoderWrapper.processSearchRequest(
                context,
                new RequestFactory() {

                    @Override
                    public List<Address> fromGeocoder(Geocoder geocoder) throws Exception {
                        List<Address> addresses = geocoder.getFromLocationName(locationName, limit, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);

                        return GeocoderWrapper.filteringAddresses(addresses, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);
                    }

                    @Override
                    public RequestAction fromWebService(final GeocoderCallback callback) {
                        return GeocoderWrapper.fromLocationName(
                                locationName,
                                limit,
                                lowerLeftLatitude,
                                lowerLeftLongitude,
                                upperRightLatitude,
                                upperRightLongitude,
                                new GeocoderCallback() {

                                    @Override
                                    public void onReceive(List<Address> addresses) {
                                        List<Address> filteredAddresses = GeocoderWrapper.filteringAddresses(addresses, lowerLeftLatitude, lowerLeftLongitude, upperRightLatitude, upperRightLongitude);

                                        callback.onReceive(filteredAddresses);
                                    }

                                    @Override
                                    public void onNotFound() {
                                        callback.onNotFound();
                                    }

                                    @Override
                                    public void onFailed(String message) {
                                        callback.onFailed(message);
                                    }
                                });
                    }
                },
                callback);
    }

    /**
     * Joins the pair with a comma using Java's double formatting; for example, 40.5 and -73.25
     * give 40.5,-73.25.
     */
    private static String formatPoint(double latitude, double longitude) {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(latitude);
        stringBuilder.append(',');
        stringBuilder.append(longitude);

        return stringBuilder.toString();
    }

    /**
     * Encodes the box as lowerLeft|upperRight; for example, corners (1,2) and (3,4) give
     * 1.0,2.0|3.0,4.0.
     */
    private static String formatBounds(
            double lowerLeftLatitude,
            double lowerLeftLongitude,
            double upperRightLatitude,
            double upperRightLongitude) {

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(lowerLeftLatitude);
        stringBuilder.append(',');
        stringBuilder.append(lowerLeftLongitude);

        stringBuilder.append('|');

        stringBuilder.append(upperRightLatitude);
        stringBuilder.append(',');
        stringBuilder.append(upperRightLongitude);

        return stringBuilder.toString();
    }

    /**
     * Shared web step for all three query kinds. The handler receives the limit and callback, and
     * the returned action is whatever the client's get call returns for this request.
     */
    private static RequestAction sendSearchRequest(
            final RequestParams params,
            final int limit,
            final GeocoderCallback callback) {

        Console.wtf(TAG, " from location 249");
        
        return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {

            @Override
            public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper client) {
                GeocoderResponseHandler responseHandler = new GeocoderResponseHandler(limit, callback);
                // Logs the request URL followed by the string form of the parameters.
                Console.d(TAG, GeocoderWrapper.REQUEST_URL+"?"+params);
                Console.wtf(TAG, " from location 249");

                return client.get(GeocoderWrapper.REQUEST_URL, params, responseHandler.toAsyncHandler());
            }
        });
    }

    /**
     * Throws IllegalArgumentException, before anything is sent, for latitudes outside -90..90,
     * longitudes outside -180..180, or a null callback. When this is reached through the Geocoder
     * fallback, the exception is thrown inside the posted action, not to the original caller.
     */
    private static RequestAction fromLocation(
            double latitude,
            double longitude,
            int limit,
            GeocoderCallback callback) {

        if (latitude < -90.0 || 90.0 < latitude) {
            throw new IllegalArgumentException("latitude == " + latitude);
        }

        if (longitude < -180.0 || 180.0 < longitude) {
            throw new IllegalArgumentException("longitude == " + longitude);
        }

        if (null == callback) {
            throw new IllegalArgumentException("callback == null");
        }

        RequestParams params = new RequestParams();

        params.put(GeocoderWrapper.LAT_LNG, GeocoderWrapper.formatPoint(latitude, longitude));

        // Each web query sends sensor=true, and language=en asks for English names.
        params.put(GeocoderWrapper.SENSOR, String.valueOf(true));
        params.put("language", "en");
        params.put("key", "YOUR_API_KEY");

        Console.wtf(TAG, " from location 249");

        return GeocoderWrapper.sendSearchRequest(params, limit, callback);
    }

    /**
     * Only a null name is rejected up front. Any exception while building or sending is rethrown
     * as a RuntimeException carrying FailureHandler's message, so callers see only the text, not
     * the original type.
     */
    private static RequestAction fromLocationName(
            String locationName,
            int limit,
            GeocoderCallback callback) {

        if (null == locationName) {
            throw new IllegalArgumentException("locationName == null");
        }

        RequestParams params = new RequestParams();

        try {
            params.put(GeocoderWrapper.ADDRESS, locationName);
            params.put(GeocoderWrapper.SENSOR, String.valueOf(true));
            params.put("language", "en");

            return GeocoderWrapper.sendSearchRequest(params, limit, callback);
        }catch(Exception exception){
            String message = FailureHandler.getMessage(exception);

            throw new RuntimeException(message);
        }
    }

    /**
     * Checks the name, all four corner values against the same ranges as fromLocation, and the
     * callback before building parameters. The box is sent as the bounds parameter built by
     * formatBounds, and failures are rewrapped as in the three-argument overload.
     */
    private static RequestAction fromLocationName(
            String locationName,
            int limit,
            double lowerLeftLatitude,
            double lowerLeftLongitude,
            double upperRightLatitude,
            double upperRightLongitude,
            GeocoderCallback callback) {

        if (null == locationName) {
            throw new IllegalArgumentException("locationName == null");
        }

        if (lowerLeftLatitude < -90.0 || 90.0 < lowerLeftLatitude) {
            throw new IllegalArgumentException("lowerLeftLatitude == " + lowerLeftLatitude);
        }

        if (lowerLeftLongitude < -180.0 || 180.0 < lowerLeftLongitude) {
            throw new IllegalArgumentException("lowerLeftLongitude == " + lowerLeftLongitude);
        }

        if (upperRightLatitude < -90.0 || 90.0 < upperRightLatitude) {
            throw new IllegalArgumentException("upperRightLatitude == " + upperRightLatitude);
        }

        if (upperRightLongitude < -180.0 || 180.0 < upperRightLongitude) {
            throw new IllegalArgumentException("upperRightLongitude == " + upperRightLongitude);
        }

        if (null == callback) {
            throw new IllegalArgumentException("callback == null");
        }

        RequestParams params = new RequestParams();
        
        try {
            params.put(GeocoderWrapper.ADDRESS, locationName);
            params.put(GeocoderWrapper.BOUNDS, GeocoderWrapper.formatBounds(
                    lowerLeftLatitude,
                    lowerLeftLongitude,
                    upperRightLatitude,
                    upperRightLongitude));

            params.put(GeocoderWrapper.SENSOR, String.valueOf(true));
            params.put("language", "en");

            return GeocoderWrapper.sendSearchRequest(params, limit, callback);
        }catch(Exception exception){
            String message = FailureHandler.getMessage(exception);

            throw new RuntimeException(message);
        }
    }

    private static List<Address> filteringAddresses(
            List<Address> addresses,
            double lowerLeftLatitude,
            double lowerLeftLongitude,
            double upperRightLatitude,
            double upperRightLongitude) {

        return addresses;

    }


    /**
     * Query parameter names for the web geocoding request.
     */
    private static final String BOUNDS = "bounds";

    private static final String ADDRESS = "address";

    private static final String LAT_LNG = "latlng";

    private static final String SENSOR = "sensor";

    /**
     * Endpoint that sendSearchRequest queries with GET; GeocoderResponseHandler parses its JSON
     * reply.
     */
    private static final String REQUEST_URL = "https://maps.google.com/maps/api/geocode/json";

    /**
     * Pairs the two ways of running one query, so processSearchRequest can try the Geocoder and
     * fall back to the web without knowing what kind of query it is.
     */
    private interface RequestFactory {
        List<Address> fromGeocoder(Geocoder geocoder) throws Exception;
        RequestAction fromWebService(GeocoderCallback callback);
    }

    /**
     * A concrete class with no-op methods, so callers override only the outcomes they need.
     */
    public static class GeocoderCallback {

        public void onReceive(List<Address> addresses) {
            //empty realisation
        }

        public void onFailed(String message) {
            //empty realisation
        }

        public void onNotFound() {
            //empty realisation
        }
    }

    /**
     * Parses the web service's JSON reply into Address objects, caps the list at mLimit, and maps
     * the reply's status to the three callback outcomes.
     */
    private static class GeocoderResponseHandler extends InternalJsonResponseHandler {

        /**
         * Index of the single address line, which is filled from formatted_address.
         */
        private static final int ADDRESS_LINE_INDEX = 0;

        private static final String TYPES = "types";

        private static final String LONG_NAME = "long_name";

        private static final String ADDRESS_COMPONENTS = "address_components";

        private static final String FORMATTED_ADDRESS = "formatted_address";

        private static final String GEOMETRY = "geometry";

        private static final String LOCATION = "location";

        private static final String LOCALITY = "locality";

        private static final String LAT = "lat";

        private static final String LNG = "lng";

        private static final String SHORT_NAME = "short_name";

        private static final String POSTAL_CODE = "postal_code";

        /**
         * Only OK yields addresses and ZERO_RESULTS yields none; any other status becomes a
         * failure.
         */
        private static final String STATUS = "status";

        private static final String STATUS_OK = "OK";

        private static final String STATUS_ZERO_RESULTS = "ZERO_RESULTS";

        private static final String STREET_NUMBER = "street_number";

        private static final String ADMINISTRATIVE_AREA_LEVEL_1 = "administrative_area_level_1";

        private static final String ADMINISTRATIVE_AREA_LEVEL_2 = "administrative_area_level_2";

        private static final String COUNTRY = "country";

        private static final String ERROR_MESSAGE = "error_message";

        private static final String RESULTS = "results";

        private static final String ROUTE = "route";

        private int mLimit;

        private GeocoderCallback mCallback;

        public GeocoderResponseHandler(int limit, GeocoderCallback callback) {
            this.mLimit = limit;
            this.mCallback = callback;
        }

        /**
         * Scans the components in order and returns the first one whose types array contains
         * typeToFind. It returns short_name or long_name according to the flag, or null when
         * nothing matches. A component missing types or the chosen name makes getJSONArray or
         * getString throw.
         */
        private static String findComponent(JSONArray components, String typeToFind, boolean shortName) throws Exception {
            for (int i = 0; i < components.length(); ++i) {
                JSONObject currentComponent = components.getJSONObject(i);
                JSONArray types = currentComponent.getJSONArray(GeocoderResponseHandler.TYPES);

                for (int j = 0; j < types.length(); ++j) {
                    String type = types.getString(j);

                    if (type.equals(typeToFind)) {
                        return shortName
                                ? currentComponent.getString(GeocoderResponseHandler.SHORT_NAME)
                                : currentComponent.getString(GeocoderResponseHandler.LONG_NAME);
                    }
                }
            }

            return null;
        }

        /**
         * Every lookup in addressFromJson goes through this overload, so only long names are used.
         */
        private static String findComponent(JSONArray components, String typeToFind) throws Exception {
            return GeocoderResponseHandler.findComponent(components, typeToFind, false);
        }

        /**
         * geometry.location with lat and lng, and the address_components array, are required and
         * throw when absent. formatted_address is optional, because optString returns an empty
         * string instead of throwing.
         */
        private static Address addressFromJson(JSONObject jsonObject) throws Exception {
            // Tagged with the device's default locale, not with the English language requested
            // from the service.
            Address address = new Address(Locale.getDefault());

            JSONObject geometry = jsonObject.getJSONObject(GeocoderResponseHandler.GEOMETRY);
            JSONObject location = geometry.getJSONObject(GeocoderResponseHandler.LOCATION);

            address.setLatitude(location.getDouble(GeocoderResponseHandler.LAT));
            address.setLongitude(location.getDouble(GeocoderResponseHandler.LNG));

            String formattedAddress = jsonObject.optString(GeocoderResponseHandler.FORMATTED_ADDRESS);

            if (0 == formattedAddress.length()) { }

            formattedAddress = formattedAddress.trim();

            address.setAddressLine(GeocoderResponseHandler.ADDRESS_LINE_INDEX, formattedAddress);

            JSONArray components = jsonObject.getJSONArray(GeocoderResponseHandler.ADDRESS_COMPONENTS);

            // Each field takes the long name of the first component with that type, or null when
            // the reply lacks it; for example, street_number fills the sub-thoroughfare.
            address.setSubThoroughfare(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.STREET_NUMBER));
            address.setThoroughfare(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.ROUTE));
            address.setLocality(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.LOCALITY));
            address.setSubAdminArea(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.ADMINISTRATIVE_AREA_LEVEL_2));
            address.setAdminArea(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.ADMINISTRATIVE_AREA_LEVEL_1));
            address.setPostalCode(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.POSTAL_CODE));
            address.setCountryName(GeocoderResponseHandler.findComponent(components, GeocoderResponseHandler.COUNTRY));

            return address;
        }

        /**
         * Returns a list only for OK, returns null for ZERO_RESULTS, and throws for anything else.
         * A limit of -1 means no cap: with 5 results, limit 2 keeps the first 2, limit -1 keeps
         * all 5, and limit 0 gives an empty list that onSuccess reports as not found.
         */
        private static List<Address> getAddresses(JSONObject response, int limit) throws Exception {
            List<Address> addresses = null;

            String status = response.getString(GeocoderResponseHandler.STATUS);

            if (GeocoderResponseHandler.STATUS_OK.equals(status)) {
                addresses = new ArrayList<Address>();

                JSONArray array = response.getJSONArray(GeocoderResponseHandler.RESULTS);

                int length = array.length();

                limit = -1 != limit ? limit : length;

                if (0 != length) {
                    for (int i = 0; i < length && i < limit; ++i) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        Address address = GeocoderResponseHandler.addressFromJson(jsonObject);

                        addresses.add(address);
                    }
                }
            }else if (GeocoderResponseHandler.STATUS_ZERO_RESULTS.equals(status)) {
                // Nothing to do...
            }else{
                String message;

                // Prefers the service's error_message text; without it, a status X gives Status
                // code: X. onSuccess catches the exception, and FailureHandler's non-IO branch
                // returns this text unchanged to onFailed.
                if (null != response.opt(GeocoderResponseHandler.ERROR_MESSAGE)) {
                    message = response.getString(GeocoderResponseHandler.ERROR_MESSAGE);

                    throw new RuntimeException(message);
                }else{
                    throw new RuntimeException("Status code: " + status);
                }
            }

            return addresses;
        }

        @Override
        public void onSuccess(final JSONObject response) {
            // Parsing runs on a new thread, and every outcome, including JSON errors, is posted
            // through UIThreadProvider. A caught exception goes through FailureHandler, which
            // returns its message, or Unhandled exception when the message is empty.
            new Thread() {

                @Override
                public void run() {
                    try {
                        final List<Address> addresses = GeocoderResponseHandler.getAddresses(
                                response,
                                GeocoderResponseHandler.this.mLimit);

                        UIThreadProvider.postAction(new Runnable() {

                            @Override
                            public void run() {
                                if (null != addresses && !addresses.isEmpty()) {
                                    GeocoderResponseHandler.this.mCallback.onReceive(addresses);
                                }else{
                                    GeocoderResponseHandler.this.mCallback.onNotFound();
                                }
                            }
                        });
                    }catch(final Exception exception){
                        UIThreadProvider.postAction(new Runnable() {

                            @Override
                            public void run() {
                                String message = FailureHandler.getMessage(exception);

                                GeocoderResponseHandler.this.mCallback.onFailed(message);
                            }
                        });
                    }
                }
            }.start();
        }

        /**
         * Transport failures arrive already as text and go to onFailed directly, with no extra
         * thread and no UIThreadProvider post.
         */
        @Override
        public void onFailure(String message) {
            this.mCallback.onFailed(message);
        }
    }
}
