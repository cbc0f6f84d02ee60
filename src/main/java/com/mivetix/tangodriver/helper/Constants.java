/*
 * Shared string constants: an encryption key value and the field names used for device, driver,
 * location, speed, ride, timestamp and comment data.
 */
package com.mivetix.tangodriver.helper;

public interface Constants {
	public static String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY"; // Encryption key

	public static String DEVICE_ID = "DeviceID";
	public static String DRIVER_ID = "DriverID";
	public static String LONGITUDE = "Longitude";
	public static String LATITUDE = "Latitude";
	public static String CONFIRMATION_NUMBER = "ConfirmationNumber";
	public static String SPEED = "Speed";
	public static String GPS = "GPS";
	public static String TIME_STAMP = "TimeStamp";
	public static String COMMENT = "Comment";
}
