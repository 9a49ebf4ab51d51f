package com.peltelin.UMSports.library;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * One shared HTTP client for every call to the gym's server. The system property gym.server,
 * when set (for example http://127.0.0.1:8088), replaces the scheme and host of every URL.
 */
public class RestClient {

	public static String currentToken = "";

	private static final AsyncHttpClient client = new AsyncHttpClient() {
		/**
		 * Each request gets a context of its own over the shared one: the shared context holds the
		 * connection in use, which concurrent requests (the plan loads three at once) would
		 * otherwise take from each other.
		 */
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest request,
				String contentType, ResponseHandlerInterface responseHandler, Context context) {
			return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), request, contentType, responseHandler, context);
		}
	};

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		addToken();
		client.get(localUrl(Constants.BASE_URL + url), params, responseHandler);
	}

	public static void postJson(Context context, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		postJson(context, Constants.BASE_URL, url, entity, responseHandler);
	}

	public static void postJson(Context context, String baseUrl, String url, StringEntity entity, AsyncHttpResponseHandler responseHandler) {
		addToken();
		client.post(context, localUrl(baseUrl + url), entity, Constants.CONTENT_TYPE_JSON, responseHandler);
	}

	/**
	 * Keeps the path and query of the URL and puts the gym.server scheme and host in front.
	 */
	public static String localUrl(String url) {
		String server = System.getProperty("gym.server");
		if (server == null || server.isEmpty())
			return url;
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "/" : url.substring(path));
	}

	private static void addToken() {
		client.removeHeader("Authorization");
		if (currentToken != null && currentToken.length() > 0)
			client.addHeader("Authorization", "Bearer " + currentToken);
	}
}
