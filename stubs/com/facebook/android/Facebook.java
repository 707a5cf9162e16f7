// Stand-in for the Facebook SDK's Facebook class: sign-in completes at once with a stand-in
// access token, and a request is only logged and answered with an empty JSON object.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook
{
	private static final String TAG = "Facebook";
	private static final String STAND_IN_ACCESS_TOKEN = "stand-in-access-token";

	private final String appId;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener)
	{
		Log.i(TAG, "authorize app " + appId);
		Bundle values = new Bundle();
		values.putString("access_token", STAND_IN_ACCESS_TOKEN);
		listener.onComplete(values);
	}

	public String request(String graphPath, Bundle params, String httpMethod)
			throws FileNotFoundException, MalformedURLException, IOException
	{
		Log.i(TAG, httpMethod + " " + graphPath + " " + params);
		return "{}";
	}

	public static interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
