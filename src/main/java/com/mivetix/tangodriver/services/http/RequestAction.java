/*
 * Handle returned for each request; the two constants are the state values that the adapter in
 * InternalJsonResponseHandler stores.
 */
package com.mivetix.tangodriver.services.http;

/**
 * Interface used for requests cancellation
 * 
 */
public interface RequestAction
{
	public static final int STATE_IN_PROCESS = 0;
	public static final int STATE_FINISHED = 1;

	public boolean isRequestFinished();

	public void interruptRequest();
}
