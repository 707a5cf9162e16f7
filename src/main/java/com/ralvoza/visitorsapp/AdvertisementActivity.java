/*
 * Shows one randomly chosen advertisement from the local database, loading its image into the
 * advertisement view. When the row has a non-empty url, tapping the image sends an analytics event
 * and opens that url in a browser. When the database returns no advertisement, the screen backs
 * out at once, and the close button backs out as well. Analytics tracking starts in onCreate and
 * stops in onDestroy.
 */
package com.ralvoza.visitorsapp;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

public class AdvertisementActivity extends RalvozaActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advertisement);
        setTitle(R.string.advertisement);
        EasyTracker.getInstance().activityStart(this);
        
        DatabaseAdapter database = new DatabaseAdapter(getBaseContext());
        Cursor adCursor = database.getRandomAdvertisement();
        // moveToFirst runs before the count check; on an empty cursor it just returns false and
        // the else branch handles that case.
        adCursor.moveToFirst();
        
        if (adCursor.getCount() > 0) {
        	ListCellLayout lcl = (ListCellLayout) findViewById(R.id.layout);
            // The image is requested through the layout by advertisement id and timestamp, and is
            // placed in the view with id R.id.advertisement.
            lcl.getImage(ImageRequest.ADVERTISEMENT_IMAGE_TYPE, adCursor.getInt(adCursor.getColumnIndex("_id")), adCursor.getInt(adCursor.getColumnIndex("timestamp")), R.id.advertisement);
            
            String url = adCursor.getString(adCursor.getColumnIndex("url"));
            if (url.length() > 0) {
            	ImageView iv = (ImageView) findViewById(R.id.advertisement);
            	// The url is stored on the view as its tag, so the listener reads it from the
            	// clicked view rather than from the cursor, which is closed just below.
            	iv.setTag(url);
            	iv.setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			EasyTracker.getTracker().sendEvent("Advertisment", "pressed", (String) v.getTag(), null);
            			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) v.getTag()));
            			startActivity(browserIntent);
            		}
            	});
            }
            // Close cursor
            adCursor.close();
            database.close();
        } else {
            // Close cursor
            adCursor.close();
            database.close();
            // With no advertisement row, the activity leaves straight away through the normal back
            // handling.
            onBackPressed();
        }
        
        Button closeButton = (Button) findViewById(R.id.buttonCloseAd);
        closeButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		onBackPressed();
        	}
        });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the activityStart call in onCreate, so tracking spans the whole life of the
		// activity.
		EasyTracker.getInstance().activityStop(this);
	}
}
