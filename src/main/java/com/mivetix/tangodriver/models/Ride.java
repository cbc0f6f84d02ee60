/*
 * Turns a server ride record, in either of two JSON layouts, into one object, and answers
 * questions about the ride's status and its stops. The one-argument JSON constructor reads
 * snake_case keys and the two-argument one reads PascalCase keys. Both resolve the status through
 * RideStatus, resolve payment through PaymentType where present, build Stop objects and copy
 * pickup and dropoff details from the first and last stop. The stop queries walk mStops in array
 * order, treat stop order 0 as pickup and length-1 as dropoff, and use each stop's start and end
 * wait-time flags; they need mStops to be non-null.
 */
package com.mivetix.tangodriver.models;

import com.mivetix.tangodriver.helper.Console;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the abstraction of a ride. It handles creating, retrieving information
 * of a ride. It also has an enumeration on the different types of payment type and status
 * that are available for a ride.
 */
public class Ride extends Item implements Serializable {

    /**
     * Log tag passed to Console.wtf by both JSON constructors.
     */
    private static final String TAG = "Ride";

    /**
     * These flags start false and are set only from matching driver_options entries; an option
     * absent from the JSON leaves its flag false.
     */
    private boolean mCancelJobEnabled = false;
    private boolean mNoShowEnabled = false;
    private boolean mDropJobEnabled = false;
    private boolean mDisableAddStop = false;
    private boolean mSkipDriverCharges = false;
    private boolean mMinifiedCarAssign = false;

    //fields that don't come from the server itself but persist across calls
    private boolean mStopAlertShown = false;

    /**
     * Each constant pairs a display name, which may contain spaces, with a compact ID, and
     * RideStatus.fromString matches on the ID.
     */
    public enum RideStatus{
        NEW(STATUS_NEW, ID_NEW),
        CAR_ASSIGN(STATUS_CAR_ASSIGN, ID_CAR_ASSIGN),
        EN_ROUTE(STATUS_EN_ROUTE, ID_EN_ROUTE),
        ON_LOCATION(STATUS_ON_LOCATION, ID_ON_LOCATION),
        MADE_PICKUP(STATUS_MADE_PICKUP, ID_MADE_PICKUP),
        DROPPED_OFF(STATUS_DROPPED_OFF, ID_DROPPED_OFF),
        CANCELLED(STATUS_CANCELLED, ID_CANCELLED),
        COMPLETED(STATUS_COMPLETED, ID_COMPLETED),
        NO_SHOW(STATUS_NO_SHOW, ID_NO_SHOW),
        CLOSED(STATUS_CLOSED, ID_CLOSED),
        UNKNOWN(STATUS_UNKNOWN, ID_UNKNOWN),
        LATE_CANCEL(STATUS_LATE_CANCEL, ID_LATE_CANCEL);

        private String mStatusName;
        private String mID;

        RideStatus(String statusName, String id)
        {
            this.mStatusName = statusName;
            this.mID = id;
        }

        /**
         * Special-cases the display name "Car Assign", then returns the first constant whose ID
         * equals the input exactly, case-sensitive. For example, "CarAssign" and "Car Assign" both
         * give CAR_ASSIGN, "MadePickup" gives MADE_PICKUP, and "Made Pickup" gives null. Null
         * input or no match returns null, and the constructors then fall back.
         */
        private static RideStatus fromString(String id)
        {

            if (id != null)
            {
                if (id.equals(STATUS_CAR_ASSIGN))
                    return CAR_ASSIGN;
                for (RideStatus status : RideStatus.values())
                {
                    if (id.equals(status.mID))
                        return status;
                }
            }
            return null;
        }

        public String getStatusName() {
            return mStatusName;
        }
        /**
         * CAR_ASSIGN reports its display name "Car Assign" rather than "CarAssign"; every other
         * constant reports its ID. RideStatus.fromString accepts both forms, so the round trip
         * still lands on CAR_ASSIGN.
         */
        public String getStatusID(){ return (this == CAR_ASSIGN ? STATUS_CAR_ASSIGN : mID);}


    }

    public enum PaymentType{
        INVOICE(INVOICE_NAME, INVOICE_ID),
        CREDIT_CARD(CREDIT_CARD_NAME, CREDIT_CARD_ID),
        CASH(CASH_NAME, CASH_ID);

        private String mName;
        private int mID;

        PaymentType(String name, int paymentID)
        {
            this.mName = name;
            this.mID = paymentID;
        }

