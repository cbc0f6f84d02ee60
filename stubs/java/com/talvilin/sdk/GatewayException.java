// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk;

/**
 * A request the gateway could not process (the transaction was not answered).
 */
public class GatewayException extends Exception {

    public GatewayException(String message) {
        super(message);
    }
}
