/*
 * Callbacks to a request's owner: a decoded bitmap on success, or an error message on failure.
 */
package com.ralvoza.visitorsapp.imagecache;

import android.graphics.Bitmap;

public interface ImageRequestDelegate
{
	public void imageRequestFinished(ImageRequest request, Bitmap bitmap);
	public void imageRequestFailed(ImageRequest request, String errorMessage);
}
