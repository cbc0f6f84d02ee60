/*
 * Keeps the driver's session data in one private SharedPreferences file, reading each value with a
 * fixed default when it is absent. Every setter writes through a single editor made in the
 * constructor and commits at once, so a value is on disk when the setter returns.
 * createLoginSession sets the login flag that isLoggedIn reads, stores the password through
 * EncryptionHelper.encode, and getPassword reverses it with decode. logoutUser wipes the whole
 * file and then writes the email back. The off-accounts and off-customers values are stored as
 * comma-separated strings and split into lists on read.
 */
package com.mivetix.tangodriver.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.services.login.AuthorizeModel;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class to manage user sessions
 */
public class SessionManager
{
    /**
     * Public, so callers can read the preference file directly without going through the getters.
     */
    public SharedPreferences mSharedPreferences;
    /**
     * One editor is shared by every setter, so any puts left uncommitted are carried into the next
     * commit; logoutUser's clear() also goes through it and wipes every key in the file.
     */
    private SharedPreferences.Editor mEditor;

    private static final String PREFERENCES_NAME = "transit_driver_preferences";

    private static final String KEY_ACCOUNT_ID = "account_id";
    private static final String KEY_LAST_LOCATION_LAT = "last_location_lat";
    private static final String KEY_LAST_LOCATION_LON = "last_location_lon";
    private static final String KEY_SIGNATURE         = "signature";
    private static final String KEY_DISABLE_LOGOUT    = "DisableLogout";
    private static final String KEY_PROFILE_EXTRA_CAR_MODEL = "Model";
    private static final String KEY_PROFILE_EXTRA_CAR_MAKE = "Make";
    private static final String KEY_PROFILE_EXTRA_CAR_COLOR = "Color";
    private static final String KEY_PROFILE_EXTRA_CAR_VEHICLE_TYPE = "VehicleType";
    private static final String KEY_PROFILE_EXTRA_CAR_YEAR = "Year";
    private static final String KEY_PROFILE_EXTRA_CAR_PLATE = "PlateNumber";
    private static final String KEY_PROFILE_EXTRA_EMAIL = "Email";
    private static final String KEY_ENROUTE_THRESHOLD = "EnRouteThreshold";

    /**
     * The context only locates the preference file; because the name and MODE_PRIVATE are fixed,
     * every instance opens the same file whatever context is passed.
     */
    public SessionManager(Context context)
    {
        if(context == null) context = Global.appContext;
        if(context == null) context = Global.homeContext;
        if(context == null) context = Global.visibleContext;
        if(context == null) context = Global.lastChanceContext;
        if(context == null) context = TransitDriverApplication.getContext();
        mSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }

    public String getAccountID()
    {
        // Returns "00000" rather than null when no account ID has been stored, including after
        // logoutUser.
        return mSharedPreferences.getString(KEY_ACCOUNT_ID, "00000");
    }

    public void setAccountID(String accountID)
    {
        mEditor.putString(KEY_ACCOUNT_ID, accountID);
        mEditor.commit();
    }

    public LatLng getLastLocation()
    {
        // The coordinates are stored as float, which keeps about seven significant digits, so a
        // latitude such as 37.4219983 can come back off in the sixth decimal. Nothing stored gives
        // (0, 0).
        return new LatLng(mSharedPreferences.getFloat(KEY_LAST_LOCATION_LAT, 0f), mSharedPreferences.getFloat(KEY_LAST_LOCATION_LON, 0f));
    }

    public void setLastLocation(Location location)
    {
        // The double-to-float cast is where the precision loss described in getLastLocation
        // happens.
        mEditor.putFloat(KEY_LAST_LOCATION_LAT, (float)location.getLatitude());
        mEditor.putFloat(KEY_LAST_LOCATION_LON, (float)location.getLongitude());
        mEditor.commit();
    }