        /**
         * Parses the string as an int once per constant and compares it with the numeric ID, so
         * "2" gives CREDIT_CARD, "4" gives null and null gives null. A non-numeric or empty string
         * makes Integer.parseInt throw NumberFormatException to the caller.
         */
        public static PaymentType fromID(String id)
        {
            if(id != null) {
                for(PaymentType type : PaymentType.values()) {
                    if(Integer.parseInt(id) == type.mID) {
                        return type;
                    }
                }
            }
            return null;
        }
        /**
         * Exact, case-sensitive name match, so "Cash" gives CASH and "cash" gives null.
         */
        public static PaymentType fromName(String name)
        {
            if(name != null) {
                for(PaymentType type : PaymentType.values()) {
                    if(name.equals(type.mName)) {
                        return type;
                    }
                }
            }
            return null;
        }
        public String getName()
        {
            return mName;
        }
        public int getID()
        {
            return mID;
        }
    }

    /**
     * Filled only by Ride's constructors, which write the private fields directly. A field stays
     * null when its key is missing, JSON null or empty.
     */
    public static class AirportModel implements Serializable {

        private String mAirline;
        private String mFlightNumber;
        private String mTerminal;
        private Date mFlightTime;

        public AirportModel() {
        }

        public Date getFlightTime() {
            return mFlightTime;
        }

        /**
         * Needs a parsed flight time; when mFlightTime is null the call throws
         * NullPointerException.
         */
        public String getFlightTimeString() {
            return  mFlightTime.toString();
        }

        public String getAirline() {
            return mAirline;
        }

        public String getFlightNumber() {
            return mFlightNumber;
        }

        public String getTerminal() {
            return mTerminal;
        }

        @Override
        public String toString() {
            return "AirportModel{" +
                    "mFlightTime=" + mFlightTime +
                    ", mAirline='" + mAirline + '\'' +
                    ", mFlightNumber='" + mFlightNumber + '\'' +
                    ", mTerminal='" + mTerminal + '\'' +
                    '}';
        }
    }

    // Ride strings
    private static final String STATUS_NEW = "New";
    /**
     * Display names, used by RideStatus.getStatusName and, for CAR_ASSIGN, by
     * RideStatus.getStatusID.
     */
    private static final String STATUS_CAR_ASSIGN = "Car Assign";
    private static final String STATUS_EN_ROUTE = "En Route";
    private static final String STATUS_ON_LOCATION = "On Location";
    private static final String STATUS_MADE_PICKUP = "Made Pickup";
    private static final String STATUS_DROPPED_OFF = "Dropped Off";
    private static final String STATUS_CANCELLED = "Cancelled";
    private static final String STATUS_COMPLETED = "Completed";
    private static final String STATUS_NO_SHOW = "No Show";
    private static final String STATUS_CLOSED = "Closed";
    private static final String STATUS_UNKNOWN = "Unknown";
    private static final String STATUS_LATE_CANCEL = "Late Cancel";

    /**
     * IDs compared by RideStatus.fromString; several are the same as their display names, such as
     * "New" and "Closed".
     */
    private static final String ID_NEW = "New";
    private static final String ID_CAR_ASSIGN = "CarAssign";
    private static final String ID_EN_ROUTE = "EnRoute";
    private static final String ID_ON_LOCATION = "OnLocation";
    private static final String ID_MADE_PICKUP = "MadePickup";
    private static final String ID_DROPPED_OFF = "DroppedOff";
    private static final String ID_CANCELLED = "Cancelled";
    private static final String ID_COMPLETED = "Completed";
    private static final String ID_NO_SHOW = "NoShow";
    private static final String ID_CLOSED = "Closed";
    private static final String ID_UNKNOWN = "Unknown";
    private static final String ID_LATE_CANCEL = "LateCancel";

    // Payment strings
    private static final String INVOICE_NAME = "Invoice";
    private static final String CREDIT_CARD_NAME = "CreditCard";
    private static final String CASH_NAME = "Cash";

    /**
     * Compared with the integer parsed from paymenttype_id in PaymentType.fromID.
     */
    private static final int INVOICE_ID = 1;
    private static final int CREDIT_CARD_ID = 2;
    private static final int CASH_ID = 3;



    /**
     * Read from driver_ack in the snake_case layout and from DriverAck in the PascalCase layout.
     */
    private String mDriverAck;

    public String getmDriverAck() {
        return mDriverAck;
    }

    public void setmDriverAck(String mDriverAck) {
        this.mDriverAck = mDriverAck;
    }

    public boolean getmCancelJobEnabled() {
        return mCancelJobEnabled;
    }

    public void setmCancelJobEnabled(boolean mCancelJobEnabled) {
        this.mCancelJobEnabled = mCancelJobEnabled;
    }

    public boolean ismMinifiedCarAssign() {
        return mMinifiedCarAssign;
    }

    public void setmMinifiedCarAssign(boolean mMinifiedCarAssign) {
        this.mMinifiedCarAssign = mMinifiedCarAssign;
    }

    public boolean ismDisableAddStop() {
        return mDisableAddStop;
    }

    public void setmDisableAddStop(boolean mDisableAddStop) {
        this.mDisableAddStop = mDisableAddStop;
    }

