/*
 * Holds library-wide values as public static, non-final fields, so callers can reassign the source
 * key, PIN and sandbox flag at runtime.
 */
package com.talvilin.library.payment;

public class PaymentLibraryConstants {
    public static String SOURCE_KEY = "########################";
    public static String SOURCE_PIN = "#######";
    public static boolean SANDBOX_MODE = true;

    public static String TRANSACTION_REQUEST = "TRANSACTION_REQUEST";
    public static String TRANSACTION_RESPONSE = "TRANSACTION_RESPONSE";
    public static String GATEWAY_EXCEPTION = "GATEWAY_EXCEPTION";

}