    private static final String KEY_IS_LOGIN = "is_logged_in";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_STATE = "state";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_DRIVER_ID = "driver_id";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PASS = "password";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_CAR_NUMBER = "car_number";
    private static final String KEY_CAR_ID = "car_id";
    private static final String KEY_OFF_ACCOUNTS = "off_accounts";
    private static final String KEY_CLOSEOUT = "closeout";
    private static final String KEY_ON_DUTY = "duty";
    private static final String KEY_OFF_CUSTOMERS = "off_customers";
    private static final String KEY_IMAGE = "image";

    /**
     * Create login session
     * */
    public void createLoginSession(String email, String pass, String sessionId, String driverId)
    {
        // Tags crash reports with this email before the session values are written.
        Crashlytics.setUserEmail(email);
        // Storing login value as TRUE
        mEditor.putBoolean(KEY_IS_LOGIN, true);

        // The login flag, session ID, email, encoded password and driver ID are committed together
        // in one commit at the end.
        mEditor.putString(KEY_SESSION_ID, sessionId);

        // Storing email in pref
        mEditor.putString(KEY_EMAIL, email);

        //encode password
        mEditor.putString(KEY_PASS, EncryptionHelper.encode(pass));

        mEditor.putString(KEY_DRIVER_ID, driverId);

        // commit changes
        mEditor.commit();
    }

    public void setDriverId(String driverId)
    {
        // Also sets the crash-report user identifier, unlike the driver ID written by
        // createLoginSession.
        Crashlytics.setUserIdentifier(driverId);

        mEditor.putString(KEY_DRIVER_ID, driverId);
        mEditor.commit();
    }

    public void setProfileInfo(String firstName, String lastName, String carNumber)
    {
        mEditor.putString(KEY_FIRST_NAME, firstName);
        mEditor.putString(KEY_LAST_NAME, lastName);
        mEditor.putString(KEY_CAR_NUMBER, carNumber);
        mEditor.commit();
    }

    public void setAuthorizationModel(AuthorizeModel model)
    {
        // Only the access token and state are kept from the model; getKeyAccessToken and
        // getKeyState return null until this has run.
        mEditor.putString(KEY_ACCESS_TOKEN, model.getAccessToken());
        mEditor.putString(KEY_STATE, model.getState());
        mEditor.commit();
    }

    /**
     * Get stored session data
     * */
    public String getKeyAccessToken()
    {
        return mSharedPreferences.getString(KEY_ACCESS_TOKEN, null);
    }

    public String getKeyState()
    {
        return mSharedPreferences.getString(KEY_STATE, null);
    }

    public String getFirstName()
    {
        return mSharedPreferences.getString(KEY_FIRST_NAME, null);
    }

    public String getLastName()
    {
        return mSharedPreferences.getString(KEY_LAST_NAME, null);
    }

    public String getSessionID()
    {
        return mSharedPreferences.getString(KEY_SESSION_ID, null);
    }

    public String getDriverID()
    {
        return mSharedPreferences.getString(KEY_DRIVER_ID, null);
    }

    public String getEmail()
    {
        return mSharedPreferences.getString(KEY_EMAIL, null);
    }

    /**
     * Stores the email of the user.
     */
    public void setEmail(String email)
    {
        mEditor.putString(KEY_EMAIL, email);
        mEditor.commit();
    }
    /**
     * Returns 0 when no threshold has been stored.
     */
    public int getEnRouteThreshold()
    {
        return mSharedPreferences.getInt(KEY_ENROUTE_THRESHOLD, 0);
    }
    public void setEnRouteThreshold(int threshold)
    {
        mEditor.putInt(KEY_ENROUTE_THRESHOLD, threshold);
        // Logs the new value before committing it.
        Console.d("SessionManager", "setting en route threshold to " + threshold);
        mEditor.commit();
    }

    public String getCompany()
    {
        return mSharedPreferences.getString(KEY_COMPANY, null);
    }
    public void setCompany(String company)
    {
        mEditor.putString(KEY_COMPANY, company);
        mEditor.commit();
    }
    public boolean getLogoutDisabled()
    {
        return mSharedPreferences.getBoolean(KEY_DISABLE_LOGOUT, false);
    }
    /**
     * logoutDisabled must not be null, because putBoolean takes a primitive and unboxing null
     * throws NullPointerException.
     */
    public void setLogoutDisabled(Boolean logoutDisabled)
    {
        mEditor.putBoolean(KEY_DISABLE_LOGOUT, logoutDisabled);
        mEditor.commit();
    }

