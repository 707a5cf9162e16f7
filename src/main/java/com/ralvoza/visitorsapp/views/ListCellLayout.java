/*
 * Loads an image for a child ImageView from the shared ImageCache, keyed by type, id and
 * timestamp. The image is shown either as the view's foreground bitmap or as its background. A
 * cache hit is shown at once, and a cached null means "not found". A miss starts an ImageRequest
 * and shows a loading resource until the delegate callbacks deliver the result. Callbacks from a
 * request that is no longer current are ignored, so a reused cell never shows an earlier image.
 */
package com.ralvoza.visitorsapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvoza.visitorsapp.R;
import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.imagecache.ImageRequestDelegate;

public class ListCellLayout extends LinearLayout implements ImageRequestDelegate {

	private int iconImageViewId;
	private ImageRequest imageRequest;
	private boolean useForeground;
	
	public ListCellLayout(Context context) {
		super(context);
	}

	public ListCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Cancels any pending request and clears the foreground bitmap; the background is left as it
	 * is.
	 */
	public void setNoImage(int iconImageViewId) {
		this.iconImageViewId = iconImageViewId;
		if (imageRequest != null) {
			ImageCache.defaultCache().cancelImageRequest(imageRequest);
			imageRequest = null;
		}
		setImage(null);
	}
	
	public void getImage (int type, int id, int timestamp, int iconImageViewId, int loadingResource, int notFoundResource, boolean useForeground) {
		
		this.iconImageViewId = iconImageViewId;
		this.useForeground = useForeground;

		ImageCache imageCache = ImageCache.defaultCache();
		
		// A pending request for the same type and id is kept even if the timestamp differs; only a
		// different image cancels it.
		if (imageRequest != null && 
				(imageRequest.type() != type || imageRequest.id() != id)) {
			imageCache.cancelImageRequest(imageRequest);
			imageRequest = null;
		}
		
		if (imageRequest == null) {

			// Cached with a null bitmap means the image is known to be missing, so the not-found
			// resource is shown.
			if (imageCache.imageIsCached(type, id, timestamp)) {
				
				Bitmap image = imageCache.getImage(type, id, timestamp);
				
				if (image == null) {
					setResource(notFoundResource);
				}
				else {
					if (useForeground) {
						setImage(image);
					}
					else {
						setBackgroundImage(image);
					}
				}
			}
			else {
				// This cell is the delegate, so the loading resource stays until
				// imageRequestFinished or imageRequestFailed arrives.
				imageRequest = new ImageRequest(type, id, timestamp, this);
				imageCache.handleImageRequest(imageRequest);
				if (useForeground) {
					setResource(loadingResource);
				}
				else {
					setBackgroundRes(loadingResource);
				}
			}			
		}
		else {
			// The same image is still loading, so only the placeholder is set again; useForeground
			// was already updated, so the result lands in the newly requested mode.
			if (useForeground) {
				setResource(loadingResource);
			}
			else {
				setBackgroundRes(loadingResource);
			}
		}			
	}

	public void getImage (int type, int id, int timestamp, int iconImageViewId) {
		// Uses the default loading and not-found drawables and draws in the foreground.
		this.getImage(type, id, timestamp, iconImageViewId, R.drawable.image_loading, R.drawable.image_notfound, true);	
	}
	
	private void setImage(Bitmap image) {
		
		ImageView imageView = (ImageView)findViewById(iconImageViewId);
		if (imageView != null) {
			imageView.setImageBitmap(image);
		}
	}

	private void setBackgroundImage(Bitmap image) {
		
		ImageView imageView = (ImageView)findViewById(iconImageViewId);
		if (imageView != null) {
			imageView.setBackgroundDrawable(new BitmapDrawable(image));
		}
	}
		
	private void setResource(int resource) {
		ImageView imageView = (ImageView)findViewById(iconImageViewId);
		if (imageView != null) {
			imageView.setImageResource(resource);
		}
	}

	private void setBackgroundRes(int resource) {
		ImageView imageView = (ImageView)findViewById(iconImageViewId);
		if (imageView != null) {
			imageView.setBackgroundResource(resource);
		}
	}
		
	// IMAGE REQUEST DELEGATE
	
	@Override
	public void imageRequestFailed(ImageRequest request, String error) {
		// The identity check drops callbacks from requests that were cancelled or replaced.
		if (imageRequest == request) {
			// A large POI image shows "unavailable" and every other type shows "not found"; a
			// failure is always shown in the foreground.
			if (imageRequest.type() == ImageRequest.POI_LARGE_IMAGE_TYPE) {
				setResource( R.drawable.image_unavailable);
			}
			else {
				setResource( R.drawable.image_notfound);
			}
			imageRequest = null;
		}
	}

	@Override
	public void imageRequestFinished(ImageRequest request, Bitmap image) {
		if (imageRequest == request) {
			if (useForeground) {
				setImage(image);
			}
			else {
				setBackgroundImage(image);
			}
			// Clearing the field lets the next getImage query the cache again instead of treating
			// the image as still loading.
			imageRequest = null;			
		}
	}
}
