/*
 * Builds the driver app's requests to the dispatch backend and hands each one to
 * TransportationJSONClient. Each method returns the RequestAction from that call, or the int for
 * image uploads, and the response reaches the caller's TransportationCallback. Two styles coexist:
 * form-encoded RequestParams posted to one script page, where an Action field picks the operation,
 * and JSON bodies sent with GET, POST, PUT or DELETE to resource paths under DRIVER/ or v2/. Most
 * methods read the driver ID and session ID from a new SessionManager on each call, so nothing is
 * cached in this class. Methods ending in OAuth append the access_token and state query from
 * getOAuthURLEnd, which reads or fills the shared Global.authorizeModel.
 */
package com.mivetix.tangodriver.services;

import android.content.Context;
import android.location.Address;
import android.location.Location;

import com.loopj.android.http.RequestParams;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.DeviceInfo;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.ProgressService;
import com.mivetix.tangodriver.helper.SessionManager;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.models.Ride;
import com.mivetix.tangodriver.models.Stop;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler.TransportationCallbackWrapper;
import com.mivetix.tangodriver.services.events.GlobalEventBus;
import com.mivetix.tangodriver.services.events.MainThreadEventBus;
import com.mivetix.tangodriver.services.events.ottoevents.TriggerJobListRefreshEvent;
import com.mivetix.tangodriver.services.http.RequestAction;
import com.mivetix.tangodriver.services.login.AuthorizeModel;
import com.mivetix.tangodriver.services.login.LoginException;
import com.mivetix.tangodriver.services.login.LoginProvider;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportationJSONClientUsage
{
	/**
	 * Form field whose value names the server operation on the shared script page, for example
	 * currentjobs, getbookinorder or setdestination.
	 */
	private static final String ACTION = "Action";

	private static final String USER_NAME = "Username";
	private static final String PASSWORD = "Password";
	private static final String STATE = "state";
	private static final String DEVICE_ID = "deviceid";
	/**
	 * Log tag used with Console by the methods here; addStopStartOAuth also logs once under a
	 * literal class-name tag instead.
	 */
	private static final String TAG = "TransitDriver API";


	/**
	 * Fixed identifiers sent as form fields: CompanyID and RateBookID by getBookInZones, and
	 * AccountID by getAllChargesDriver and getJobCreditCard.
	 */
	private static final String CompanyID = "184";
	private static final String RateBookID = "184";
	private static final String AccountID = "1923";


//Driver Static Fields
	private static final String DRIVER_LOGIN = "driverlogin";
	/**
	 * Form key for the stored driver ID in the form-encoded calls; the JSON bodies spell the same
	 * key inline as a literal.
	 */
	private static final String DRIVER_ID = "DriverID";
	private static final String META = "Meta";
	private static final String SOURCE_ID = "SourceID";

	/**
	 * Action value that bookInZone sends to select the book-in operation.
	 */
	private static final String BOOK_IN_ZONE = "bookinzone";
	/**
	 * Script page used only by createReservation; every other form-encoded call goes to API_PAGE.
	 */
	private static final String CMA_API_PAGE = "API/getPriceAPISubmit.php";

	/**
	 * Single form-encoded endpoint; the operation it runs is chosen by the ACTION field of each
	 * request, not by the path.
	 */
	private static final String API_PAGE = "API/DriverAPI.php";
	private static final String ACCESS_TOKEN = "access_token";


	/**
	 * Sends the login form with the username, password and device ID taken from the arguments
	 * rather than from SessionManager, plus device metadata and the app version code.
	 */
	public static RequestAction driverLogin(Context context, String userName, String password,
			String deviceID, TransportationCallback callback )
    {

      	 // DeviceInfo is initialised with this context before getMeta is read into the request.
      	 DeviceInfo.init(context);
         	
         final RequestParams request = new RequestParams();

         request.put(ACTION, DRIVER_LOGIN);
         request.put(USER_NAME, userName);
         request.put(PASSWORD, password);
         request.put(DEVICE_ID, deviceID);
         request.put(SOURCE_ID,"4"); 
         request.put(META, DeviceInfo.getMeta());
         request.put("VersionID", Global.versionCode);
         
         
         // Posted form-encoded to the shared script page; the caller learns the outcome only
         // through callback.
         return TransportationJSONClient.post(context, API_PAGE, request, callback);
        
         
    }

	//POST
	public static RequestAction getDriverConfig(Context context,  TransportationCallback callback) {
         DeviceInfo.init(context);

        RequestParams request = new RequestParams();

		// The plain config call posts stored session credentials in the request body. The OAuth
		// variant sends only the token query.
		SessionManager session = new SessionManager(context);
		request.put("Username",session.getEmail());
		request.put("Password", session.getPassword());
		request.put("DeviceID", session.getSessionID());
		request.put("DriverID", session.getDriverID());
        String url="DRIVER/config";
 	    return TransportationJSONClient.post(context, url, request, callback);
    }
	
	//GET
	public static RequestAction getDriverConfigOAuth(Context context,  TransportationCallback callback) {

     DeviceInfo.init(context);
     // getOAuthURLEnd returns text starting with '?', so it attaches directly to the path, giving
     // DRIVER/config?access_token=...&state=....
     String url="DRIVER/config"+getOAuthURLEnd(context);
	     
	    return TransportationJSONClient.get(context, url, callback);
    }
	
	//PUT
	//params: Confirmation Number
	public static  RequestAction sendResAckOAuth(Context context,  String confirmationNumber, TransportationCallback callback){
		
		 DeviceInfo.init(context);
		 
	     // The path is DRIVER/driverack/<confirmation> followed by the token query; the log line
	     // below prints the path without that query.
	     String url="DRIVER/driverack/"+confirmationNumber+getOAuthURLEnd(context);
         Console.w(TAG, "Sending driver ack to "+"DRIVER/driverack/"+confirmationNumber);
         
 	    // PUT with no body; the confirmation number in the path is the only reservation data sent.
 	    return TransportationJSONClient.put(context, url, callback);
	} 
	
	//GET
	public static  RequestAction getVersionConfig(Context context, TransportationCallback callback){
		
		 DeviceInfo.init(context);
	     // This GET gets no token query; only the config and ack calls above append one.
	     String url="DRIVER/version";
		 return TransportationJSONClient.get(context, url, callback);
	} 

	
	//POST
	//Params: 
		/***DriverID, 
		DeviceID, 
		ConfirmationNumber**/
		public static RequestAction sendDriverWay(Context context, 
				String confirmationNumber,
				JSONArray points,
				TransportationCallback callback) {
			// The driver and session IDs come from the stored session, not from the arguments.
			SessionManager session = new SessionManager(context);
	        String driverID = session.getDriverID();
	        String deviceID = session.getSessionID();
			
			JSONObject requestJSON = new JSONObject();
	        
	        try{
	        	// String.valueOf turns a null session value into the text "null", so the key is
	        	// always present in the body.
	        	requestJSON.put("DriverID",String.valueOf(driverID));
	        	requestJSON.put("DeviceID",String.valueOf(deviceID));
	        	requestJSON.put("ConfirmationNumber",confirmationNumber);
	        	// The caller's JSONArray of points is nested unchanged as the GPS value.
	        	requestJSON.put("GPS",points);
	    		
	        }catch(Exception e){
	            	// A failure while building the body clears Global.closeoutFlag; the request
	            	// below is still posted with the keys already put.
	            	Global.closeoutFlag = false;
	        }
			
			
			// The confirmation number appears both in the path and in the ConfirmationNumber body
			// field.
			String url=String.format("DRIVER/geojson/%s", confirmationNumber);
		
			return TransportationJSONClient.post(context, url, requestJSON, callback);    
		}
		//POST
	//Params: 
	/***DriverID, 
	DeviceID, 
	ConfirmationNumber**/
	//OAuth
	public static RequestAction dropReservationOAuth(Context context, 
			String reason,
			String confirmationNumber,
			TransportationCallback callback) {
	    Console.wtf(TAG, "drop reservation method");
		SessionManager session = new SessionManager(context);
		JSONObject requestJSON = new JSONObject();
        
		// The reported position is whatever getLastKnownLocation returns when this method runs; no
		// fresh fix is awaited here.
		BetterLocationManager bestLocationManager = new BetterLocationManager(context, true);
		
		Location gps = bestLocationManager.getLastKnownLocation();
		// If reading the location or any put throws, the exception is swallowed and the keys put
		// before it are still sent. With a null location, for example, the body carries only
		// DriverID and DeviceID, without GPS or Comment.
		try{
                requestJSON.put("DriverID",session.getDriverID());
                requestJSON.put("DeviceID",session.getSessionID());
            // Coordinates go in a nested GPS object as raw doubles, unlike the six-decimal strings
            // used for addresses elsewhere in this class.
            JSONObject gps_json = new JSONObject();
            	gps_json.put("Longitude",gps.getLongitude());
            	gps_json.put("Latitude",gps.getLatitude());
            requestJSON.put("GPS", gps_json);
            requestJSON.put("Comment", reason);

		}catch(Exception e){
        }
		
		// Bail-out path for this confirmation with the token query added; dropReservation below
		// posts the same body to the bare path.
		String url=String.format("DRIVER/bailout/%s", confirmationNumber);
		url=url+getOAuthURLEnd(context);
		
		return TransportationJSONClient.post(context, url, requestJSON, callback);    
	}
	
	/**
	 * Builds the same body as dropReservationOAuth, with the same swallowed-exception behaviour,
	 * but sends it without the token query.
	 */
	public static RequestAction dropReservation(Context context, 
			String reason,
			String confirmationNumber,
			TransportationCallback callback) {
        Console.wtf(TAG, "drop reservation method");
		SessionManager session = new SessionManager(context);
		JSONObject requestJSON = new JSONObject();


		BetterLocationManager bestLocationManager = new BetterLocationManager(context, true);
		
		Location gps = bestLocationManager.getLastKnownLocation();
		try{
                requestJSON.put("DriverID",session.getDriverID());
                requestJSON.put("DeviceID",session.getSessionID());
            JSONObject gps_json = new JSONObject();
            	gps_json.put("Longitude",gps.getLongitude());
            	gps_json.put("Latitude",gps.getLatitude());
            requestJSON.put("GPS", gps_json);
            requestJSON.put("Comment", reason);

		}catch(Exception e){
        }
		
		String url=String.format("DRIVER/bailout/%s", confirmationNumber);
		
		return TransportationJSONClient.post(context, url, requestJSON, callback);    
	}
	
  
    /**
     * Form-encoded book-in request; the zone and the three book flags are passed through as the
     * caller's strings without checks.
     */
    public static RequestAction bookInZone(Context context,
                                           String zone,
                                           String eodbook,
                                           String bodbook,
                                           String conditionalbook,
                                           TransportationCallback callback) {
        RequestParams request = new RequestParams();
        request.put(ACTION, BOOK_IN_ZONE);
        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());
        request.put("zone", zone);
        request.put("eodbook",eodbook);
        request.put("bodbook",bodbook);
        request.put("conditionalbook",conditionalbook);

        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }
  /**
   * Asks the shared script page for the driver's current jobs, identified only by the driver and
   * session IDs.
   */
  public static RequestAction getCurrentRides(Context context, TransportationCallback callback)
    {
        RequestParams request = new RequestParams();
        request.put(ACTION, "currentjobs");
        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());

        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }
    /**
     * Same form shape as getCurrentRides, but the action asks for the book-in order.
     */
    public static RequestAction getBookInOrder(Context context, TransportationCallback callback)
    {
        RequestParams request = new RequestParams();
        request.put(ACTION, "getbookinorder");
        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());

        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }
  
  /**
   * Sends the full address breakdown of a location together with the fixed company and rate book
   * IDs; latitude and longitude arrive already formatted as strings.
   */
  public static RequestAction getBookInZones(Context context,
                                           String zone,
                                           String houseNumber,
                                           String streetName,
                                           String city,
                                           String state,
                                           String zipcode,
                                           String county,
                                           String country,
                                           String latitude,
                                           String longitude,
                                           String formattedaddress,
                                           TransportationCallback callback) {
      RequestParams request = new RequestParams();
      request.put(ACTION, "getbookinzones");
      SessionManager session = new SessionManager(context);
      request.put(DRIVER_ID, session.getDriverID());
      request.put(DEVICE_ID, session.getSessionID());
      request.put("companyid", CompanyID);
      request.put("zone", zone);
      request.put("ratebookid", RateBookID);
      request.put("housenumber",houseNumber);
      request.put("streetname",streetName);
      request.put("city",city);
      request.put("state",state);
      request.put("zipcode",zipcode);
      request.put("county",county);
      request.put("country",country);
      request.put("longitude",longitude);
      request.put("latitude",latitude);
      request.put("formattedaddress",formattedaddress);

      return TransportationJSONClient.post(context, API_PAGE, request, callback);
  }

	/**
	 * Posts a JSON body to DRIVER/addstop/<confirmation> with the session IDs and a nested Address
	 * object built from the Android Address; waitMinutes is sent as the string WaitTime.
	 */
	public static RequestAction addStop(Context context, 
			String confirmationNumber,
			Address stop,
			String waitMinutes,
			TransportationCallback callback) {
        
        RequestParams request = new RequestParams();
        
        SessionManager session = new SessionManager(context);
        
        JSONObject requestJSON = new JSONObject();
        
        try{
        	requestJSON.put("DriverID",session.getDriverID());
        	requestJSON.put("DeviceID",session.getSessionID());
        }catch(Exception e){
        	
        }
		
		// Every address line is joined with ", " into one string, so lines "12 Main St" and
		// "Springfield" give "12 Main St, Springfield". If the first line is "Current Location" in
		// any case, the string stays empty.
		String stopStreetBuilder="";
		
		
 		if(!stop.getAddressLine(0).equalsIgnoreCase("Current Location"))
 		{
 			// getMaxAddressLineIndex is inclusive, hence the <= bound; when it is -1 the loop runs
 			// zero times.
 			for(int i = 0; i<=stop.getMaxAddressLineIndex(); i++)
 			{
 				stopStreetBuilder+=(stopStreetBuilder.length()>0?", "+stop.getAddressLine(i):stop.getAddressLine(i));
           				
 			}
        }
 		
 		
 		
 		
 		JSONObject thisStop = new JSONObject();
 		try
        {
 			thisStop.put("FormattedAddress", stopStreetBuilder);
			thisStop.put("StreetNumber", stop.getSubThoroughfare());
			thisStop.put("StreetName", stop.getThoroughfare());
			thisStop.put("City", stop.getLocality());
 			thisStop.put("State", stop.getAdminArea());
        	thisStop.put("Zip", stop.getPostalCode());
			thisStop.put("Country", stop.getCountryName());
			// %f renders six decimal places in the default locale, so 40.7 is sent as "40.700000".
			thisStop.put("Latitude", String.format("%f", stop.getLatitude()));
			thisStop.put("Longitude", String.format("%f", stop.getLongitude()));
			thisStop.put("WaitTime", waitMinutes);
			requestJSON.put("Address", thisStop);
       
        }
        catch(Exception e)
        {
        }
		
		String url=String.format("DRIVER/addstop/%s", confirmationNumber);
		
		return TransportationJSONClient.post(context, url, requestJSON, callback);    
	}
	

	//PUT
	public static RequestAction beginAStop(Context context,
			final Ride ride,
			int stop_position,
			TransportationCallback transportationCallback){
	
		
    	// Starts the wait time at an existing stop by a PUT to DRIVER/stop/<confirmation>, stamped
    	// with the device clock at call time.
    	String confirmationNumber = ride.getConfirmationNumber();
    	SessionManager session = new SessionManager(context);
        
        JSONObject requestJSON = new JSONObject();
        
		try{
		                // A new GregorianCalendar holds the current time in the device's default
		                // zone, so WaitTimeStart is the moment this method runs.
		                GregorianCalendar calendar = new GregorianCalendar();
		 
		                int month = calendar.get(Calendar.MONTH);
		                // Calendar.MONTH is zero-based, so January reads 0 and is shifted to 1
		                // before formatting.
		                ++month;
		                String monthString = "";
		                // Month and day are zero-padded to two digits, but hour, minute and second
		                // below are not. Month index 2 and day 5 at 9:07:03 therefore give "-03-05
		                // 9:7:3" after the year.
		                if(month<10)
		                {
		                    monthString = "0"+Integer.toString(month);
		                }
		                else
		                {
		                    monthString = Integer.toString(month);
		                }
		 
		                int day = calendar.get(Calendar.DAY_OF_MONTH);
		 
		                String dayString = "";
		                if(day<10)
		                {
		                    dayString = "0"+Integer.toString(day);
		                }
		                else
		                {
		                    dayString = Integer.toString(day);
		                }
		 	
	                	requestJSON.put("DriverID", session.getDriverID());
	                	requestJSON.put("DeviceID", session.getSessionID());
		                requestJSON.put("WaitTimeStart", 
		                					calendar.get(Calendar.YEAR)+"-"
		                							+monthString+"-"
		                							+dayString + " "
		                							+calendar.get(Calendar.HOUR_OF_DAY)+":"
		                							+calendar.get(Calendar.MINUTE)+":"
		                							+calendar.get(Calendar.SECOND));
		                // stop_position must index the ride's stops array; an out-of-range index
		                // throws, the catch swallows it, and the body goes out without StopID.
		                requestJSON.put("StopID", ride.getmStops()[stop_position].getmID());
		
		}catch(Exception e){
		
		}
		
		// addStopEnd later sends a PUT to this same path to close the stop.
		String url="DRIVER/stop/"+confirmationNumber;
		
		return TransportationJSONClient.put(context, url, requestJSON, transportationCallback);
	
	}
  
    /**
     * Builds the same body as beginAStop and sends it with the token query appended to the stop
     * path.
     */
    public static RequestAction beginAStopOAuth(Context context,
			final Ride ride,
			int stop_position,
			TransportationCallback transportationCallback){
	
		
    	String confirmationNumber = ride.getConfirmationNumber();
    	SessionManager session = new SessionManager(context);
        
        JSONObject requestJSON = new JSONObject();
        
		try{
		                GregorianCalendar calendar = new GregorianCalendar();
		 
		                int month = calendar.get(Calendar.MONTH);
		                ++month;
		                String monthString = "";
		                if(month<10)
		                {
		                    monthString = "0"+Integer.toString(month);
		                }
		                else
		                {
		                    monthString = Integer.toString(month);
		                }
		 
		                int day = calendar.get(Calendar.DAY_OF_MONTH);
		 
		                String dayString = "";
		                if(day<10)
		                {
		                    dayString = "0"+Integer.toString(day);
		                }
		                else
		                {
		                    dayString = Integer.toString(day);
		                }
		 	
	                	requestJSON.put("DriverID", session.getDriverID());
	                	requestJSON.put("DeviceID", session.getSessionID());
		                requestJSON.put("WaitTimeStart", 
		                					calendar.get(Calendar.YEAR)+"-"
		                							+monthString+"-"
		                							+dayString + " "
		                							+calendar.get(Calendar.HOUR_OF_DAY)+":"
		                							+calendar.get(Calendar.MINUTE)+":"
		                							+calendar.get(Calendar.SECOND));
		                
		                requestJSON.put("StopID", ride.getmStops()[stop_position].getmID());
		
		}catch(Exception e){
		
		}
		
		String url="DRIVER/stop/"+confirmationNumber+getOAuthURLEnd(context);
		
		return TransportationJSONClient.put(context, url, requestJSON, transportationCallback);
	
	}
  
	//POST
	/***
	 * Required Params
	 * DriverID
	 * DeviceID
	 * WaitTimeStart - When wait time for the stop starts
	 * StopOrder - position of the new stop
	 */
	public static RequestAction addStopStart(Context context,
			final Ride ride, 
			Address stopAddress, 
			GregorianCalendar currentTime,
			TransportationCallback callback){
		
		// Opens a new stop with a POST to DRIVER/stop/<confirmation>, stamped with the caller's
		// currentTime rather than the device clock.
		String confirmationNumber = ride.getConfirmationNumber();
	
		SessionManager session = new SessionManager(context);
        JSONObject requestJSON = new JSONObject();
          
        try{
	                int month = currentTime.get(Calendar.MONTH);
	                ++month;
	                String monthString = "";
	                if(month<10)
	                {
	                	monthString = "0"+Integer.toString(month);
	                }
	                else
	                {
	                	monthString = Integer.toString(month);
	                }
	 
	                int day = currentTime.get(Calendar.DAY_OF_MONTH);
	 
	                String dayString = "";
	                if(day<10)
	                {
	                	dayString = "0"+Integer.toString(day);
	                }
	                else
	                {
	                	dayString = Integer.toString(day);
	                }
	              
	              requestJSON.put("DriverID", session.getDriverID());
	              requestJSON.put("DeviceID", session.getSessionID());
	              requestJSON.put("WaitTimeStart", 
	              					currentTime.get(Calendar.YEAR)+"-"
	              					+monthString+"-"
	              					+dayString + " "
	              					+currentTime.get(Calendar.HOUR_OF_DAY)+":"
	              					+currentTime.get(Calendar.MINUTE)+":"
	              					+currentTime.get(Calendar.SECOND));

	              // StopOrder is "1" when the ride has one stop and otherwise the stop count minus
	              // one, so four stops give "3". Both values are sent as strings.
	              if(ride.getmStops().length==1)
		              requestJSON.put("StopOrder", "1");
					else
						requestJSON.put("StopOrder", ""+(ride.getmStops().length-1));
              
        	}catch(Exception e){
        	
        	}
        
        // Built only after the timing fields, so an exception in the try above does not stop the
        // address from being added.
        String stopStreetBuilder="";
 		if(!stopAddress.getAddressLine(0).equalsIgnoreCase("Current Location"))
 		{
 			for(int i = 0; i<=stopAddress.getMaxAddressLineIndex(); i++)
 			{
 				stopStreetBuilder+=(stopStreetBuilder.length()>0?", "+stopAddress.getAddressLine(i):stopAddress.getAddressLine(i));
 			}
        }
 		
        JSONObject thisStop = new JSONObject();
 		try
        {
 			thisStop.put("FormattedAddress", stopStreetBuilder);
			
			// JSONObject.put with a null value removes the key, so StreetNumber, StreetName and
			// Name do not appear in this body at all.
			thisStop.put("StreetNumber", null);
			 
			thisStop.put("StreetName", null);
			thisStop.put("City", stopAddress.getLocality());
 			thisStop.put("State", stopAddress.getAdminArea());
        	// This body names the postal code Zipcode, where addStop names it Zip.
        	thisStop.put("Zipcode", stopAddress.getPostalCode());
			thisStop.put("Country", stopAddress.getCountryName());
			thisStop.put("Latitude", String.format("%f", stopAddress.getLatitude()));
			thisStop.put("Longitude", String.format("%f", stopAddress.getLongitude()));
			// WoeID and County are sent as empty strings.
			thisStop.put("WoeID", "");		 		
			thisStop.put("Name", null);
			
			thisStop.put("County", "");	
			
			requestJSON.put("Address", thisStop);
       
        }
        catch(Exception e)
        {
        }
		
		
		String url=String.format("DRIVER/stop/%s", confirmationNumber);
		
		// The path is rebuilt by concatenation; the result matches the formatted string above.
		url="DRIVER/stop/"+confirmationNumber;
		Console.wtf(TAG, "url to send="+url);
		Console.wtf(TAG, "Sending "+requestJSON.toString());
		return TransportationJSONClient.post(context, url, requestJSON, callback);
	
	}
	
	//POST
	/***
	 * Required Params
	 * DriverID
	 * DeviceID
	 * WaitTimeStart - When wait time for the stop starts
	 * StopOrder - position of the new stop
	 */
	public static RequestAction addStopStartOAuth(Context context,
			final Ride ride, 
			Address stopAddress, 
			GregorianCalendar currentTime,
			TransportationCallback callback){
		
		// Same request as addStopStart, with two differences: diacritics are stripped from the
		// formatted address, and the token query is appended to the path.
		String confirmationNumber = ride.getConfirmationNumber();
	
		SessionManager session = new SessionManager(context);
        JSONObject requestJSON = new JSONObject();
          
        try{
	                int month = currentTime.get(Calendar.MONTH);
	                ++month;
	                String monthString = "";
	                if(month<10)
	                {
	                	monthString = "0"+Integer.toString(month);
	                }
	                else
	                {
	                	monthString = Integer.toString(month);
	                }
	 
	                int day = currentTime.get(Calendar.DAY_OF_MONTH);
	 
	                String dayString = "";
	                if(day<10)
	                {
	                	dayString = "0"+Integer.toString(day);
	                }
	                else
	                {
	                	dayString = Integer.toString(day);
	                }
	              
	              requestJSON.put("DriverID", session.getDriverID());
	              requestJSON.put("DeviceID", session.getSessionID());
	              requestJSON.put("WaitTimeStart", 
	              					currentTime.get(Calendar.YEAR)+"-"
	              					+monthString+"-"
	              					+dayString + " "
	              					+currentTime.get(Calendar.HOUR_OF_DAY)+":"
	              					+currentTime.get(Calendar.MINUTE)+":"
	              					+currentTime.get(Calendar.SECOND));
	              
	              if(ride.getmStops().length==1)
		              requestJSON.put("StopOrder", "1");
					else{
						// With more than one stop, logs the raw stop count before sending the
						// count minus one.
						Console.wtf("TransportationJSONClientUsage", "addStopStartOAuth using stop order "+ride.getmStops().length);
						requestJSON.put("StopOrder", ""+(ride.getmStops().length-1));
					}
              
        	}catch(Exception e){
        	
        	}
        
        String stopStreetBuilder="";
 		if(!stopAddress.getAddressLine(0).equalsIgnoreCase("Current Location"))
 		{
 			for(int i = 0; i<=stopAddress.getMaxAddressLineIndex(); i++)
 			{
 				stopStreetBuilder+=(stopStreetBuilder.length()>0?", "+stopAddress.getAddressLine(i):stopAddress.getAddressLine(i));
 			}
        }
 		
        JSONObject thisStop = new JSONObject();
 		try
        {
	 			// Utils.removeDiacritic is applied only to the formatted address; City, State and
	 			// Country go out as the Address holds them.
	 			stopStreetBuilder = Utils.removeDiacritic(stopStreetBuilder);
 			
 			thisStop.put("FormattedAddress", stopStreetBuilder);
 			Console.wtf(TAG, stopStreetBuilder);
 			
			thisStop.put("StreetNumber", null);
			 
			thisStop.put("StreetName", null);
			thisStop.put("City", stopAddress.getLocality());
 			thisStop.put("State", stopAddress.getAdminArea());
        	thisStop.put("Zipcode", stopAddress.getPostalCode());
			thisStop.put("Country", stopAddress.getCountryName());
			thisStop.put("Latitude", String.format("%f", stopAddress.getLatitude()));
			thisStop.put("Longitude", String.format("%f", stopAddress.getLongitude()));
			thisStop.put("WoeID", "");		 		
			thisStop.put("Name", null);
			
			thisStop.put("County", "");	
			
			requestJSON.put("Address", thisStop);
       
        }
        catch(Exception e)
        {
        }
		
		
		String url=String.format("DRIVER/stop/%s", confirmationNumber);
		
		// This assignment replaces the formatted path with one that carries the token query.
		url="DRIVER/stop/"+confirmationNumber+getOAuthURLEnd(context);
		// The logged URL leaves out the token query, so the access token is not written to the
		// log.
		Console.wtf(TAG, "url to send="+"DRIVER/stop/"+confirmationNumber);
		
		Console.wtf(TAG, "Sending "+requestJSON.toString());
		return TransportationJSONClient.post(context, url, requestJSON, callback);
	
	}
	
		//EDIT PUT
		/***
		 * Required Params
		 * DriverID
		 * DeviceID
		 * WaitTime - wait time for the stop
		 * StopID - ID of stop. 
		 * 000000000 when if in the middle of ride and needs to load
		 */
		public static RequestAction addStopEnd(Context context,
				final Ride ride, 
				Address stopAddress,
				String stopID, 
				GregorianCalendar stopTime,
				int stopWaitTime, 
				TransportationCallback callback){
			
			// Closes a stop by a PUT that carries an explicit integer WaitTime supplied by the
			// caller, instead of the WaitTimeEnd timestamp the other overloads send.
			String confirmationNumber = ride.getConfirmationNumber();
		
			SessionManager session = new SessionManager(context);
	        GregorianCalendar currentTime = new GregorianCalendar();
            int month = currentTime.get(Calendar.MONTH);
            ++month;
            String monthString = "";
            if(month<10)
            {
            	monthString = "0"+Integer.toString(month);
            }
            else
            {
            	monthString = Integer.toString(month);
            }
 
            int day = currentTime.get(Calendar.DAY_OF_MONTH);
 
            String dayString = "";
            if(day<10)
            {
            	dayString = "0"+Integer.toString(day);
            }
            else
            {
            	dayString = Integer.toString(day);
            }
	   		
	 		
	 		long timeDifference = currentTime.getTimeInMillis()-stopTime.getTimeInMillis();
	            
			long second = (timeDifference / 1000) % 60;
	 		long minute = ((timeDifference-second) / 1000) / 60;
	 		//to make sure that the ender of the wait time sent is the final one
	 		
	 		
	    	if(stopID.matches("000000000")){
	    			//if there is no current stop then this must be
	    			//trying to close a stop twice so find the latest one to be closed
	    			//and send in that stop as the current one
	    				Stop[] stops = ride.getmStops();
	    				// For the sentinel stop ID, only the interior stops from index 1 to length
	    				// minus 2 are checked, so the first and last are skipped. Each checked
	    				// stop whose WaitTimeEnd is null or empty replaces stopID, so the last
	    				// such stop wins. With four stops where indices 1 and 2 are open,
	    				// stops[2]'s ID is sent; if none is open, the sentinel itself is sent.
	    				boolean firstEndFound=false;
	    				for (int i = 1; i<stops.length-1; i++){
	    					if(!firstEndFound){
	    						if(stops[i].getWaitTimeEnd()==null||stops[i].getWaitTimeEnd().matches("")){
	    							stopID = stops[i].getmID();
	    						}
	    					
	    					}
	    				}
	    		
	    	}
			
			JSONObject requestJSON = new JSONObject();
	        
	        
	        try{
	              requestJSON.put("DriverID", session.getDriverID());
	              requestJSON.put("DeviceID", session.getSessionID());
	              // WaitTime is put as a number; StopID is turned into a string by the
	              // concatenation with an empty string.
	              requestJSON.put("WaitTime", stopWaitTime);
	              requestJSON.put("StopID", stopID+"");          
	              
	        	}catch(Exception e){
	        		// A JSON failure is only logged; the PUT below still goes out with the keys
	        		// already put.
	        		Console.wtf(TAG, "Caught exception with jaysen "+ e.getMessage());
	        	}
		
	 		
	 		
	        
			String url; 
	 		
			// PUT to the same path beginAStop uses, with this body carrying WaitTime in place of
			// WaitTimeStart.
			url="DRIVER/stop/"+confirmationNumber;
			Console.wtf(TAG, "url="+url);
			Console.wtf(TAG, "requestjson length ="+requestJSON.length());
			return TransportationJSONClient.put(context, url, requestJSON, callback);
		
		}
	
		//EDIT PUT
	/***
	 * Required Params
	 * DriverID
	 * DeviceID
	 * WaitTimeEnd - When wait time for the stop ends
	 * StopID - ID of stop. 
	 * 000000000 when if in the middle of ride and needs to load
	 */
	public static RequestAction addStopEnd(Context context,
			final Ride ride, 
			Address stopAddress,
			String stopID, 
			GregorianCalendar stopTime,
			TransportationCallback callback){
		
		// This overload takes no wait-time argument and closes the stop by sending WaitTimeEnd as
		// the device's current time. The timestamp has the same layout as WaitTimeStart in
		// beginAStop: month and day padded, time fields unpadded.
		String confirmationNumber = ride.getConfirmationNumber();
	
		SessionManager session = new SessionManager(context);
        GregorianCalendar currentTime = new GregorianCalendar();
        int month = currentTime.get(Calendar.MONTH);
        ++month;
        String monthString = "";
        if(month<10)
        {
        	monthString = "0"+Integer.toString(month);
        }
        else
        {
        	monthString = Integer.toString(month);
        }

        int day = currentTime.get(Calendar.DAY_OF_MONTH);

        String dayString = "";
        if(day<10)
        {
        	dayString = "0"+Integer.toString(day);
        }
        else
        {
        	dayString = Integer.toString(day);
        }
   		
 		
 		long timeDifference = currentTime.getTimeInMillis()-stopTime.getTimeInMillis();
            
		long second = (timeDifference / 1000) % 60;
 		long minute = ((timeDifference-second) / 1000) / 60;
 		//to make sure that the ender of the wait time sent is the final one
 		
 		
    	if(stopID.matches("000000000")){
    			//if there is no current stop then this must be
    			//trying to close a stop twice so find the latest one to be closed
    			//and send in that stop as the current one
    				Stop[] stops = ride.getmStops();
    				boolean firstEndFound=false;
    				// Same sentinel search as the other overload: the last interior stop with no
    				// WaitTimeEnd becomes the stop to close, and the first and last stops are
    				// never chosen.
    				for (int i = 1; i<stops.length-1; i++){
    					if(!firstEndFound){
    						if(stops[i].getWaitTimeEnd()==null||stops[i].getWaitTimeEnd().matches("")){
    							stopID = stops[i].getmID();
    						}
    					
    					}
    				}
    		
    	}
		
		JSONObject requestJSON = new JSONObject();
        
        
        try{
              requestJSON.put("DriverID", session.getDriverID());
              requestJSON.put("DeviceID", session.getSessionID());
              
              // The end time is built from currentTime, created at the top of this method; the
              // caller's stopTime does not enter the body.
              requestJSON.put("WaitTimeEnd", 
              					currentTime.get(Calendar.YEAR)+"-"
              					+monthString+"-"
              					+dayString + " "
              					+currentTime.get(Calendar.HOUR_OF_DAY)+":"
              					+currentTime.get(Calendar.MINUTE)+":"
              					+currentTime.get(Calendar.SECOND));

              requestJSON.put("StopID", stopID+"");
              
        	}catch(Exception e){
        		Console.wtf(TAG, "Caught exception with jaysen "+ e.getMessage());
        	}
	
 			String url; 
 		
 			// Sent without the token query; addStopEndOAuth sends the same body to this path with
 			// the query appended.
 			url="DRIVER/stop/"+confirmationNumber;
 			Console.wtf(TAG, "url="+url);
 			Console.wtf(TAG, "requestjson length ="+requestJSON.length());
 			return TransportationJSONClient.put(context, url, requestJSON, callback);
 	
	}
	
	
	//EDIT PUT
			/***
			 * Required Params
			 * DriverID
			 * DeviceID
			 * WaitTimeEnd - When wait time for the stop ends
			 * StopID - ID of stop. 
			 * 000000000 when if in the middle of ride and needs to load
			 */
			public static RequestAction addStopEndOAuth(Context context,
					final Ride ride, 
					Address stopAddress,
					String stopID, 
					GregorianCalendar stopTime,
					TransportationCallback callback){
				
				// Same body as the WaitTimeEnd overload of addStopEnd, including the sentinel
				// search over interior stops, sent with the token query.
				String confirmationNumber = ride.getConfirmationNumber();
			
				SessionManager session = new SessionManager(context);
		        
		        GregorianCalendar currentTime = new GregorianCalendar();
		        int month = currentTime.get(Calendar.MONTH);
		        ++month;
		        String monthString = "";
		        if(month<10)
		        {
		        	monthString = "0"+Integer.toString(month);
		        }
		        else
		        {
		        	monthString = Integer.toString(month);
		        }

		        int day = currentTime.get(Calendar.DAY_OF_MONTH);

		        String dayString = "";
		        if(day<10)
		        {
		        	dayString = "0"+Integer.toString(day);
		        }
		        else
		        {
		        	dayString = Integer.toString(day);
		        }
		   		
		 		
		 		long timeDifference = currentTime.getTimeInMillis()-stopTime.getTimeInMillis();
		            
				long second = (timeDifference / 1000) % 60;
		 		long minute = ((timeDifference-second) / 1000) / 60;
		 		//to make sure that the ender of the wait time sent is the final one
		 		
		 		
		    	if(stopID.matches("000000000")){
		    			//if there is no current stop then this must be
		    			//trying to close a stop twice so find the latest one to be closed
		    			//and send in that stop as the current one
		    				Stop[] stops = ride.getmStops();
		    				boolean firstEndFound=false;
		    				// Index 0 and the final index are excluded, so a ride with two or
		    				// fewer stops leaves the sentinel unchanged.
		    				for (int i = 1; i<stops.length-1; i++){
		    					if(!firstEndFound){
		    						if(stops[i].getWaitTimeEnd()==null||stops[i].getWaitTimeEnd().matches("")){
		    							stopID = stops[i].getmID();
		    						}
		    					
		    					}
		    				}
		    		
		    	}
				
				JSONObject requestJSON = new JSONObject();
		        
		        
		        try{
		              requestJSON.put("DriverID", session.getDriverID());
		              requestJSON.put("DeviceID", session.getSessionID());
		              
		              requestJSON.put("WaitTimeEnd", 
		              					currentTime.get(Calendar.YEAR)+"-"
		              					+monthString+"-"
		              					+dayString + " "
		              					+currentTime.get(Calendar.HOUR_OF_DAY)+":"
		              					+currentTime.get(Calendar.MINUTE)+":"
		              					+currentTime.get(Calendar.SECOND));
		              
		              requestJSON.put("StopID", stopID+"");
		              
		        	}catch(Exception e){
		        		Console.wtf(TAG, "Caught exception with jaysen "+ e.getMessage());
		        	}
			
		 			// The class-qualified call reaches the same getOAuthURLEnd as the other OAuth
		 			// methods; the log below omits the token query.
		 			String url = "DRIVER/stop/" + confirmationNumber + TransportationJSONClientUsage.getOAuthURLEnd(context);
		 			Console.wtf(TAG, "url="+"DRIVER/stop/"+confirmationNumber);
		 			Console.wtf(TAG, "requestjson length ="+requestJSON.length());
		 			return TransportationJSONClient.put(context, url, requestJSON, callback);
		 	
			}
	
	//DELETE
	
	public static RequestAction removeStop(Context context, 
			String confirmationNumber,
			String stopID,
			TransportationCallback callback) {
		
		// The DELETE path carries the driver ID, confirmation and stop ID as three segments, for
		// example DRIVER/stop/D1/C2/S3, and no body is sent.
		SessionManager session = new SessionManager(context);
		
		String url=String.format("DRIVER/stop/%s/%s/%s", 
				session.getDriverID(), 
				confirmationNumber,
				stopID);
		
		return TransportationJSONClient.delete(context, url, callback);    
	}
		
	public static RequestAction removeStopOAuth(Context context, 
			String confirmationNumber,
			String stopID,
			TransportationCallback callback) {
		
		// The OAuth path drops the driver ID segment, giving DRIVER/stop/<confirmation>/<stopID>
		// followed by the token query.
		String url = "DRIVER/stop/" + confirmationNumber + "/" + stopID + getOAuthURLEnd(context);
		
		return TransportationJSONClient.delete(context, url, callback);
	}
    
    
  public static RequestAction removeStopOAuthOld(Context context, 
			String confirmationNumber,
			String stopID,
			TransportationCallback callback) {
		
		SessionManager session = new SessionManager(context);
		
		// Keeps the driver ID segment of removeStop and adds the token query to it.
		String url = "DRIVER/stop/" + session.getDriverID() + "/" + confirmationNumber + "/" + stopID + getOAuthURLEnd(context);
		
		return TransportationJSONClient.delete(context, url, callback);
	}


	/*
	 * DriverID deviceid ConfirmationNumber Status
	 * */

    public static RequestAction updateJob(Context context,
                                          String confirmationNumber,
                                          Ride.RideStatus rideStatus,
                                          String latitude,
                                          String longitude,
                                          TransportationCallback callback) {

        // Posts a form to the shared page with action UpdateStatus; the status text is
        // rideStatus.toString(), so that string form is what the server receives.
        RequestParams request = new RequestParams();
        SessionManager session = new SessionManager(context);

        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());
        request.put("ConfirmationNumber", confirmationNumber);
        request.put("Status", rideStatus.toString());
 
        request.put(ACTION, "UpdateStatus");
        
        // Logs the whole form, IDs included, at info level before posting.
        Console.i(TAG, request.toString());
        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }


    /**
     * Coordinates are passed through as the caller's strings alongside the driver and session IDs.
     */
    public static RequestAction updatePosition(Context context,
                                               String latitude,
                                               String longitude,
                                               TransportationCallback callback) {
        RequestParams request = new RequestParams();
        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());
        request.put("Latitude", latitude);
        request.put("Longitude", longitude);

        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }


    /**
     * Sends the toll, parking and miscellaneous amounts as the caller's strings with the fixed
     * account ID; getJobCreditCard below sends the same fields under a different action.
     */
    public static RequestAction getAllChargesDriver(Context context,
                                                    String confirmationnumber,
                                                    String tolls,
                                                    String parking,
                                                    String miscellaneous,
                                                    TransportationCallback callback) {

        RequestParams request = new RequestParams();
        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());
        request.put(ACTION, "getallchargesdriver");
        request.put("confirmationnumber", confirmationnumber);
        request.put("AccountId", AccountID);
        request.put("tolls", tolls);
        request.put("parking", parking);
        request.put("miscellaneous", miscellaneous);


        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }



    /**
     * Sends the same form as getAllChargesDriver with the action getjobcreditcard; only the action
     * value differs.
     */
    public static RequestAction getJobCreditCard(Context context,
                                                    String confirmationNumber,
                                                    String tolls,
                                                    String parking,
                                                    String miscellaneous,
                                                    TransportationCallback callback) {

        RequestParams request = new RequestParams();

        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());
        request.put(ACTION, "getjobcreditcard");
        request.put("confirmationnumber", confirmationNumber);
        request.put("AccountId", AccountID);
        request.put("tolls", tolls);
        request.put("parking", parking);
        request.put("miscellaneous", miscellaneous);

        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }


    /**
     * Posts the card holder, type, number, security code, expiry and zip as form fields to the
     * shared page, together with the session IDs and the confirmation number.
     */
    public static RequestAction authenticateCard(Context context,
                                                 String confirmationNumber,
                                                 String name,
                                                 String cardType,
                                                 String cardNumber,
                                                 String securityCode,
                                                 String expDate,
                                                 String zipCode,
                                                 TransportationCallback callback) {


        RequestParams request = new RequestParams();

        SessionManager session = new SessionManager(context);
        request.put(DRIVER_ID, session.getDriverID());
        request.put(DEVICE_ID, session.getSessionID());
        request.put(ACTION, "authenticatejobcreditcard");
        request.put("confirmationnumber", confirmationNumber);
        request.put("name", name);
        request.put("cardtype", cardType);
        request.put("cardnumber", cardNumber);
        request.put("cvc", securityCode);
        request.put("expdate", expDate);
        request.put("zipcode", zipCode);

        return TransportationJSONClient.post(context, API_PAGE, request, callback);
    }
	
	//POST
	//Params: 
	
	/**
	 * DriverID, 
	 * DeviceID, 
	 * ConfirmationNumber**/

	//OAuth
	public static  RequestAction noShowOAuth(final Context context,
			String confirmationNumber,
			TransportationCallback handler){
		
		// Posts a no-show to DRIVER/noshow/<confirmation> with the token query. The caller's
		// handler is wrapped so that a progress dialog shows when the request starts, and in
		// onFinish it is dismissed and a job-list refresh is posted.
		SessionManager session = new SessionManager(context);
		
		JSONObject requestJSON = new JSONObject();
		try {
			requestJSON.put("DriverID", session.getDriverID());
			requestJSON.put("DeviceID", session.getSessionID());
		} catch (JSONException e) {
			// A JSON error is only printed; the post still goes out with the keys already put.
			e.printStackTrace();
		}
		
		String url = "DRIVER/noshow/" + confirmationNumber + getOAuthURLEnd(context);

		return TransportationJSONClient.post(context, url, requestJSON, new TransportationCallbackWrapper(handler) {
            @Override
            public void onStart() {
                // Each override calls super first, so the wrapper's own forwarding runs before the
                // extra UI work.
                super.onStart();

                Console.wtf(TAG, "pd30 " + context.getClass().getSimpleName());
                // The dialog is tied to the context passed in, which the log line above identifies
                // by class name.
                ProgressService.showProgress(context, "Reporting no show...");
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
            }

            @Override
            public void onSuccess(JSONArray response) {
                super.onSuccess(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // The dialog is dismissed in onFinish rather than in onSuccess or onFailure, so a
                // single place closes it.
                ProgressService.dismissProgress();

                Console.wtf(TAG, "3 Calling for refresh");
                // A new MainThreadEventBus wrapping the shared GlobalEventBus is built on each
                // finish, and the refresh event is posted after the dialog is dismissed.
                MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
                bus.post(new TriggerJobListRefreshEvent());
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }
        });
	}
	
	//GET
	//params: StartDate and EndDate in milliseconds
	public static  RequestAction getReservationsOAuth(Context context, TransportationCallback callback){
		 
		 	    // Requests reservations in a window twelve hours either side of now, passed as
		 	    // query parameters rather than in the path.
		 	    RequestParams request = new RequestParams();
		 	    
		 	    GregorianCalendar calendar = new GregorianCalendar();
		 	    
		 	    // 1000 × 60 × 60 × 12 = 43,200,000 milliseconds.
		 	    long  twelveHours = 1000L*60*60*12;
		 	    
		 	    // StartDate and EndDate are epoch milliseconds, so now = 100,000,000 gives
		 	    // 56,800,000 and 143,200,000.
		 	    request.put("StartDate", calendar.getTimeInMillis()-twelveHours);
		 	    request.put("EndDate", calendar.getTimeInMillis()+twelveHours);
		 	    
		        // The path ends in "/" before the token query; the RequestParams are handed to get
		        // separately.
		        String url = "DRIVER/reservation/"+getOAuthURLEnd(context);
		 	    
		 	    return TransportationJSONClient.get(context, url, request, callback);
	} 
  
  /**
   * Same no-show request as noShowOAuth, with the same progress dialog and refresh on finish,
   * posted to the path without the token query.
   */
  public static  RequestAction noShow(final Context context,
					String confirmationNumber,
					TransportationCallback handler){
		
		SessionManager session = new SessionManager(context);
		
		JSONObject requestJSON = new JSONObject();
		try {
			requestJSON.put("DriverID", session.getDriverID());
			requestJSON.put("DeviceID", session.getSessionID());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		String url = "DRIVER/noshow/" + confirmationNumber;

		
		
		
		return TransportationJSONClient.post(context, url, requestJSON, new TransportationCallbackWrapper(handler) {
            @Override
            public void onStart() {
                super.onStart();

                Console.wtf(TAG, "pd30 " + context.getClass().getSimpleName());
                ProgressService.showProgress(context, "Reporting no show...");
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
            }

            @Override
            public void onSuccess(JSONArray response) {
                super.onSuccess(response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                ProgressService.dismissProgress();

                Console.wtf(TAG, "3 Calling for refresh");
                MainThreadEventBus bus = new MainThreadEventBus(GlobalEventBus.getInstance());
                bus.post(new TriggerJobListRefreshEvent());
            }

            @Override
            public void onFailure(String error) {
                super.onFailure(error);
            }
        });
	}
	
	
	/**
	 * Form-encoded set-destination with the full address breakdown; setDestinationOAuth sends only
	 * the formatted address and coordinates, as JSON.
	 */
	public static RequestAction setDestination(Context context, 
			String confirmationNumber, 
			Address stopAddress,
			TransportationCallback callback){
		
		RequestParams request = new RequestParams();
		request.put(ACTION, "setdestination");
		SessionManager session = new SessionManager(context);
		request.put(DRIVER_ID, session.getDriverID());
		request.put(DEVICE_ID, session.getSessionID());
		request.put("confirmationnumber", confirmationNumber);
		
		String stopStreetBuilder="";
		if(!stopAddress.getAddressLine(0).equalsIgnoreCase("Current Location"))
		{
			for(int i = 0; i<=stopAddress.getMaxAddressLineIndex(); i++)
			{
				stopStreetBuilder+=(stopStreetBuilder.length()>0?", "+stopAddress.getAddressLine(i):stopAddress.getAddressLine(i));
			}
		}
		// Empty when the first address line is "Current Location"; otherwise every line joined
		// with ", ".
		request.put("formattedaddress", stopStreetBuilder);
		request.put("housenumber", stopAddress.getSubThoroughfare());
		request.put("street", stopAddress.getThoroughfare());
		request.put("city", stopAddress.getLocality());
		request.put("state", stopAddress.getAdminArea());
		request.put("zipcode", stopAddress.getPostalCode());
		// Coordinates are six-decimal strings formatted in the default locale.
		request.put("latitude", String.format("%f", stopAddress.getLatitude()));
		request.put("longitude", String.format("%f", stopAddress.getLongitude()));
		request.put("country", stopAddress.getCountryName());
		
		return TransportationJSONClient.post(context, API_PAGE, request, callback);
	}
	
	//POST - Params: coordinate, formatted address
	public static  RequestAction setDestinationOAuth(Context context, 
			String confirmationNumber, 
			Address stopAddress,
			TransportationCallback callback){
	
				
		// The confirmation goes in the path, and the token query is appended before the JSON body
		// is built.
		String url = String.format("DRIVER/setdestination/%s", confirmationNumber);
		url = url+ getOAuthURLEnd(context);
		
		JSONObject requestJSON = new JSONObject();
		try {
				
			String stopStreetBuilder="";
			if(!stopAddress.getAddressLine(0).equalsIgnoreCase("Current Location"))
				{
						for(int i = 0; i<=stopAddress.getMaxAddressLineIndex(); i++)
						{
							stopStreetBuilder+=(stopStreetBuilder.length()>0?", "+stopAddress.getAddressLine(i):stopAddress.getAddressLine(i));
						}
				}
			// Only FormattedAddress, Latitude and Longitude are sent; the street, city and postal
			// fields of the Address are not.
			requestJSON.put("FormattedAddress", stopStreetBuilder);
			requestJSON.put("Latitude", String.format("%f", stopAddress.getLatitude()));
			requestJSON.put("Longitude", String.format("%f", stopAddress.getLongitude()));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	
		return TransportationJSONClient.post(context, url, requestJSON, callback);
	
	
	}
	
 
	
	public static  RequestAction cancelJobOAuth(Context context, 
			String confirmationNumber, 
			TransportationCallback callback){
		
		// DELETE on the reservation resource with the token query and no body.
		String url=String.format("DRIVER/reservation/%s", confirmationNumber);

		url +=getOAuthURLEnd(context);
		return TransportationJSONClient.delete(context, url, callback);
		
	}
	

    
    /**
     * Sends the image bytes as a multipart part named image, with file name image.png, plus the
     * driver ID form field. Both the raw bytes and the entity are handed to postPNG, and its int
     * result is returned unchanged.
     */
    public static  int uploadSignature(Context context, String confirmationNumber, byte[] image, TransportationCallback callback){
    	
    	SessionManager session = new SessionManager(context);
 	    RequestParams request = new RequestParams();
 	    request.put("DriverID",session.getDriverID()) ;
    	
 	    MultipartEntity multipartEntity = new MultipartEntity();
 	    ByteArrayBody byteArrayBody = new ByteArrayBody(image, ContentType.MULTIPART_FORM_DATA, "image.png");
 	    multipartEntity.addPart( "image", byteArrayBody );

        // The v2 signature path is addressed by confirmation number only and carries no token
        // query.
        String url = "v2/reservations/"+confirmationNumber+"/signature";
 	    return TransportationJSONClient.postPNG(context, url, image, multipartEntity, request, callback);
 	    
 	    
    }
    
    /**
     * Same multipart upload as uploadSignature, but the path is built from the session's driver ID
     * rather than from a reservation.
     */
    public static  int uploadDriverImage(Context context, byte[] image, TransportationCallback callback){
    	
    	SessionManager session = new SessionManager(context);
 	    RequestParams request = new RequestParams();
 	    request.put("DriverID",session.getDriverID()) ;
    	
 	    MultipartEntity multipartEntity = new MultipartEntity();
 	    ByteArrayBody byteArrayBody = new ByteArrayBody(image, ContentType.MULTIPART_FORM_DATA, "image.png");
 	    multipartEntity.addPart( "image", byteArrayBody );

        String url = "v2/driver/"+session.getDriverID()+"/image";
 	    return TransportationJSONClient.postPNG(context, url, image, multipartEntity, request, callback);
 	    
 	    
    }
    
    /**
     * Fetches the driver's image from the same v2 path the upload uses, with the token query
     * added.
     */
    public static  RequestAction getDriverImage(Context context,TransportationCallback callback){
    	
    	SessionManager session = new SessionManager(context);

        String url = "v2/driver/"+session.getDriverID()+"/image"+ getOAuthURLEnd(context);
 	    return TransportationJSONClient.get(context, url, callback);
 	    
    }
	

    /**
     * Posts a new reservation to CMA_API_PAGE with a pickup breakdown, an optional drop-off
     * breakdown, the flight and passenger details, and the session's driver and company. The
     * driver key here is spelled DriverId.
     */
    public static RequestAction createReservation(Context context, 
    	Address pickupAddress,
    	Address dropOffAddress,
    	String requestedTime,
    	String airline,
    	String flightNumber,
    	String passengerCount,
    	String firstName,
    	String lastName,
    	String customerEmail,
    	TransportationCallback callback) {

        RequestParams request = new RequestParams();
        SessionManager session = new SessionManager(context);
        request.put(ACTION, "Reservation");
        //add the pickup location
        String pickupStreetBuilder="";
 		// The pickup address must be non-null with a first line; only the drop-off below is
 		// checked for null.
 		if(!pickupAddress.getAddressLine(0).equalsIgnoreCase("Current Location"))
 		{
 			for(int i = 0; i<=pickupAddress.getMaxAddressLineIndex(); i++)
 			{
 				pickupStreetBuilder+=(pickupStreetBuilder.length()>0?", "+pickupAddress.getAddressLine(i):pickupAddress.getAddressLine(i));
 			}
        }
 		request.put("FromAddress", pickupStreetBuilder);
		request.put("FromStreetNumber", pickupAddress.getSubThoroughfare());
		request.put("FromStreet", pickupAddress.getThoroughfare());
		request.put("FromCity", pickupAddress.getLocality());
		request.put("FromState", pickupAddress.getAdminArea());
		request.put("FromZipcode", pickupAddress.getPostalCode());
    	request.put("FromCountry", pickupAddress.getCountryName());
    	request.put("FromLatitude", String.format("%f", pickupAddress.getLatitude()));
    		request.put("FromLongitude", String.format("%f", pickupAddress.getLongitude()));
    	
    	String dropOffStreetBuilder="";
		// A null drop-off skips every To* field, so only the pickup data is sent for the trip.
		if (dropOffAddress != null) {
			if(!dropOffAddress.getAddressLine(0).equalsIgnoreCase("Current Location"))
	 		{
	 			for(int i = 0; i<=dropOffAddress.getMaxAddressLineIndex(); i++)
	 			{
	 				dropOffStreetBuilder+=(dropOffStreetBuilder.length()>0?", "+dropOffAddress.getAddressLine(i):dropOffAddress.getAddressLine(i));
	 			}
	        }
	 		request.put("ToAddress", dropOffStreetBuilder);
			request.put("ToStreetNumber", dropOffAddress.getSubThoroughfare());
			request.put("ToStreet", dropOffAddress.getThoroughfare());
			
			// An empty or missing locality is replaced on the caller's Address object itself, so
			// the placeholder remains after this call returns.
			if(dropOffAddress.getLocality() == null || dropOffAddress.getLocality().matches(""))
				dropOffAddress.setLocality("Locality Placeholder");
			
			request.put("ToCity", dropOffAddress.getLocality());
			request.put("ToState", dropOffAddress.getAdminArea());
			request.put("ToZipcode", dropOffAddress.getPostalCode());
	    	request.put("ToCountry", dropOffAddress.getCountryName());
	    	request.put("ToLatitude", String.format("%f", dropOffAddress.getLatitude()));
		    request.put("ToLongitude", String.format("%f", dropOffAddress.getLongitude()));


		}
        
        request.put("RequestedTime", requestedTime);
    	request.put("Airline", airline);
    	request.put("FlightNumber", flightNumber);
    	request.put("Passengers", passengerCount);
    	request.put("FirstName", firstName);
    	request.put("LastName", lastName);
    	request.put("CustomerEmail", customerEmail);
    	request.put("DriverId", session.getDriverID());
    	
    	// Company_ID comes from the session, unlike the fixed CompanyID used by getBookInZones.
    	request.put("Company_ID", session.getCompany());
        return TransportationJSONClient.post(context, CMA_API_PAGE, request, callback);
    }
	
    //GET
    public static RequestAction getVoucherCharges(Context context, String confirmationNumber, TransportationCallback callback) {
        // The driver and version go as query parameters written into the path, for example
        // DRIVER/charges/C1?DriverID=7&VersionID=12, with no token query.
        SessionManager session = new SessionManager(context);
        String driverID = session.getDriverID();
        String versionCode = Global.versionCode;

        String url = String.format("DRIVER/charges/%s?DriverID=%s&VersionID=%s", confirmationNumber, driverID, versionCode);
        return TransportationJSONClient.get(context, url, callback);
    }
    
    public static RequestAction getVoucherChargesOAuth(Context context, String confirmationNumber, TransportationCallback callback) {
        SessionManager session = new SessionManager(context);
        String driverID = session.getDriverID();
        String versionCode = Global.versionCode;

        // v2 charges path; the token query begins with '?', so it is the only query string on this
        // URL.
        String url = String.format("v2/DRIVER/charges/%s", confirmationNumber);
        url = url+ getOAuthURLEnd(context);
        return TransportationJSONClient.get(context, url, callback);
    }
    
    public static RequestAction getAllVoucherChargesOAuth(Context context, String confirmationNumber, TransportationCallback callback) {
        SessionManager session = new SessionManager(context);
        String driverID = session.getDriverID();
        String versionCode = Global.versionCode;

        // Pricing lookup for the confirmation, authorised only by the appended token query.
        String url = String.format("DRIVER/pricing/%s", confirmationNumber);
        url = url+ getOAuthURLEnd(context);
        return TransportationJSONClient.get(context, url, callback);
    }
    
    /**
     * Returns the query that authorises OAuth calls. It checks, in order, the model in
     * Global.authorizeModel, then the token stored in the session, and only when both are absent
     * does it start a login with the stored email and password.
     */
    public static String getOAuthURLEnd(Context context){
    	SessionManager session = new SessionManager(context);

    	String urlEnd;
		if(Global.authorizeModel==null){
			if(session.getKeyAccessToken()==null){
				// On success the model is stored in Global.authorizeModel, so later calls take the
				// first branch; on failure the global stays null and nothing is reported here.
				RequestAction loginRequestAction =LoginProvider.login(context,
						session.getEmail(),
                    	session.getPassword(),
                      new LoginProvider.Callback() {

                          @Override
                          public void onLoginSuccess(AuthorizeModel authorizeModel, String responseBody) {
                              Global.authorizeModel = authorizeModel;
                          }

                          @Override
                          public void onLoginFailure(LoginException loginException) {

                          }
                      });
				
				// The token is read from the global the success callback fills. If the request has
				// not finished, or failed and left the global unset, this branch is not taken.
				if(loginRequestAction.isRequestFinished() && Global.authorizeModel!=null){
					//API: For GET with OAuth
					urlEnd = "?access_token="+Global.authorizeModel.getAccessToken()+"&state="+Global.authorizeModel.getState();
				}else{
					// Fallback query with a placeholder token and an empty state, returned
					// whenever no model is available at this point.
					urlEnd = "?access_token=_&state=";
				}
			}else{
				// The session's stored token and state are used as they are; this branch starts no
				// login.
				urlEnd = "?access_token="+session.getKeyAccessToken()+"&state="+session.getKeyState();
			}
		}else{
		// Reached whenever a model is already held globally, even one set by an earlier call's
		// login callback.
		urlEnd = "?access_token="+Global.authorizeModel.getAccessToken()+"&state="+Global.authorizeModel.getState();
		}
		return urlEnd;
    }
    
  //PUT
    //Params: Email
    public static RequestAction updateProfileEmail(Context context, String email, TransportationCallback callback){
		 
    	// PUT to DRIVER/profile with the token query and a JSON body holding only Email.
    	String url="DRIVER/profile"+getOAuthURLEnd(context);
		 
    	JSONObject requestJSON = new JSONObject();
        try {
			requestJSON.put("Email", email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
         
 	    return TransportationJSONClient.put(context, url, requestJSON,callback);
	} 
    
  
  //GET
	public static  RequestAction getReservationCommentsOAuth(Context context, String confirmationNumber, TransportationCallback callback){
		 
	    // GET of the reservation's comments, with the token query appended to the formatted path.
	    String url=String.format("DRIVER/reservation/%s/comments", confirmationNumber);
	    url+=getOAuthURLEnd(context);
	    return TransportationJSONClient.get(context, url, callback);
	} 
  
  
  //POST Params: DriverID, Comments, Dictionary{ID:Value}
    public static RequestAction setVoucherChargesOAuth(Context context, 
			 final String confirmationNumber,
			 String comments,
			 HashMap<Integer, Double> chargesMap,
			 TransportationCallback callback){


        // Posts the charge map as a JSON array of ID and Value objects, plus the driver ID and
        // comments, to the charges path with the token query. For example, an entry mapping 3 to
        // 12.5 becomes Charges [{ID:3, Value:12.5}].
        SessionManager session = new SessionManager(context);
        final String driverID = session.getDriverID();
        String url;
        
        url = String.format("DRIVER/charges/%s", confirmationNumber);
        url+=getOAuthURLEnd(context);
        
		
        final JSONObject payload = new JSONObject();

        try
        {
            payload.put("DriverID", driverID);

            JSONArray chargeArray = new JSONArray();
            Set<Integer> chargeArrayKeys = chargesMap.keySet();


            // The array follows HashMap key order, which is unspecified, so the server receives
            // the charges in no fixed order.
            for(Integer chargeID:chargeArrayKeys)
            {
                // Unboxes the Double; a null value for a key throws, the catch below swallows it,
                // and the payload then has no Charges or Comments.
                double thisCharge = chargesMap.get(chargeID);
                JSONObject element = new JSONObject();

                element.put("ID", chargeID);
                element.put("Value", thisCharge);
                chargeArray.put(element);
            }


            //add chargeArray to the payload
            payload.put("Charges", chargeArray);
            payload.put("Comments", comments);
        }
        catch (Exception e)
        {
        }
        
        // Logs the whole payload before sending.
        Console.wtf(TAG, "973 " + payload.toString());

        // The wrapper's onSuccess override adds nothing beyond super, so the caller's callback
        // sees the same events.
        return TransportationJSONClient.post(context, url, payload, new TransportationCallbackWrapper(callback) {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
            }
        });
		
	}
    
  //POST Params: DriverID, Comments, Dictionary{ID:Value}
  public static RequestAction setVoucherCharges(Context context, 
			 String confirmationNumber,
			 String comments,
			 HashMap<Integer, Double> chargesMap,
			 TransportationCallback callback){


      // Builds the same payload as setVoucherChargesOAuth and posts it to the charges path without
      // the token query.
      SessionManager session = new SessionManager(context);
      final String driverID = session.getDriverID();
      String url;
      
      url = String.format("DRIVER/charges/%s", confirmationNumber);
      
		
      final JSONObject payload = new JSONObject();

      try
      {
          payload.put("DriverID", driverID);

          JSONArray chargeArray = new JSONArray();
          Set<Integer> chargeArrayKeys = chargesMap.keySet();


          for(Integer chargeID:chargeArrayKeys)
          {
              double thisCharge = chargesMap.get(chargeID);
              JSONObject element = new JSONObject();

              element.put("ID", chargeID);
              element.put("Value", thisCharge);
              chargeArray.put(element);
          }


          //add chargeArray to the payload
          payload.put("Charges", chargeArray);
          payload.put("Comments", comments);
      }
      catch (Exception e)
      {
      }
      
      Console.wtf(TAG, "973 " + payload.toString());

      return TransportationJSONClient.post(context, url, payload, new TransportationCallbackWrapper(callback) {
          @Override
          public void onSuccess(JSONObject response) {
              super.onSuccess(response);
          }
      });
		
	}
    
    
    
}