    public boolean ismSkipDriverCharges() {
        return mSkipDriverCharges;
    }

    public void setmSkipDriverCharges(boolean mSkipDriverCharges) {
        this.mSkipDriverCharges = mSkipDriverCharges;
    }

    public boolean ismNoShowEnabled() {
        return mNoShowEnabled;
    }

    public void setmNoShowEnabled(boolean mNoShowEnabled) {
        this.mNoShowEnabled = mNoShowEnabled;
    }

    public boolean ismDropJobEnabled() {
        return mDropJobEnabled;
    }

    public void setmDropJobEnabled(boolean mDropJobEnabled) {
        this.mDropJobEnabled = mDropJobEnabled;
    }

    public void setmDropAddress(String mDropAddress) {
        this.mDropAddress = mDropAddress;
    }

    private String mAffiliateConfirmationNumber;

    // Stop data structures
    private Stop[] mStops;
    /**
     * Returns the array field itself, so changes made through it show up in every stop query.
     */
    public Stop[] getmStops() {
        return mStops;
    }

    public void setmStops(Stop[] mStops) {
        this.mStops = mStops;
    }

    public boolean ismStopAlertShown() {
        return mStopAlertShown;
    }

    public void setmStopAlertShown(boolean mStopAlertShown) {
        this.mStopAlertShown = mStopAlertShown;
    }

    /**
     * The pickup fields come from stops[0] and the drop fields from the last stop, when there is
     * more than one; coordinates are kept as Double.toString text.
     */
    private String mPickupAddress;
    private String mPickupLatitude;
    private String mPickupLongitude;
    /**
     * mPickupTime is parsed with "yyyy-MM-dd HH:mm:ss" in the default time zone, and
     * mRawPickupTime keeps the unparsed text.
     */
    private Date mPickupTime;
    private String mRawPickupTime;
    private String mPickupZone;
    private String mDropAddress;
    private String mDropOffLatitude;
    private String mDropOffLongitude;
    private String mDropOffZone;
    private PaymentType mPaymentType;
    private String mConfirmationNumber;
    private String mAccountID;
    private String mAccountName;
    private String mConfirmationNumberToShow;
    private String mPrice;
    private String mPassengers;
    private String mPackages;
    /**
     * Reads 0 when ccid is absent, because optInt defaults to 0.
     */
    private int mCreditCardID;
    private AirportModel mAirlineModel;
    private RideStatus mStatus;
    private String mFirstName;
    private String mLastName;
    private String mComments;
    private boolean mMeetGreet;

    /**
     * This constructor should not be used; it always throws
     * @param confirmationNumber The confirmation code of a specific ride
     */
    public Ride(String confirmationNumber) {
        // Throws unconditionally, so no Ride can be built from a confirmation number alone.
        throw new RuntimeException("DEVELOPMENT_MODE == false");
    }
    private String mCustomerPhone;

