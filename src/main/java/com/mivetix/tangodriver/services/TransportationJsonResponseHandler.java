/*
 * Turns raw JSON responses into TransportationCallback calls. onStart, onFailure and onFinish pass
 * straight through, while onSuccess opens the server envelope: Result.Status decides success, Data
 * carries the payload and Result.Message the failure text. TransportationCallback supplies empty
 * defaults, so callers override only the events they need. TransportationCallbackWrapper forwards
 * every event to an inner callback, so a subclass can intercept some events and keep the rest.
 */
package com.mivetix.tangodriver.services;

import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.services.http.InternalJsonResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportationJsonResponseHandler extends
		InternalJsonResponseHandler {

	private static final String TAG = "Transportation Response Handler";
	private static final String RESULT = "Result";
	private static final String STATUS = "Status";
	private static final String MESSAGE = "Message";
	private static final String DATA = "Data";
	
	private TransportationCallback mTransportationCallback;
	@SuppressWarnings("unused")
	private String mRequestURL;
	
	public TransportationJsonResponseHandler(String requestURL,
			TransportationCallback transportationCallback) {
		this.mTransportationCallback = transportationCallback;
		this.mRequestURL = requestURL;
	}
	
	@Override
    public void onStart() {
        mTransportationCallback.onStart();
    }
	
	@Override
	public void onSuccess(JSONObject response) {
		TransportationCallback callback = mTransportationCallback;
		Console.wtf(TAG, "http response: " + response.toString());
		try {
			// Error-handling: check status, return all non-success messages to 'failure'
			JSONObject result = response.getJSONObject(RESULT);
			// optBoolean gives false for a missing or non-boolean Status, so such responses take
			// the failure branch. Example: {"Result":{"Status":true},"Data":[1,2]} calls
			// onSuccess(JSONArray) and then onSuccess(JSONArray, raw text).
			if (result.optBoolean(STATUS)) {
				
				Object data = response.opt(DATA);
				if (data instanceof JSONObject) {
					// Both object overloads are called, first without and then with the raw text,
					// so a callback overriding both sees the data twice.
					callback.onSuccess((JSONObject) data);
					callback.onSuccess((JSONObject) data, response.toString());
				} else if (data instanceof JSONArray) {
					callback.onSuccess((JSONArray) data);
					callback.onSuccess((JSONArray) data, response.toString());
				} else {
					// Data missing, JSON null or a plain value: the whole raw response is passed
					// as the message.
					callback.onSuccess(response.toString());
				}
			} else {
				// getString throws when Message is missing, which ends in the generic failure
				// below instead.
				String message = result.getString(MESSAGE);
				callback.onFailure(message);
			}
		} catch (JSONException e) {
			// Reached when Result is missing or not an object, or when a failed Result has no
			// Message.
			callback.onFailure("Unexpected server response");
		}
	}
	
	@Override
    public void onFailure(String message) {
        mTransportationCallback.onFailure(message);
    }
	
	@Override
	public void onFinish() {
		mTransportationCallback.onFinish();
	}

	/**
	 * Every method is an empty default, so a subclass overrides only what it handles.
	 */
	public static abstract class TransportationCallback {
		
		public void onStart(){}
		
		public void onSuccess(JSONObject data) {}
		public void onSuccess(JSONObject data, String rawResponse) {}
		public void onSuccess(JSONArray data) {}
		public void onSuccess(JSONArray data, String rawResponse) {}
		public void onSuccess(String message) {}
		public void onFailure(String message) {}
		public void onFinish() {}
	}
	
	/**
	 * Declared abstract, so it is used through subclasses; an override that calls super still
	 * reaches the wrapped callback.
	 */
	public static abstract class TransportationCallbackWrapper extends
			TransportationCallback {
		
		private TransportationCallback mCallback;
		
		public TransportationCallbackWrapper(
				TransportationCallback callback) {
			this.mCallback = callback;
		}

		@Override
		public void onStart() {
			mCallback.onStart();
		}

		@Override
		public void onSuccess(JSONObject data) {
			mCallback.onSuccess(data);
		}

		@Override
		public void onSuccess(JSONObject data, String rawResponse) {
			mCallback.onSuccess(data, rawResponse);			
		}

		@Override
		public void onSuccess(JSONArray data) {
			mCallback.onSuccess(data);	
		}

		@Override
		public void onSuccess(JSONArray data, String rawResponse) {
			mCallback.onSuccess(data, rawResponse);
		}
		
		@Override
		public void onSuccess(String message) {
			mCallback.onSuccess(message);
		}
		
		@Override
		public void onFailure(String message) {
			this.mCallback.onFailure(message);
		}

		@Override
		public void onFinish() {
			this.mCallback.onFinish();
		}
	}
}
