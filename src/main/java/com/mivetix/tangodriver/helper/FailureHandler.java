/*
 * Turns a failure into a short message for display. HTTP status errors map to fixed texts, common
 * network exceptions map to connection or timeout texts, and anything else falls back to the
 * supplied error text or the exception's own message. The one-argument overload passes the
 * exception's message as that fallback text.
 */
package com.mivetix.tangodriver.helper;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;

public class FailureHandler {

    private static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";

    private static final String TAG = "Failure Handler";

    private static final int BAD_GATEWAY = 502;

    private static final int INTERNAL_SERVER_ERROR = 500;

    private static final int NOT_IMPLEMENTED = 501;

    private static final int SERVICE_UNAVAILABLE = 503;

    /**
     * Catches wrapped failures whose message names the unknown-host exception even though the
     * exception itself is of another type.
     */
    private static boolean isUnknownHostException(Throwable exception) {
        String message = exception.getMessage();

        return message != null
                && message.length() > 0
                && message.contains(FailureHandler.UNKNOWN_HOST_EXCEPTION);
    }

    public static String getMessage(Throwable exception) {
        return FailureHandler.getMessage(exception, exception.getMessage());
    }


    private static boolean isEmptyString(String string){
        return string == null || string.length() == 0;
    }

    /**
     * HttpResponseException is checked before IOException because the Apache class is itself an
     * IOException; in the other order, every status error would land in the connection branch. The
     * fallback text is used only outside the HTTP branch, so a 404 yields Unknown status code: 404
     * whatever errorResponse holds.
     */
    public static String getMessage(Throwable exception, String errorResponse) {
        String result;

        if (isEmptyString(errorResponse)) {
            errorResponse = exception.getMessage();
        }

        if(exception instanceof HttpResponseException){
            HttpResponseException httpException = ((HttpResponseException)exception);
            int statusCode = httpException.getStatusCode();

            switch (statusCode) {
            case INTERNAL_SERVER_ERROR:

                // Only a 500 status hides the progress indicator as a side effect; other codes
                // leave it as it is.
                ProgressService.dismissProgress();

                result = "Internal server error";
                break;

            case NOT_IMPLEMENTED:

                result = "Not implemented";
                break;

            case BAD_GATEWAY:

                result = "Server not available";
                break;

            case SERVICE_UNAVAILABLE:

                result = "Service unavailable";
                break;

            default:
                result = "Unknown status code: " + statusCode;
                break;
            }

        }else if(exception instanceof IOException){
            if (exception instanceof UnknownHostException
                    || FailureHandler.isUnknownHostException(exception)
                    || exception instanceof HttpHostConnectException) {
                // Host-resolution failures and refused connections are both reported as missing
                // connectivity.
                result = "No internet connection";
            }else if (exception instanceof ConnectTimeoutException || exception instanceof SocketTimeoutException) {
                result = "Timed out to connect to server";
            }else{
                if (isEmptyString(errorResponse)) {
                    result = "Connection problem";
                }else{
                    result = errorResponse;
                }
            }
        }else{
            if (isEmptyString(errorResponse)) {
                result = "Unhandled exception";
            }else{
                result = errorResponse;
            }
        }

        return result;
    }
}
