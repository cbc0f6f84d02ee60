/*
 * Static HTTP helper for the app's backend. Each get, post, put and delete overload subclasses
 * RequestContainer inline: the container prefixes API_URL to the relative URL, wraps the caller's
 * TransportationCallback in a new TransportationJsonResponseHandler and calls invokeRequest. The
 * invokeRequest body picks the client method and hands it to HttpClientProvider.sendHttpRequest,
 * whose RequestAction is returned to the caller. Login state lives as cookies in the static
 * PersistentCookieStore, written by setSession and read by getSessionId and getUserId. postPNG
 * skips this path and uploads on its own thread, and only the JSON and postPNG overloads use their
 * Context argument.
 */
package com.mivetix.tangodriver.services;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.mivetix.tangodriver.application.TransitDriverApplication;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.res.TransitDriverResources;
import com.mivetix.tangodriver.services.TransportationJsonResponseHandler.TransportationCallback;
import com.mivetix.tangodriver.services.http.HttpClientProvider;
import com.mivetix.tangodriver.services.http.HttpClientProvider.AsyncHttpClientWrapper;
import com.mivetix.tangodriver.services.http.HttpRequestContainer;
import com.mivetix.tangodriver.services.http.InterruptResponseHandler;
import com.mivetix.tangodriver.services.http.RequestAction;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONObject;

public class TransportationJSONClient {

	private static final String JSON_CONTENT_TYPE = "application/json";
	private static final String TAG = "Transportation JSON Client";
	/**
	 * Opened on the application's context when this class is first used.
	 */
	private static PersistentCookieStore cookieStore = new PersistentCookieStore(TransitDriverApplication.getContext());

	/**
	 * Returns the value of the first cookie named sessionId, compared ignoring case and regardless
	 * of domain or path; null when there is none, as after clearSession.
	 */
	public static String getSessionId() {
		for (Cookie c : cookieStore.getCookies()) {
			if (c.getName().equalsIgnoreCase("sessionId")) {
				return c.getValue();
			}
		}
		
		return null;
	}

	/**
	 * Same lookup as getSessionId, for the name userid.
	 */
	public static String getUserId() {
		for (Cookie c : cookieStore.getCookies()) {
			if (c.getName().equalsIgnoreCase("userid")) {
				return c.getValue();
			}
		}

		return null;
	}
	
	/**
	 * Replaces all stored cookies with exactly three: vip, userid and sessionId. Clearing first
	 * means the getters above can only return values set by this call.
	 */
	public static void setSession(String vip, String userId,
			String sessionId) {
		clearSession();
		
		BasicClientCookie vipCookie = new BasicClientCookie("vip", vip);
		// Each cookie is version 1 and scoped to the backend domain with path /, so it covers
		// every request path there.
		vipCookie.setVersion(1);
		vipCookie.setDomain("driver-backend.example");
		vipCookie.setPath("/");
		cookieStore.addCookie(vipCookie);
		
		BasicClientCookie userIdCookie = new BasicClientCookie("userid", userId);
		userIdCookie.setVersion(1);
		userIdCookie.setDomain("driver-backend.example");
		userIdCookie.setPath("/");
		cookieStore.addCookie(userIdCookie);
		
		BasicClientCookie sessionIdCookie = new BasicClientCookie("sessionId",
				sessionId);
		sessionIdCookie.setVersion(1);
		sessionIdCookie.setDomain("driver-backend.example");
		sessionIdCookie.setPath("/");
		cookieStore.addCookie(sessionIdCookie);
	}

	/**
	 * Empties the whole store, not only the three session cookies.
	 */
	public static void clearSession() {
		cookieStore.clear();
	}
	
	/*
	 * GET 
	 */

