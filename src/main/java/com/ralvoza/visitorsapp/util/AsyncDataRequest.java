/*
 * Runs an HTTP GET in the background and collects the whole response body in memory. It then
 * reports back on the main thread through the delegate: onDataReceived gets the bytes, and
 * onConnectionFailed is called when the result is null.
 */
package com.ralvoza.visitorsapp.util;

import android.os.AsyncTask;

import com.ralvoza.visitorsapp.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AsyncDataRequest extends AsyncTask<URL, Integer, byte[]>
{
	/**
	 * Tag set by the caller to match a result to its request; CurrencyConvertor stores the
	 * currency code here.
	 */
	private Object userData;
	private AsyncDataRequestDelegate delegate;
	private String error;

	public AsyncDataRequest(AsyncDataRequestDelegate delegate)
	{
		super();
		this.delegate = delegate;
		this.error = null;
	}

	public void setUserData(Object userData)
	{
		this.userData = userData;
	}

	public Object getUserData()
	{
		return userData;
	}
   
	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected byte[] doInBackground(URL... params)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HttpURLConnection con = null;

		try {
			// Only the first URL passed to execute is fetched.
			con = (HttpURLConnection)params[0].openConnection();
			con.setReadTimeout(Config.TIMEOUT_MS);
			con.setConnectTimeout(Config.TIMEOUT_MS);
			con.setRequestMethod("GET");

			con.connect();

			InputStream in = con.getInputStream();

			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			in.close();
		} catch (SocketTimeoutException e) {
			Util.log_e("Server does not respond!");
			return null;
		} catch (IOException e) {
			Util.log_e("No connection!");
			return null;
		} finally {
			// Runs on success and on failure alike, so the connection is always released.
			if (con != null) {
				con.disconnect();
			}
		}


		return bos.toByteArray();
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
