/*
 * Holds key strings, fixed development coordinates, and the API and socket URLs the app connects
 * to. The URLs start as literals, but a static block replaces them at class load with those of the
 * selected Server entry unless system properties override them. The getters then return whatever
 * that block set.
 */
package com.mivetix.tangodriver.res;

public class TransitDriverResources {

	static public final boolean DEVELOPMENT_MODE = false;

	public static final String EXTRA_DISMISS_REJECT = "EXTRA_DISMISS_REJECT";
	public static final String EXTRA_RIDE = "EXTRA_RIDE";
	public static final String EXTRA_CHARGES_COLLECTION = "EXTRA_CHARGES_COLLECTION";
	public static final String EXTRA_COMMAND = "EXTRA_COMMAND";
	public static final String EXTRA_TIMEOUT = "EXTRA_TIMEOUT";
	
	public static final String EXTRA_TOTAL = "EXTRA_TOTAL";
	public static final String EXTRA_TIP = "EXTRA_TIP";
	public static final String EXTRA_CONFIRMATION = "EXTRA_CONFIRMATION";
	public static final String EXTRA_CC_ID = "EXTRA_CC_ID";
	public static final String EXTRA_ADDRESS = "EXTRA_ADDRESS";
	public static final String EXTRA_CLOSEOUT_MODEL = "EXTRA_CLOSEOUT_MODEL";
	public static final String EXTRA_VOUCHER = "EXTRA_VOUCHER";

	public static final double LATITUDE_FOR_DEVELOPMENT = 40.678856;
	public static final double LONGITUDE_FOR_DEVELOPMENT = -73.990240;

    /**
     * These literals are replaced in the static block during class loading, before other code can
     * read them.
     */
    public static String API_URL = "https://my.driverservice.example/";
    public static String SOCKET_URL = "ws://my.driverservice.example:9000/driverService";

	/**
	 * Chooses which Server entry supplies the default URLs; changing it switches both URLs at
	 * once, but only takes effect at class load.
	 */
	private static Server mCurrentServer = Server.MY;

	// The selected server overrides the default URLs.
	static {
        // Static initializers run in textual order, so mCurrentServer must be declared above this
        // block. The values here replace the literal defaults. With MY, the socket becomes the
        // secure wss URL on port 9443. The system properties tangodriver.api_url and
        // tangodriver.socket_url, when set, point the app at another server.
        API_URL = System.getProperty("tangodriver.api_url", mCurrentServer.mApiURL);
        SOCKET_URL = System.getProperty("tangodriver.socket_url", mCurrentServer.mSocketURL);
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private TransitDriverResources() {
    }

    /**
     * Returns the value set by the static block, not the literal default above.
     */
    public static String getSOCKET_URL(){
		return SOCKET_URL;
	}

	public static String getAPI_URL() {
		return API_URL;
	}

	public static Server getmCurrentServer() {
		return mCurrentServer;
	}

	/**
	 * Each entry bundles an API base URL, a socket URL and a driver image base URL, which may be
	 * empty.
	 */
	public enum Server {
		DEV ("https://dev.driverservice.example/",
				"wss://dev.driverservice.example:9443/driverServiceSecure",
				"https://dev.driverservice.example/DriverImages"),

		STAGING ("https://staging-api.driverservice.example/",
				"wss://staging-api.driverservice.example:9443/driverServiceSecure",
				""),

		PHOTON ("https://photon.driverservice.example/",
				"wss://photon.driverservice.example:9443/driverServiceSecure",
				"https://photon.driverservice.example/DriverImages"),

		LOCAL ("http://local.driverservice.example/",
				"ws://local.driverservice.example:9000/driverServiceSecure",
				"http://local.driverservice.example/DriverImages"),

		MY	("https://my.driverservice.example/",
				"wss://api.driverservice.example:9443/driverServiceSecure",
				"");

		private String mApiURL, mSocketURL, mDriverImageURL;

		Server(String apiURL, String socketURL, String driverImageURL) {
			mApiURL = apiURL;
			mSocketURL = socketURL;
			mDriverImageURL = driverImageURL;
		}
	}

}
