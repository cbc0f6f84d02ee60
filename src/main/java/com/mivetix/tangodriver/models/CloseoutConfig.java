/*
 * Holds the two closeout switches read from a config JSON object: whether closeout is required and
 * whether a signature must be captured.
 */
package com.mivetix.tangodriver.models;

import com.mivetix.tangodriver.helper.Console;

import java.io.Serializable;

import org.json.JSONObject;

public class CloseoutConfig implements Serializable {

    protected boolean requireCloseout;
    protected boolean requireSignatureCapture;

    public CloseoutConfig(JSONObject configObj) {
        Console.d("CloseoutConfig", "config obj: " + configObj);
        // The whole config object is logged first; a missing key falls back to requiring closeout
        // but not a signature.
        requireCloseout = configObj.optBoolean("RequireCloseOut", true);
        requireSignatureCapture = configObj.optBoolean("RequireCloseoutSignature", false);
    }


    // getters

    public boolean isRequireCloseout() { return requireCloseout; }

    public boolean isRequireSignatureCapture() { return requireSignatureCapture; }
}