    public String getCarNumber()
    {
        return mSharedPreferences.getString(KEY_CAR_NUMBER, null);
    }

    public String getCarId()
    {
        return mSharedPreferences.getString(KEY_CAR_ID, null);
    }
    public void setCarId(String carId)
    {
        mEditor.putString(KEY_CAR_ID, carId);
        mEditor.commit();
    }

    public String getDriverImage()
    {
        return mSharedPreferences.getString(KEY_IMAGE, null);
    }

    public void setDriverImage(String image)
    {
        mEditor.putString(KEY_IMAGE, image);
        mEditor.commit();
    }

    /**
     * Returns null, not an empty list, when the value is missing or empty; otherwise the list from
     * Arrays.asList is fixed-size. For example "a,b," gives [a, b], because split drops trailing
     * empty strings, while ",a" gives ["", a].
     */
    public List<String> getOffAccounts()
    {
        String offAccounts = mSharedPreferences.getString(KEY_OFF_ACCOUNTS, null);
        if(offAccounts != null && offAccounts.length() > 0) 
        {
            return Arrays.asList(offAccounts.split(","));  
        } else {
            return null;
        }
    }

    public void setOffAccounts(String offAccounts)
    {
        mEditor.putString(KEY_OFF_ACCOUNTS, offAccounts);
        mEditor.commit();
    }

    /**
     * Same splitting and null rules as getOffAccounts.
     */
    public List<String> getOffCustomers()
    {
        String offCustomers = mSharedPreferences.getString(KEY_OFF_CUSTOMERS, null);
        if(offCustomers != null && offCustomers.length() > 0)
            return Arrays.asList(offCustomers.split(","));
        else
            return null;
    }

    public void setOffCustomers(String offCustomers)
    {
        mEditor.putString(KEY_OFF_CUSTOMERS, offCustomers);
        mEditor.commit();
    }

    public String getPassword()
    {
        // If no password has been stored, null is passed to decode.
        String encodedPassword = mSharedPreferences.getString(KEY_PASS, null);

        return EncryptionHelper.decode(encodedPassword);
    }

    /**
     * The closeout, on-duty and signature flags all read false until set, and read false again
     * after logoutUser.
     */
    public boolean getCloseout()
    {
        return mSharedPreferences.getBoolean(KEY_CLOSEOUT, false);
    }
    public void setCloseout(boolean closeout)
    {
        mEditor.putBoolean(KEY_CLOSEOUT, closeout);
        mEditor.commit();
    }
    
    public boolean getOnDuty()
    {
        return mSharedPreferences.getBoolean(KEY_ON_DUTY, false);
    }
    public void setOnDuty(boolean onDuty)
    {
        mEditor.putBoolean(KEY_ON_DUTY, onDuty);
        mEditor.commit();
    }

    public boolean getSignature()
    {
        return mSharedPreferences.getBoolean(KEY_SIGNATURE, false);
    }
    public void setSignature(boolean signature)
    {
        mEditor.putBoolean(KEY_SIGNATURE, signature);
        mEditor.commit();
    }


    /**
     * Clear session details
     * */
    public void logoutUser()
    {
        // Read before the clear, because the clear removes it.
        String email = getEmail();  // save here, then add back right away when cleared

        // Clearing all data from Shared Preferences
        mEditor.clear();
        // After this commit every key is gone, so isLoggedIn reads false, getAccountID reads
        // "00000" and the other getters read their defaults.
        mEditor.commit();

        // Restores only the email, which is the one value that survives logout.
        setEmail(email);

        // Resets the connectivity dialog state as part of logging out.
        ConnectivityChecker.setDialogCase(ConnectivityChecker.DialogCase.ONLY_OPENED);
    }

    /**
     * Quick check for login
     * **/
    public boolean isLoggedIn()
    {
        // True only after createLoginSession and until logoutUser clears the file.
        return mSharedPreferences.getBoolean(KEY_IS_LOGIN, false);
    }
}
