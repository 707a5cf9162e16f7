/*
 * Callbacks for AsyncDataRequest results, plus a string lookup by id.
 */
package com.ralvoza.visitorsapp.util;

public interface AsyncDataRequestDelegate
{
	public void onDataReceived(AsyncDataRequest dataRequest, byte[] data);
	public void onConnectionFailed(AsyncDataRequest dataRequest, String error);
	public String getString(int id);
}
