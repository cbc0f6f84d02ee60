/*
 * Offers simple overridable callbacks and converts them into a library response handler through
 * toAsyncHandler. The adapter tracks a request state so that only the first of success, failure or
 * timeout reaches the callbacks. It arms the timeout when HttpClientProvider calls onRequestSent.
 * The base callbacks do nothing, so subclasses override only the ones they need.
 */
package com.mivetix.tangodriver.services.http;

import com.mivetix.tangodriver.helper.FailureHandler;
import com.mivetix.tangodriver.helper.UIThreadProvider;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class InternalJsonResponseHandler
{

	private static final String TAG = "Internal Json Response Handler";
	/**
	 * Also used when toAsyncHandler gets a timeout of zero or less; for example, toAsyncHandler(0)
	 * waits 60000 ms.
	 */
	private static final int DEFAULT_REQUEST_TIMEOUT = 60000;

	public InternalJsonResponseHandler()
	{

	}

	public void onStart()
	{

	}

	public void onSuccess(JSONObject response)
	{

	}

	public void onSuccess(JSONArray response)
	{

	}

	public void onFailure(String message)
	{

	}

	public void onFinish()
	{

	}

	public final InterruptResponseHandler toAsyncHandler()
	{
		return toAsyncHandler(DEFAULT_REQUEST_TIMEOUT);
	}

	public final InterruptResponseHandler toAsyncHandler(final int timeout)
	{
		final InternalJsonResponseHandler handler = this;

		return new InterruptResponseHandler()
		{
			// Starts at 0, which equals STATE_IN_PROCESS, so callbacks pass through even before
			// onRequestSent runs.
			private int mRequestState;
			// Set when the timeout has ended the request and called onFinish itself.
			private boolean mTimedOut;

			@Override
			public void onStart()
			{
				if (mRequestState != RequestAction.STATE_FINISHED)
				{
					handler.onStart();
				}
			}

			@Override
			public void onSuccess(JSONObject response)
			{
				// Setting the state before delegating makes this the only outcome delivered; a
				// later failure or timeout is ignored.
				if (mRequestState != RequestAction.STATE_FINISHED)
				{
					mRequestState = RequestAction.STATE_FINISHED;
					handler.onSuccess(response);
				}
			}

			@Override
			public void onSuccess(JSONArray response)
			{
				if (mRequestState != RequestAction.STATE_FINISHED)
				{
					mRequestState = RequestAction.STATE_FINISHED;
					handler.onSuccess(response);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
			{
				if (mRequestState != RequestAction.STATE_FINISHED)
				{
					mRequestState = RequestAction.STATE_FINISHED;
					
					String message = FailureHandler.getMessage(throwable, responseString);
					
					handler.onFailure(message);
				}
			}

			@Override
			public void onFinish()
			{
				// After a timeout the runnable has already called onFinish, so the library's own
				// finish call is dropped to avoid a second call.
				if (!mTimedOut)
				{
					handler.onFinish();
				}
			}

			@Override
			public void onRequestSent()
			{
				// Each call arms a fresh delayed check; if a response finishes the request first,
				// the check finds STATE_FINISHED and does nothing.
				mRequestState = RequestAction.STATE_IN_PROCESS;
				// Report a timeout failure if no response has arrived in time
				UIThreadProvider.postActionDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (mRequestState != RequestAction.STATE_FINISHED)
						{
							mRequestState = RequestAction.STATE_FINISHED;
							mTimedOut = true;
							// On timeout, onFinish is delivered before onFailure, the reverse of
							// the library's usual order.
							handler.onFinish();
							handler.onFailure("Response timeout");
						}
					}
				}, timeout > 0 ? timeout : DEFAULT_REQUEST_TIMEOUT);
			}

			@Override
			public void interruptRequest()
			{
				// This only changes state and does not stop the HTTP call; it silences later
				// success, failure and timeout callbacks.
				mRequestState = RequestAction.STATE_FINISHED;
			}

			@Override
			public boolean isFinished()
			{
				return mRequestState == RequestAction.STATE_FINISHED;
			}
		};
	}
}
