/*
 * Sends one OAuth-signed request in the background and reads the whole response body. The consumer
 * key and secret come from the delegate's getString when the object is built. The parameter map
 * becomes OAuth parameters, and the bytes or a null failure go to the delegate on the main thread.
 */
package com.ralvoza.visitorsapp.util;

import android.os.AsyncTask;
import android.util.Log;

import com.ralvoza.visitorsapp.Config;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthMessage;
import net.oauth.OAuthProblemException;
import net.oauth.OAuthServiceProvider;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

public class AsyncOAuthRequest extends AsyncTask<Void, Void, byte[]>
{
	private String url;
	private String httpMethod;
	private HashMap<String, String> parameters;

	private OAuthServiceProvider serviceProvider;
	private OAuthConsumer consumer;
	private OAuthAccessor accessor;

	private AsyncOAuthRequestDelegate delegate;
	private String error;

	public AsyncOAuthRequest(AsyncOAuthRequestDelegate delegate, String url, String httpMethod, HashMap<String, String> parameters)
	{
		// No endpoints and no callback are set, and the accessor gets no token here, so the
		// request is signed with the consumer key and secret alone; the delegate must be non-null
		// and able to return both when this runs.
		serviceProvider = new OAuthServiceProvider(null, null, null);
		consumer = new OAuthConsumer(null, delegate.getString(Config.OAUTH_APP_KEY), delegate.getString(Config.OAUTH_APP_SECRET), serviceProvider);
		accessor = new OAuthAccessor(consumer);

		this.delegate = delegate;
		this.url = url;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
	}

	@Override
	protected byte[] doInBackground(Void... arg0)
	{
		byte[] result;
		OAuthMessage message = null;
		try {
			ArrayList<OAuth.Parameter> params = new ArrayList<OAuth.Parameter>();
			// A null map sends no extra parameters.
			if (parameters != null) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					params.add(new OAuth.Parameter(entry.getKey(), entry.getValue()));
				}
			}
			OAuthClient client = new OAuthClient(new HttpClient4());
			client.getHttpParameters().put("connectTimeout", Config.TIMEOUT_MS);
			client.getHttpParameters().put("readTimeout", Config.TIMEOUT_MS);
			// Signs the request with the accessor and sends it to url with the given method and
			// timeouts.
			message = client.invoke(accessor, httpMethod, url, params);

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int b;
			while (true){
				b = message.getBodyAsStream().read();

				if (b == -1) {
					break;
				}
				os.write(b);
			}
			return os.toByteArray();
		} catch (OAuthProblemException e) {
			Log.e("ASYNC_OAUTH_DATA_REQUEST", "Authentication failed!");
			e.printStackTrace();
			result = null;
		} catch (Exception e) {
			error = e.getMessage();
			Log.e("ASYNC_OAUTH_DATA_REQUEST", "No connection!");
			e.printStackTrace();
			result = null;
		} finally {
			// The body stream is closed on every path, and failures while closing are ignored so
			// the result is kept.
			try {
				if (message != null) {
					message.getBodyAsStream().close();
				}
			} catch (Exception e) {}
		}
		return result;
	}

	@Override
	protected void onPostExecute(byte[] result)
	{
		if (result == null) {
			delegate.onConnectionFailed(this, error);
		}
		else {
			delegate.onDataReceived(this, result);
		}
	}
}
