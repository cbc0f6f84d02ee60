package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult, which is not served for this build: the
 * stand-in APIs answer at once, so the result is known when it is made.
 */
public class PendingResult<R> {
    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}