    /**
     * Builds a ride from a JSON body that uses snake_case keys
     * @param json The JSON body that contains the data from the ride
     */
    public Ride(JSONObject json) {
        Console.wtf(TAG, "ride 2 " + json.toString());
        // Reads the confirmation number in its own try, so it is still set if an earlier step in
        // the main block, such as parsing paymenttype_id, throws.
        try {
            mConfirmationNumber = json.getString("confirmation_number");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A single try covers the rest: the first missing required key or bad value stops parsing
        // there, prints the trace, and leaves every later field at its default (null, false or 0).
        // The object is still constructed.
        try {
            mPaymentType = PaymentType.fromID(json.getString("paymenttype_id"));
            mConfirmationNumber = json.getString("confirmation_number");
            mAffiliateConfirmationNumber = json.getString("affiliate_number");
            mConfirmationNumberToShow = json.optString("confirmation_to_show");
            mAccountID = json.getString("account_id");
            // account_name is optional; any failure to read it stores an empty string.
            try {
                mAccountName = json.getString("account_name");
            } catch (Exception e) {
                mAccountName = "";
            }

            // Status is resolved in steps. RideStatus.fromString on the trimmed value comes first,
            // then RideStatus.valueOf on the constant name, then UNKNOWN. For example, "EnRoute"
            // gives EN_ROUTE, "MADE_PICKUP" misses RideStatus.fromString and matches valueOf, and
            // "Pending" ends as UNKNOWN.
            mStatus = RideStatus.fromString(json.getString("status").trim());
            if (mStatus == null) {
                try {
                    setStatus(RideStatus.valueOf(json.getString("status").trim().replace("\\W", "")));
                } catch (Exception e) {
                    mStatus = RideStatus.UNKNOWN;
                }
            }
            // Runs after the fallback, so "Reserved", in any letter case, overrides UNKNOWN with
            // CAR_ASSIGN. The comparison uses the untrimmed value.
            if ((json.getString("status")).equalsIgnoreCase("Reserved"))
                setStatus(RideStatus.CAR_ASSIGN);
            // A new formatter is made here; a ParseException from a malformed pickup_time goes to
            // the outer catch.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mPickupTime = sdf.parse(json.getString("pickup_time"));
            mRawPickupTime = json.getString("pickup_time");
            mPrice = json.getString("total");
            mPassengers = json.getString("passengers");
            // packages defaults to "0" when absent, while comment below is required and throws if
            // missing.
            mPackages = json.optString("packages", "0");
            mDriverAck = json.optString("driver_ack");
            if(mDriverAck == null){
                mDriverAck = json.optString("DriverAck", "");
            }
            mComments = json.getString("comment");
            mCreditCardID = json.optInt("ccid");
            mMeetGreet = json.optBoolean("MeetGreet", false);

            // Driver options
            mCancelJobEnabled = false;
            // Clears these three flags before the options loop, so only entries in this payload
            // can turn them on.
            mDropJobEnabled = false;
            mNoShowEnabled = false;

            // Each entry is expected as {"CI": name, "Properties": {"Boolean": value}}. Each entry
            // has its own try, so a malformed entry is skipped without stopping the others. An
            // unrecognised CI is ignored, and when a CI repeats, the last entry wins.
            JSONArray driverOptions = json.getJSONArray("driver_options");
            Console.wtf(TAG, "driver_options: " + driverOptions.toString());
            for (int i = 0, size = driverOptions.length(); i < size; i++) {
                try {
                    JSONObject optionObject = driverOptions.getJSONObject(i);
                    String ci = optionObject.getString("CI");
                    boolean isOn = optionObject.getJSONObject("Properties").optBoolean("Boolean", false);
                    if (ci.matches("AllowDriverCancel")) {
                        mCancelJobEnabled = isOn;
                    } else if (ci.matches("AllowNoShow")) {
                        mNoShowEnabled = isOn;
                    } else if (ci.matches("AllowBailOut")) {
                        mDropJobEnabled = isOn;
                    } else if (ci.matches("DisableAddStop")) {
                        mDisableAddStop = isOn;
                    } else if (ci.matches("SkipDriverCharges")) {
                        mSkipDriverCharges = isOn;
                    } else if (ci.matches("MinifiedCarAssign")) {
                        mMinifiedCarAssign = isOn;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // stops is required; each element is parsed with the one-argument Stop constructor.
            JSONArray stopsArray = json.getJSONArray("stops");
            JSONObject[] stopObjects = new JSONObject[stopsArray.length()];
            Stop stops[] = new Stop[stopsArray.length()];


            for (int i = 0; i < stopsArray.length(); i++) {
                stopObjects[i] = stopsArray.getJSONObject(i);
                stops[i] = new Stop(stopObjects[i]);
            }

            mStops = stops;


            // Needs at least one stop: with an empty array this index throws, the outer catch ends
            // parsing, and mStops is left as the empty array.
            if (stops[0] != null) {
                mPickupAddress = stops[0].getmAddress();
                mPickupLatitude = Double.toString(stops[0].getmLatitude());
                mPickupLongitude = Double.toString(stops[0].getmLongitude());
                mPickupZone = stops[0].getmZone();
            }
            // Drop fields are set only when there are at least two stops; with a single stop they
            // stay null while the pickup fields are filled.
            if (stops[stops.length - 1] != null && stops.length > 1) {
                mDropAddress = stops[stops.length - 1].getmAddress();
                mDropOffLatitude = Double.toString(stops[stops.length - 1].getmLatitude());
                mDropOffLongitude = Double.toString(stops[stops.length - 1].getmLongitude());
                mDropOffZone = stops[stops.length - 1].getmZone();
            }


            //airline information
            JSONObject airportObject = json.optJSONObject("airline");
            if (airportObject != null) {
                AirportModel airline = new AirportModel();
                if (!airportObject.isNull("airline")) {
                    airline.mAirline = airportObject.getString("airline");
                    if (!airportObject.isNull("flightTime")) {
                        String flightTime = airportObject.getString("flightTime");
                        // Empty strings are skipped, leaving the matching model field null rather
                        // than "".
                        if (flightTime.length() > 0) {
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            airline.mFlightTime = sdf2.parse(flightTime);
                        }
                    }

                    if (!airportObject.isNull("flightNumber")) {
                        String flightNumber = airportObject.getString("flightNumber");
                        if (flightNumber.length() > 0) {
                            airline.mFlightNumber = flightNumber;
                        }
                    }

                    if (!airportObject.isNull("terminal")) {
                        String terminal = airportObject.getString("terminal");
                        if (terminal.length() > 0) {
                            airline.mTerminal = terminal;
                        }
                    }

                    mAirlineModel = airline;
                }
            }

            //firstName, lastName, and phone
            JSONObject customerObject = json.optJSONObject("customer");
            if (customerObject != null) {
                mFirstName = customerObject.getString("firstName");
                mLastName = customerObject.getString("lastName");
            }
            // Phone priority: pickup_telephone unless it is missing or JSON null, then
            // customer.phone, then the placeholder "000-000-0000" when there is no customer
            // object.
            if (!json.isNull("pickup_telephone")) {
                mCustomerPhone = json.getString("pickup_telephone");
            } else {
                if (customerObject != null) {
                    mCustomerPhone = customerObject.getString("phone");
                } else {
                    mCustomerPhone = "000-000-0000";
                }
            }
        } catch (Exception e) {
            // Only prints the trace; fields assigned before the failure keep their values.
            e.printStackTrace();
        }

    }

    /**
     * Builds a ride from a JSON body that uses PascalCase keys
     * @param json The JSON body that contains the data from the ride
     * @param isProductionMode Only selects this overload; the value is not used
     */
    public Ride(JSONObject json, boolean isProductionMode) {
        // Follows the same steps as the snake_case constructor, with different keys. Price comes
        // from the Pricing object, comments from Passenger.comments.Comment, stops from StopsArray
        // through the two-argument Stop constructor, and airport data from AirportInformation.
        // Only JSONException and ParseException are caught here.
        Console.wtf(TAG, "ride 1 " + json.toString());
        try {
            mConfirmationNumber = json.getString("ConfirmationNumber");
            mAccountID = json.getString("AccountID");
            try {
                mAccountName = json.getString("AccountName");
            } catch (Exception e) {
                mAccountName = "";
            }
            // Optional in this layout, defaulting to an empty string, unlike the snake_case
            // layout, which requires affiliate_number.
            mAffiliateConfirmationNumber = json.optString("AffiliateConfirmationNumber", "");
            mConfirmationNumberToShow = json.optString("confirmation_to_show");
            mStatus = RideStatus.fromString(json.getString("Status").trim());
            if (mStatus == null) {
                try {
                    setStatus(RideStatus.valueOf(json.getString("Status").trim().replace("\\W", "")));
                } catch (Exception e) {
                    mStatus = RideStatus.UNKNOWN;
                }
            }
            if ((json.getString("Status")).equalsIgnoreCase("Reserved"))
                setStatus(RideStatus.CAR_ASSIGN);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            mPickupTime = sdf.parse(json.getString("PickupTime"));
            mRawPickupTime = json.getString("PickupTime");
            // The Pricing object is required; a missing Total yields an empty string.
            JSONObject pricingObject = json.getJSONObject("Pricing");
            mPrice = pricingObject.optString("Total");
            mPassengers = json.optString("Passengers");
            mPackages = json.optString("Packages", "0");
            mDriverAck = json.optString("DriverAck");
            if(mDriverAck == null){
                mDriverAck = json.optString("driver_ack", "");
            }
            // Passenger and its nested comments object are both required; a missing Comment gives
            // an empty string.
            JSONObject passengerObject = json.getJSONObject("Passenger");
            JSONObject commentObject = passengerObject.getJSONObject("comments");
            mComments = commentObject.optString("Comment", "");
            mCreditCardID = json.optInt("ccid");
            mMeetGreet = json.optBoolean("MeetGreet", false);

            // Driver options
            mCancelJobEnabled = false;
            mDropJobEnabled = false;
            mNoShowEnabled = false;

            // Same entry shape and last-wins rule as the snake_case constructor; the bail-out
            // option is matched as "AllowBailout" here.
            JSONArray driverOptions = json.getJSONArray("driver_options");
            for (int i = 0, size = driverOptions.length(); i < size; i++) {
                try {
                    JSONObject optionObject = driverOptions.getJSONObject(i);
                    String ci = optionObject.getString("CI");
                    boolean isOn = optionObject.getJSONObject("Properties").optBoolean("Boolean", false);
                    if (ci.matches("AllowDriverCancel")) {
                        mCancelJobEnabled = isOn;
                    } else if (ci.matches("AllowNoShow")) {
                        mNoShowEnabled = isOn;
                    } else if (ci.matches("AllowBailout")) {
                        mDropJobEnabled = isOn;
                    } else if (ci.matches("DisableAddStop")) {
                        mDisableAddStop = isOn;
                    } else if (ci.matches("SkipDriverCharges")) {
                        mSkipDriverCharges = isOn;
                    } else if (ci.matches("MinifiedCarAssign")) {
                        mMinifiedCarAssign = isOn;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            JSONArray stopsArray = json.getJSONArray("StopsArray");
            JSONObject[] stopObjects = new JSONObject[stopsArray.length()];
            Stop stops[] = new Stop[stopsArray.length()];


            for (int i = 0; i < stopsArray.length(); i++) {
                stopObjects[i] = stopsArray.getJSONObject(i);
                stops[i] = new Stop(stopObjects[i], true);
            }

            mStops = stops;


            // Needs at least one stop; an empty StopsArray makes this index throw, and neither
            // catch clause handles that.
            if (stops[0] != null) {
                mPickupAddress = stops[0].getmAddress();
                mPickupLatitude = Double.toString(stops[0].getmLatitude());
                mPickupLongitude = Double.toString(stops[0].getmLongitude());
                mPickupZone = stops[0].getmZone();
            }
            if (stops[stops.length - 1] != null && stops.length > 1) {
                mDropAddress = stops[stops.length - 1].getmAddress();
                mDropOffLatitude = Double.toString(stops[stops.length - 1].getmLatitude());
                mDropOffLongitude = Double.toString(stops[stops.length - 1].getmLongitude());
                mDropOffZone = stops[stops.length - 1].getmZone();
            }


            //airline information
            JSONObject airportObject = json.optJSONObject("AirportInformation");
            if (airportObject != null) {
                AirportModel airline = new AirportModel();
                if (!airportObject.isNull("Airline")) {
                    airline.mAirline = airportObject.optString("Airline");
                    if (!airportObject.isNull("FlightTime")) {
                        String flightTime = airportObject.optString("FlightTime");
                        if (flightTime.length() > 0) {
                            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            airline.mFlightTime = sdf2.parse(flightTime);
                        }
                    }

                    if (!airportObject.isNull("FlightNumber")) {
                        String flightNumber = airportObject.optString("FlightNumber");
                        if (flightNumber.length() > 0) {
                            airline.mFlightNumber = flightNumber;
                        }
                    }

                    if (!airportObject.isNull("Terminal")) {
                        String terminal = airportObject.optString("Terminal");
                        if (terminal.length() > 0) {
                            airline.mTerminal = terminal;
                        }
                    }

                    mAirlineModel = airline;
                }
            }

            // Reads the same Passenger object as passengerObject; the names use optString, so
            // missing names become empty strings.
            JSONObject customerObject = json.optJSONObject("Passenger");
            if (customerObject != null) {
                mFirstName = customerObject.optString("firstName");
                mLastName = customerObject.optString("lastName");
            }
            if (!json.isNull("PickupTelephone")) {
                mCustomerPhone = json.getString("PickupTelephone");
            } else {
                if (customerObject != null) {
                    mCustomerPhone = customerObject.getString("phone");
                } else {
                    mCustomerPhone = "000-000-0000";
                }
            }

            // A second pass covers a phone that is present but empty. For example, PickupTelephone
            // "" passes the null check and stores "", so this retries Passenger.phone, or auth_tel
            // when there is no customer object.
            if (mCustomerPhone == null || mCustomerPhone.length() < 1) {
                if (customerObject != null) {
                    mCustomerPhone = customerObject.getString("phone");
                } else {
                    mCustomerPhone = json.optString("auth_tel");
                }

            }
        } catch (JSONException e) {
            // Trace only; fields set before the failure are kept.
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first stop, in array order, that is not the pickup (order 0) and has not started
     * waiting, or null when all have started. For example, with orders 0, 1 and 2 where stop 1 has
     * started, the result is stop 2.
     */
    public Stop getNextStop(){
        Stop stopInQuestion = null;

        for(Stop stop: getmStops()){
            if(stop.getmStopOrder() != 0) // Should be true for all but pickup
            {
                if(!stop.hasStartWaitTime())
                {
                    stopInQuestion = stop;
                    break;
                }
            }
        }

        return stopInQuestion;
    }

    /**
     * Unlike Ride.getNextStop, this includes the pickup and tests the end wait time, so a stop
     * that has started but not finished is still current.
     */
    public Stop getCurrentStop() {
        Stop stopInQuestion = null;

        for(Stop stop: getmStops()){
                if(!stop.hasEndWaitTime())
                {
                    stopInQuestion = stop;
                    break;
                }
        }

        return stopInQuestion;
    }

    /**
     * Figures out the first actual stop that is NOT the pickup or the dropoff
     * @return the first cancelable stop
     */
    public Stop getFirstCancelableStop() {
        // Excludes order 0 and order length-1 and tests the end wait time, so a stop already in
        // progress can be returned. For example, with orders 0 to 3, where stop 1 has ended and
        // stop 2 has started but not ended, the result is stop 2.
        Stop stopInQuestion = null;


        for(Stop stop: getmStops()){
            if(stop.getmStopOrder() != 0 && stop.getmStopOrder() != (getmStops().length - 1)) // Should not be true for pickup or last stop (dropoff)
            {
                if(!stop.hasEndWaitTime())
                {
                    stopInQuestion = stop;
                    break;
                }
            }
        }
        return stopInQuestion;
    }

    /**
     * Simply figures out first cancelable stop's stop order (SO, not visible stop number)
     * @return order
     */
    public int getFirstCancelableStopOrder()
    {
        // -1 means there is no intermediate stop left without an end wait time.
        int stopOrder = -1;

        for(Stop stop : getmStops())
        {
            if(stop.getmStopOrder() != 0 && stop.getmStopOrder() != (getmStops().length - 1)) // Should not be true for pickup or last stop (dropoff)
                if(!stop.hasEndWaitTime())
                {
                    stopOrder = stop.getmStopOrder();
                    break;
                }
        }

        return stopOrder;
    }

    /**
     * This is the opposite of isNextStopReallyDropoff
     * @return if the next stop is reall pickup
     */
    public boolean isNextStopReallyPickup(){
        // getNextStop skips the pickup, so the pickup is next while it has no start wait time.
        return (!getPickupStop().hasStartWaitTime());
    }

    /**
     * True when the ride has a single stop, the next stop is the last one, or there is no next stop
     * @return if the next stop really is dropoff
     */
    public boolean isNextStopReallyDropoff(){
        // Defaults to true. A single stop short-circuits before Ride.getNextStop is called. When
        // there is no next stop, the NullPointerException from calling a method on null is caught
        // and true is kept. For example, with three stops, a next stop of order 2 gives true and
        // one of order 1 gives false.
        boolean isRealDropoff = true;


        try {
            isRealDropoff = (getmStops().length == 1 || (getNextStop().getmStopOrder()
                    == (getmStops().length - 1)));
        }catch(NullPointerException nullPointerException){
            //DOESN'T HAVE A NEXT STOP
        }

        return isRealDropoff;
    }

    /**
     * Looks only at intermediate stops, skipping the pickup and the dropoff; it does not stop at
     * the first match, but the result is the same.
     */
    public boolean isStopInProgress() {
        boolean hasStarted = false;
        for(Stop stop: getmStops()){
            if(stop.getmStopOrder() == 0)
                continue;
            if(stop.getmStopOrder() == (getmStops().length - 1))
                continue;
            // Should not be true for pickup or last stop (dropoff)
            // If it has a start wait time but no endwait time
                if(stop.hasStartWaitTime() && !stop.hasEndWaitTime())
                {
                    hasStarted = true;
                }
            }
        return hasStarted;
    }

    /**
     * Unlike Ride.isStopInProgress, this includes the dropoff. So with three stops and the dropoff
     * started but not ended, this returns the dropoff while Ride.isStopInProgress returns false.
     */
    public Stop getStopInProgress() {
        Stop inProgress = null;

        for(Stop stop: getmStops()){
            if(stop.getmStopOrder() == 0)
                continue;
            // Should not be true for pickup
            // If it has a start wait time but no endwait time
            if(stop.hasStartWaitTime() && !stop.hasEndWaitTime())
            {
                inProgress = stop;
                break;
            }
        }
        return inProgress;
    }

    /**
     *
     * @return The first upcoming stop for the ride
     */
    public Stop getFirstUpcomingStop(){
        // Like Ride.getNextStop, but it also excludes the dropoff, so it returns null once only
        // the dropoff is unstarted.
        Stop upcomingStop = null;

        for(Stop stop : getmStops()){
            if(stop.getmStopOrder() != 0 && stop.getmStopOrder() != (getmStops().length - 1)) // Should not be true for pickup or last stop (dropoff)
            {
                if(!stop.hasStartWaitTime())
                {
                    upcomingStop = stop;
                    break;
                }
            }
        }

        return upcomingStop;
    }

    /**
     * Uses the end wait time, unlike Ride.getNextStop, so a stop that has started but not ended is
     * still counted. It returns that stop's order, or -1.
     */
    public int getNextStopNumber(){
        int nextStopNumber = -1;
        for(Stop stop: getmStops()){
            if(!stop.hasEndWaitTime())
            {
                if(stop.getmStopOrder() == 0)
                    continue;
                nextStopNumber = stop.getmStopOrder();
                break;
            }
        }
        return nextStopNumber;
    }

    /**
     * Indexes by array position, not by stop order. A null stop array is caught and gives null,
     * while an out-of-range index throws ArrayIndexOutOfBoundsException to the caller.
     */
    public Stop getStop(int stopNumber){
        Stop stop = null;
        try{
            stop = getmStops()[stopNumber];
        }catch(NullPointerException nullPointerException){
            //DOESN'T HAVE STOPS
        }
        return stop;
    }

    /**
     * Always false.
     */
    public boolean shouldShowTBD() {
        return false;
    }

    /**
     * NEW, UNKNOWN and a null status all give false; every other constant gives true.
     */
    public boolean isKnownStatus() {
        return (getStatus() == RideStatus.CAR_ASSIGN ||
                getStatus() == RideStatus.EN_ROUTE ||
                getStatus() == RideStatus.MADE_PICKUP ||
                getStatus() == RideStatus.LATE_CANCEL ||
                getStatus() == RideStatus.ON_LOCATION ||
                getStatus() == RideStatus.DROPPED_OFF ||
                getStatus() == RideStatus.CANCELLED ||
                getStatus() == RideStatus.COMPLETED ||
                getStatus() == RideStatus.CLOSED ||
                getStatus() == RideStatus.NO_SHOW);
    }

    /**
     * Needs a non-empty stop array; with one stop, this and Ride.getDropOffStop return the same
     * stop.
     */
    public Stop getPickupStop() {
        return getmStops()[0];
    }

    public Stop getDropOffStop() {
        return getmStops()[getmStops().length - 1];
    }


    public String getAccountID() {
        return mAccountID;
    }

    public String getPickupLatitude() {
        return mPickupLatitude;
    }

    public String getPickupLongitude() {
        return mPickupLongitude;
    }

    public String getDropOffLatitude() {
        return mDropOffLatitude;
    }

    public String getDropOffLongitude() {
        return mDropOffLongitude;
    }

    public PaymentType getPaymentType() {
        return mPaymentType;
    }

    public String getConfirmationNumber() {
        return mConfirmationNumber;
    }

    public String getAffiliateConfirmationNumber() {
        return mAffiliateConfirmationNumber;
    }

    public String getPickupAddress() {
        return mPickupAddress;
    }

    public String getDropOffAddress() {
        return mDropAddress;
    }

    public Date getPickupTime() {
        return mPickupTime;
    }

    public String getmRawPickupTime() {
        return mRawPickupTime;
    }

    public String getPhoneNumber() {
        return mCustomerPhone;
    }


    public AirportModel getAirlineModel() {
        return mAirlineModel;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getPassengers() {
        return mPassengers;
    }

    public String getPackages() {
        return mPackages;
    }

    public RideStatus getStatus() {
        return mStatus;
    }

    public void setStatus(RideStatus status) {
        mStatus = status;
    }

    public String getmAccountName() {
        return mAccountName;
    }

    /**
     * Falls back to the confirmation number only when the field is null, meaning it was never
     * assigned or was set to null.
     */
    public String getmConfirmationNumberToShow() {
        return mConfirmationNumberToShow != null ? mConfirmationNumberToShow : getConfirmationNumber();
    }

    public void setmConfirmationNumberToShow(String mConfirmationNumberToShow) {
        this.mConfirmationNumberToShow = mConfirmationNumberToShow;
    }

    @Override
    public String toString() {
        // Reads mStops.length, so it throws NullPointerException when parsing stopped before the
        // stop array was assigned.
        return "Ride{" +
                "mConfirmationNumber='" + mConfirmationNumber + '\'' +
                ", mStopsNum=" + mStops.length + '\'' +
                ", mPickupTime=" + mPickupTime +
                ", isInProgress=" + isInProgress() +
                '}';
    }


    @Override
    public boolean isSectionItem() {
        return false;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getComments() {
        return mComments;
    }

    public String getPickupZone() {
        return mPickupZone;
    }

    public String getDropOffZone() {
        return mDropOffZone;
    }

    public int getCreditCardID() {
        return mCreditCardID;
    }

    /**
     * Throws NullPointerException when the status is null, which happens when parsing stopped
     * before the status was read.
     */
    public String getStatusName() {
        return mStatus.getStatusName();
    }


    public boolean isAStopFeasable() {
        return (mStatus == RideStatus.MADE_PICKUP);
    }

    /**
     * Counts CAR_ASSIGN as in progress, while Ride.isActive does not.
     */
    public boolean isInProgress() {
        return (mStatus == RideStatus.CAR_ASSIGN || mStatus == RideStatus.EN_ROUTE ||
                mStatus == RideStatus.ON_LOCATION || mStatus == RideStatus.MADE_PICKUP);

    }

    public boolean isActive() {
        return (mStatus == RideStatus.EN_ROUTE || mStatus == RideStatus.ON_LOCATION ||
                mStatus == RideStatus.MADE_PICKUP);
    }

    public boolean canCancelStop() {
        return mStatus == RideStatus.MADE_PICKUP;
    }

    /**
     * UNKNOWN counts as cancelled, so any status string that cannot be resolved, such as
     * "Pending", reads as cancelled.
     */
    public boolean isCancelled() {
        return (mStatus == RideStatus.CANCELLED || mStatus == RideStatus.UNKNOWN || mStatus == RideStatus.NO_SHOW ||
                mStatus == RideStatus.LATE_CANCEL);
    }

    public boolean ismMeetGreet() {
        return mMeetGreet;
    }
}