	public static RequestAction get(Context context, String url, final TransportationCallback callback) {
		// invokeRequest receives the already absolute URL and the adapted response handler; only
		// the client call differs between the overloads.
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.get(requestURL, handler);
					}
				});
			}
		};
		
		// The request is handed to HttpClientProvider during this call; its outcome reaches the
		// callback through the response handler.
		return request.sendRequest();
	}
	
	public static RequestAction get(Context context, String url, final RequestParams params,
			final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.get(requestURL, params, handler);
					}
				});
			}
		};
		
		return request.sendRequest();
	}
	
	/*
	 * POST
	 */
	
	public static RequestAction post(Context context, String url, final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.post(requestURL, handler);
					}
				});
			}
		};
		
		return request.sendRequest();
	}

	// Params only
	public static RequestAction post(Context context, String url, final RequestParams params,
			final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						Console.wtf(TAG, "URL" + requestURL);
						return client.post(requestURL, params, handler);
					}
				});
			}
		};
		
		return request.sendRequest();
	}

	// Uploads the multipart entity on a background thread
	public static int postPNG(final Context context, final String url, final byte[] bytes, final MultipartEntity entity, final RequestParams params,
							  final TransportationCallback callback) {

		// This path uses its own DefaultHttpClient instead of HttpClientProvider. The URL is
		// API_URL + url + the OAuth suffix. Only entity is sent; bytes and params are not
		// used. Every callback runs on this worker thread.
		final Thread pngThread = new Thread(new Runnable() {
			// Callback order on this thread: onStart, then onSuccess or onFailure, then onFinish,
			// which still runs after an exception because the catch does not rethrow.
			@Override
			public void run() {
				callback.onStart();
				try {
					HttpClient client = new DefaultHttpClient();
					// The OAuth suffix is looked up with the given context at send time, on this
					// worker thread.
					HttpPost postRequest = new HttpPost(TransitDriverResources.API_URL + url + TransportationJSONClientUsage.getOAuthURLEnd(context));
					postRequest.setEntity(entity);

					HttpResponse response = client.execute(postRequest);

					// readLine strips line breaks, so a multi-line body is joined into one string
					// with no separators.
					BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

					String line;
					StringBuilder responseText = new StringBuilder();

					while ((line= reader.readLine()) != null) {
						responseText = responseText.append(line);
					}

					Console.wtf(TAG, "Response: " + responseText);

					// Success is a plain substring test for StatusCode":200 with no space; a body
					// laid out any other way, or any other code, goes to onFailure with the raw
					// text.
					if(responseText.toString().contains("StatusCode\":200")) {
						// Unlike TransportationJsonResponseHandler, onSuccess gets the whole
						// parsed body rather than its Data part; a parse failure here falls into
						// the catch.
						JSONObject responseJSON = new JSONObject(responseText.toString());
						callback.onSuccess(responseJSON);
					} else {
						callback.onFailure(responseText.toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, whether from the network, parsing or the callback itself,
					// ends in onFailure with its message.
					callback.onFailure("Exception: " + e.getMessage());
				}
				callback.onFinish();

			}

		}, "upload_image_thread");
		// Low priority so the upload gives way to other threads.
		pngThread.setPriority(Thread.MIN_PRIORITY);
		pngThread.start();
		// Returns 0 as soon as the thread starts; the upload's outcome is known only through the
		// callback.
		return 0;
	}

	public static RequestAction post(final Context context, String url,
			final JSONObject payload, final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				// The payload is serialised while post is still running, so later edits to the
				// JSONObject are not sent.
				String requestJSON = payload.toString();
				final StringEntity stringEntity;
				try {
					// Encoded as UTF-8. The JSON content type is passed separately in the client call.
					stringEntity = new StringEntity(requestJSON, "UTF-8");
				} catch (Exception ex) {
					// Thrown out of post itself before anything is sent, so no callback method is
					// called.
					throw new RuntimeException(ex.getMessage());
				}

				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.post(context, requestURL, stringEntity, JSON_CONTENT_TYPE, handler);
					}
				});
			}
		};

		return request.sendRequest();
	}
	
	/*
	 * PUT
	 */

	public static RequestAction put(Context context, String url, final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.put(requestURL, handler);
					}
				});
			}
		};
		
		return request.sendRequest();
	}
	
	// Params only
	public static RequestAction put(Context context, String url, final RequestParams params,
			final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.put(requestURL, params, handler);
					}
				});
			}
		};

		
		return request.sendRequest();
	}

	/**
	 * Same as the JSON post overload, but with PUT.
	 */
	public static RequestAction put(final Context context, String url,
			final JSONObject payload, final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				String requestJSON = payload.toString();
				final StringEntity stringEntity;
				try {
					stringEntity = new StringEntity(requestJSON, "UTF-8");
				} catch (Exception ex) {
					throw new RuntimeException(ex.getMessage());
				}

				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.put(context, requestURL, stringEntity, JSON_CONTENT_TYPE, handler);
					}
				});
			}
		};


		return request.sendRequest();
	}
	
	/*
	 * DELETE
	 */
	// No params or payload
	public static RequestAction delete(Context context, String url, final TransportationCallback callback) {
		RequestContainer request = new RequestContainer(url, callback) {
			@Override
			public RequestAction invokeRequest(final String requestURL, final InterruptResponseHandler handler) {
				return HttpClientProvider.sendHttpRequest(new HttpRequestContainer() {
					@Override
					public RequestAction sendRequest(AsyncHttpClientWrapper client) {
						return client.delete(requestURL, handler);
					}
				});
			}
		};
		
		return request.sendRequest();
	}
	
	/**
	 * Plain concatenation with no separator added, so the relative URL must match the slash
	 * convention of API_URL.
	 */
	private static String getAbsoluteURL(String relativeURL) {
		return TransitDriverResources.API_URL + relativeURL;
	}
	
	/**
	 * Base for every request overload: the constructor fixes the absolute URL and callback, and
	 * each subclass supplies only invokeRequest.
	 */
	private static abstract class RequestContainer {
		private TransportationCallback mCallback;
		private String mURL;
		
		public RequestContainer(String url, TransportationCallback callback) {
			this.mURL = getAbsoluteURL(url);
			this.mCallback = callback;
		}
		
		public RequestAction sendRequest() {
			// A fresh handler per send carries the URL and callback; toAsyncHandler adapts it to
			// the InterruptResponseHandler form the client calls take.
			TransportationJsonResponseHandler handler = new TransportationJsonResponseHandler(mURL, mCallback);
			return invokeRequest(mURL, handler.toAsyncHandler());
		}

		public abstract RequestAction invokeRequest(String requestURL, InterruptResponseHandler handler);
	}
}
