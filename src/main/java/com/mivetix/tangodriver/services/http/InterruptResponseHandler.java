/*
 * Library JSON response handler extended with cancellation, a finished-state query and a hook that
 * is called once a request has been sent.
 */
package com.mivetix.tangodriver.services.http;

import com.loopj.android.http.JsonHttpResponseHandler;

public abstract class InterruptResponseHandler extends JsonHttpResponseHandler
{
	public abstract void interruptRequest();

	public abstract boolean isFinished();

	public abstract void onRequestSent();
}
