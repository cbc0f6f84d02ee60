// Stand-in for the payment gateway SDK (com.talvilin.sdk), which is not served. It contacts no
// gateway and always declines.
package com.talvilin.sdk;

import com.talvilin.sdk.classes.TransactionRequest;
import com.talvilin.sdk.classes.TransactionResponse;

/**
 * Sends transaction requests for a merchant source (key and PIN), to the sandbox or the live
 * gateway.
 */
public class PaymentGateway {

    private final String sourceKey;
    private final String sourcePin;
    private final boolean sandbox;

    public PaymentGateway(String sourceKey, String sourcePin, boolean sandbox) {
        this.sourceKey = sourceKey;
        this.sourcePin = sourcePin;
        this.sandbox = sandbox;
    }

    /**
     * Answers at once: there is no gateway behind the stand-in, so every request is declined.
     */
    public TransactionResponse processTransaction(TransactionRequest request) throws GatewayException {
        return new TransactionResponse(TransactionResponse.STATUS_DECLINED,
                request.getCommand() + " declined: payment processing is not available");
    }
}
