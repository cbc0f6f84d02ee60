/*
 * Sends HTTP requests through a single, lazily created AsyncHttpClient wrapper. sendHttpRequest
 * creates the wrapper if needed and skips sending while location providers are off. Otherwise it
 * passes the wrapper to the caller's HttpRequestContainer, which calls one of the wrapper's verb
 * methods. Each verb method starts the async call, records the handler in the static mRequests
 * list, and returns a RequestAction that can cancel or poll it. destroy interrupts unfinished
 * handlers and drops the wrapper, while postPNG sends a multipart body synchronously on its own
 * client and is not tracked.
 */
package com.mivetix.tangodriver.services.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.mivetix.tangodriver.helper.ConnectivityChecker;
import com.mivetix.tangodriver.helper.Console;
import com.mivetix.tangodriver.helper.Global;
import com.mivetix.tangodriver.helper.Utils;
import com.mivetix.tangodriver.services.TransportationJSONClientUsage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpClientProvider
{
	public static final boolean USED_REQUEST_TIMEOUT_HANDLER = true;

	private static final String TAG = "Http Client Provider";

	/**
	 * When the list holds more than this many handlers, finished ones are pruned at the next
	 * registration; unfinished handlers stay, so the list can still grow beyond 25.
	 */
	private static final int MAX_REQUESTS = 25;
	/**
	 * 60 * 1000 = 60000 ms, passed to the async client as its timeout.
	 */
	private static final int CONNECTION_TIMEOUT_DURATION = 60 * 1000;

	/**
	 * Static, so it outlives any single wrapper; resetClient swaps the wrapper but keeps these
	 * handlers tracked.
	 */
	private static ArrayList<InterruptResponseHandler> mRequests = new ArrayList<InterruptResponseHandler>();
	private static AsyncHttpClientWrapper mClientWrapper;

	private HttpClientProvider()
	{

	}

	/**
	 * Returns null when the location check fails, so callers must handle a null RequestAction;
	 * with no visible context the check is skipped and the request is sent.
	 */
	public static RequestAction sendHttpRequest(HttpRequestContainer container)
	{
		RequestAction requestAction = null;
		if (mClientWrapper == null)
		{
			mClientWrapper = new AsyncHttpClientWrapper();
		}

		boolean canRequest = true;

		// Disallow any requests, if location services are NOT enabled
		if (Global.visibleContext != null)
		{
			if (!ConnectivityChecker.isLocationProviderEnabled(Global.visibleContext))
			{
				canRequest = false;
			}
		}

		if (canRequest)
		{
			requestAction = container.sendRequest(mClientWrapper);
		}

		return requestAction;
	}

	public static void destroy()
	{
		if (mClientWrapper != null)
		{
			mClientWrapper.destroy();
			mClientWrapper = null;
		}
	}

	/**
	 * Unlike destroy, this neither interrupts nor clears the handlers registered through the
	 * previous wrapper.
	 */
	public static void resetClient()
	{
		mClientWrapper = new AsyncHttpClientWrapper();
	}

	public static class AsyncHttpClientWrapper
	{
		private AsyncHttpClient mClient;

		private AsyncHttpClientWrapper()
		{
			mClient = new AsyncHttpClient();
			// Redirects are not followed, so a redirect response is passed to the handler as is.
			mClient.setEnableRedirects(false);
			mClient.setTimeout(CONNECTION_TIMEOUT_DURATION);
		}

		/**
		 * Called after the client has already started the request; onRequestSent arms the
		 * handler's own timeout before it is tracked.
		 */
		private static RequestAction getRequestAction(String url, final InterruptResponseHandler responseHandler)
		{
			if (responseHandler == null)
			{
				throw new IllegalStateException("responseHandler == null");
			}
			responseHandler.onRequestSent();

			// Drop finished handlers once too many have piled up
			if (mRequests.size() > MAX_REQUESTS)
			{
				// Example: with 26 tracked handlers of which 20 are finished, this pass removes
				// 20, logs "Removed 20 handlers" and leaves 6 before the new one is added.
				Iterator<InterruptResponseHandler> iterator = mRequests.iterator();
				int counter = 0;

				try
				{
					while (iterator.hasNext())
					{
						InterruptResponseHandler handler = iterator.next();
						if (handler != null && handler.isFinished())
						{
							iterator.remove();
							counter++;
						}
					}

					Console.d(TAG, "Removed " + counter + " handlers");
				} catch (ConcurrentModificationException cme)
				{
					cme.printStackTrace();
				}
			}

			mRequests.add(responseHandler);

			// Interrupting untracks the handler and then marks it finished only if it has not
			// already completed.
			return new RequestAction()
			{
				@Override
				public void interruptRequest()
				{
					mRequests.remove(responseHandler);
					if (!responseHandler.isFinished())
					{
						responseHandler.interruptRequest();
					}
				}

				@Override
				public boolean isRequestFinished()
				{
					return responseHandler.isFinished();
				}
			};
		}

		public RequestAction get(String url, RequestParams params, InterruptResponseHandler responseHandler)
		{
			mClient.get(url, params, responseHandler);

			// The tracked URL has the params folded in by Utils.getURL, while the client received
			// them separately.
			return getRequestAction(Utils.getURL(url, params), responseHandler);
		}

		public RequestAction get(String url, InterruptResponseHandler responseHandler)
		{
			mClient.get(url, responseHandler);

			return getRequestAction(url, responseHandler);
		}

		/**
		 * Blocks the calling thread until the upload completes and returns the HTTP status, or 0
		 * after an IOException. The OAuth suffix built from Global.homeContext is appended to the
		 * URL. The handler is never added to mRequests.
		 */
		public int postPNG(Context context, String url, MultipartEntityBuilder builder, RequestParams params,
				final InterruptResponseHandler responseHandler)
		{
			CloseableHttpClient closeableClient = HttpClientBuilder.create().build();

			HttpPost httpPost = new HttpPost(url
					+ TransportationJSONClientUsage
							.getOAuthURLEnd(Global.homeContext));

			HttpEntity entity = builder.build();

			httpPost.setEntity(entity);

			try
			{
				System.out.println("executing request " + httpPost.getRequestLine());
				HttpResponse response = closeableClient.execute(httpPost);
				// onRequestSent runs only after the response has arrived, so its timeout is armed
				// after the fact and then disarmed by the interrupt below.
				responseHandler.onRequestSent();
				
				HttpEntity resultEntity = response.getEntity();

				System.out.println(response.getStatusLine());
				if (resultEntity != null)
				{
					System.out.println(EntityUtils.toString(resultEntity));
				}
				if (resultEntity != null)
					resultEntity.consumeContent();

				if (response.getStatusLine().getStatusCode() == 200)
				{
					// Ends the handler, so its timeout reports no failure after this success.
					responseHandler.interruptRequest();
				}
				else
				{
					responseHandler.interruptRequest();
				}
				
				closeableClient.getConnectionManager().shutdown();
				return response.getStatusLine().getStatusCode();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			return 0;
		}

		public RequestAction post(Context context, String url, HttpEntity entity, String contentType,
				InterruptResponseHandler responseHandler)
		{
			mClient.post(context, url, entity, contentType, responseHandler);

			return getRequestAction(url, responseHandler);
		}

		public RequestAction post(String url, RequestParams params, InterruptResponseHandler responseHandler)
		{
			mClient.post(url, params, responseHandler);
			Console.wtf(TAG, "post " + url);
			return getRequestAction(Utils.getURL(url, params), responseHandler);
		}

		public RequestAction post(String url, InterruptResponseHandler responseHandler)
		{
			mClient.post(url, responseHandler);

			return getRequestAction(url, responseHandler);
		}

		public RequestAction put(Context context, String url, HttpEntity entity, String contentType,
				InterruptResponseHandler responseHandler)
		{
			mClient.put(context, url, entity, contentType, responseHandler);

			return getRequestAction(url, responseHandler);
		}

		public RequestAction put(String url, RequestParams params, InterruptResponseHandler responseHandler)
		{
			mClient.put(url, params, responseHandler);

			return getRequestAction(Utils.getURL(url, params), responseHandler);
		}

		public RequestAction put(String url, InterruptResponseHandler responseHandler)
		{
			mClient.put(url, responseHandler);

			return getRequestAction(url, responseHandler);
		}

		public RequestAction delete(String url, InterruptResponseHandler responseHandler)
		{
			mClient.delete(url, responseHandler);

			return getRequestAction(url, responseHandler);
		}

		/**
		 * Marks unfinished handlers finished so that adapters from toAsyncHandler ignore later
		 * success, failure and timeout; the HTTP calls already in flight are not cancelled here.
		 */
		private void destroy()
		{
			for (InterruptResponseHandler responseHandler : mRequests)
			{
				if (responseHandler != null && !responseHandler.isFinished())
				{
					responseHandler.interruptRequest();
				}
			}
			mRequests.clear();

			mClient = null;
		}
	}
}
