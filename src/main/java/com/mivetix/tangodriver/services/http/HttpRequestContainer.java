/*
 * Callback that issues its request through the wrapper HttpClientProvider supplies and returns the
 * resulting handle.
 */
package com.mivetix.tangodriver.services.http;

public interface HttpRequestContainer
{
	public RequestAction sendRequest(HttpClientProvider.AsyncHttpClientWrapper wrapper);
}
