/*
 * Collects device, network and app-package details into a JSON object and hands it out as a
 * single-quoted string. init must run first: it fills the static metadata. getMeta formats that
 * metadata once and caches the string, so a later init does not change what getMeta returns. Every
 * value passes through processValue, so missing or empty values read as "unknown". init also
 * stores the package version code in Global.versionCode.
 */
package com.mivetix.tangodriver.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONObject;

public class DeviceInfo {
	
	/**
	 * Cached result of getMeta; set on the first call and never cleared.
	 */
	private static String mMetaString;
	private static JSONObject mMetadata;

	private static String UNKNOWN = "unknown";

	public final static String MANUFACTURER = "manufacture";
	public final static String API_LEVEL = "api_level";
	public final static String RELEASE = "release";
	public final static String IP_V4 = "ip_v4";
	public final static String IP_V6 = "ip_v6";
	
	public final static String CPU_ABI = "cpu_abi";
	
	public final static String DEVICE_ID = "device_id";
	
	public final static String SUBSCRIBER_ID = "subscriber_id";
	public final static String SOFTWARE_VERSION = "software_version";
	
	public final static String NETWORK_COUNTRY = "network_country";
	public final static String NETWORK_OPERATOR_ID = "network_operator_id";
	public final static String NETWORK_NAME = "network_name";
	public final static String VERSION_NAME = "version_name";
	public final static String VERSION_CODE = "version_code";
	
	public final static String BRAND = "brand";
	
	public final static String SOURCE_ID = "4"; 
	
	/**
	 * Null and empty strings become "unknown"; any other object becomes its toString text. For
	 * example, SDK_INT 19 becomes "19".
	 */
	private static String processValue(Object object) {
		if (object != null) {
			// Empty strings count as unknown
			if (object instanceof String) {
				String value = (String)object;
				if (value.isEmpty()) {
					object = UNKNOWN;
				}
			}
			object = object.toString();
		} else {
			object = UNKNOWN;
		}
		return (String) object;
	}
	
	/**
	 * If a step throws, the error is printed and the keys put so far are kept, because the partly
	 * filled object is still stored below.
	 */
	public static void init(Context context) {
		JSONObject metadata = new JSONObject();
		
		// Fall back to a global context
		if (context == null) {
			context = Global.appContext;
		}
		if (context == null) {
			context = Global.homeContext;
		}
		if (context == null) {
			context = Global.visibleContext;
		}
		
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);			
			metadata.put(MANUFACTURER, processValue(Build.MANUFACTURER));
			metadata.put(API_LEVEL, processValue(Build.VERSION.SDK_INT));
			metadata.put(RELEASE, processValue(Build.VERSION.RELEASE));
			metadata.put(IP_V4, processValue(getIPAddress(true)));
			metadata.put(IP_V6, processValue(getIPAddress(false)));
			metadata.put(DEVICE_ID, processValue(telephonyManager.getDeviceId()));
			metadata.put(SUBSCRIBER_ID, processValue(telephonyManager.getSubscriberId()));
			metadata.put(SOFTWARE_VERSION, processValue(telephonyManager.getDeviceSoftwareVersion()));
			metadata.put(NETWORK_COUNTRY, processValue(telephonyManager.getNetworkCountryIso()));
			metadata.put(NETWORK_OPERATOR_ID, processValue(telephonyManager.getNetworkOperator()));
			metadata.put(NETWORK_NAME, processValue(telephonyManager.getNetworkOperatorName()));
			
			metadata.put(VERSION_NAME, processValue(getVersionName(context)));
			metadata.put(VERSION_CODE, processValue(getVersionCode(context)));
			// Queries the package manager a second time; a failed lookup stores "unknown" here.
			Global.versionCode = processValue(getVersionCode(context));
			metadata.put(CPU_ABI, processValue(Build.CPU_ABI));
			metadata.put(BRAND, processValue(Build.BRAND));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mMetadata = metadata;
	}

	/**
	 * Wraps the JSON text in single quotes, so {"brand":"x"} becomes '{"brand":"x"}'. It is
	 * computed only on the first call.
	 */
	public static String getMeta() {
		if (mMetaString == null) {
			DeviceInfo.mMetaString = String.format("'%s'", mMetadata.toString());
		}
		return mMetaString;
	}

	/**
	 * Walks every network interface and returns the first non-loopback address of the requested
	 * family, uppercased. For IPv6 any zone suffix after '%' is cut, so "FE80::1%WLAN0" becomes
	 * "FE80::1". Returns null when nothing matches or the enumeration throws.
	 */
	private static String getIPAddress(boolean useIPv4) {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface networkInterface : interfaces) {
				List<InetAddress> inetAddresses = Collections.list(networkInterface.getInetAddresses());
				for (InetAddress inetAddress : inetAddresses) {
					if (!inetAddress.isLoopbackAddress()) {
						String inetAddressString = inetAddress.getHostAddress();
						inetAddressString = inetAddressString.toUpperCase();
						boolean inetAddressIsIPv4 = InetAddressUtils.isIPv4Address(inetAddressString);
						if (useIPv4) {
							if (inetAddressIsIPv4) {
								return inetAddressString;
							}
						} else {
							if (!inetAddressIsIPv4) {
								int index = inetAddressString.indexOf('%');
								if (index != -1) {
									inetAddressString = inetAddressString.substring(0, index);
								}
								return inetAddressString;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads this package's versionName from the package manager; returns null if the lookup
	 * throws.
	 */
	private static String getVersionName(Context context) {
		String versionName = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * Reads this package's versionCode the same way; returns null, not 0, if the lookup throws.
	 */
	public static Integer getVersionCode(Context context) {
		Integer versionCode = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}
}
