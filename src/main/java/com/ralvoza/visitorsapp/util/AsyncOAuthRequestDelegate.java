/*
 * Callbacks for AsyncOAuthRequest results, plus the string lookup it uses for the consumer key and
 * secret.
 */
package com.ralvoza.visitorsapp.util;

public interface AsyncOAuthRequestDelegate
{
	public void onDataReceived(AsyncOAuthRequest dataRequest, byte[] data);
	public void onConnectionFailed(AsyncOAuthRequest dataRequest, String error);
	public String getString(int id);
}
