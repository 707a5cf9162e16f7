/*
 * Shows a post's image in a child ImageView, either from the bitmap already stored on the post or
 * by downloading it from the post's picture URL. getImage must be called first, because it records
 * the post and the view id that setImage and both callbacks rely on. A downloaded image is decoded
 * and stored back on the post. Only a callback for the current request changes the view.
 */
package com.ralvoza.visitorsapp.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvoza.visitorsapp.models.FacebookPost;
import com.ralvoza.visitorsapp.util.AsyncDataRequest;
import com.ralvoza.visitorsapp.util.AsyncDataRequestDelegate;

import java.net.URL;

public class FacebookCellLayout extends LinearLayout implements AsyncDataRequestDelegate {
	@Override
	public String getString(int resource) {
		return getContext().getString(resource);
	}
	
	private FacebookPost facebookPost;
	private int iconImageViewId;	
	private AsyncDataRequest imageRequest;
	
	public FacebookCellLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void getImage(FacebookPost facebookPost, int iconImageViewId) {
		this.facebookPost = facebookPost;
		this.iconImageViewId = iconImageViewId;
		
		// A download still running for the previous post is cancelled before the new post is
		// shown.
		if (imageRequest != null) {
			imageRequest.cancel(true);
			imageRequest = null;
		}
		
		if (facebookPost.image != null) 
		{			
			setImage(facebookPost.image);
		}
		else
		{
			// The view is hidden while the download runs, or for good if the post has no picture
			// URL.
			setImage(null);
			
			if (facebookPost.picture != null) {
				try {
					imageRequest = new AsyncDataRequest(this);
					imageRequest.execute( new URL(facebookPost.picture) );
				} catch (Exception e) {
					imageRequest = null;
				}
			}
		}
	}
	
	private void setImage(Bitmap image) {
		ImageView imageView = (ImageView)findViewById(iconImageViewId);
		if (imageView != null) {
			imageView.setImageBitmap(image);
			// A null image hides the view entirely, so it takes no space in the layout.
			imageView.setVisibility(image == null ? View.GONE : View.VISIBLE);
		}
	}
	
	// DATA REQUEST DELEGATE
	
	@Override
	public void onConnectionFailed(AsyncDataRequest request, String error) {
		if (request == imageRequest) {
			setImage(null);
		}
		imageRequest = null;
	}

	@Override
	public void onDataReceived(AsyncDataRequest request, byte[] data) {

		if (request == imageRequest) {
			// Storing the bitmap on the post lets a later getImage for the same post skip the
			// download; if the bytes cannot be decoded this is null and the view is hidden.
			facebookPost.image = BitmapFactory.decodeByteArray(data, 0, data.length);
			setImage(facebookPost.image);
		}
		imageRequest = null;
	}

}
