/*
 * Shows the detail screen for one point of interest, whose numeric id comes from the `poi` query
 * parameter of the launching intent's data URI, with an optional `coupons` flag. onCreate reads
 * the POI row once through DatabaseAdapter, fills a header cell (images, title, address, website,
 * phone, info) that is the list's only content, then closes that cursor. The button handlers each
 * open a fresh cursor for the same id, so they act on the stored state rather than on what was
 * read at startup. The must-do and visited buttons flip flags in the database, the share buttons
 * post a title-plus-link text to Twitter or a Facebook feed, and the options menu opens the
 * website, a map route, nearby POIs or a phone call. The DatabaseAdapter lives from onCreate to
 * onDestroy, and analytics tracking starts and stops with the activity's visible lifetime.
 */
package com.ralvoza.visitorsapp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.util.Util;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Locale;

public class PoiInfoActivity extends RalvozaListActivity{

    /**
     * Row id of the shown POI, or -1 when the intent's URI has no parsable `poi` parameter; every
     * database query and share link uses it.
     */
    private int poi;
    /**
     * Website and phone as stored in the row; the click listeners and the options menu read these
     * fields at click time instead of querying again.
     */
    private String url;
    private String phone;
    /**
     * Coordinates of the POI, used as the destination of the map route and as the centre of the
     * nearby search.
     */
    private double lat;
    private double lon;
    /**
     * True only when the intent URI carries `coupons=true`; onCreate and onResume read it to
     * decide whether to look up a coupon at all.
     */
    private boolean showCoupons;
    /**
     * Opened in onCreate and closed in onDestroy, so every listener below may use it while the
     * activity exists.
     */
    private DatabaseAdapter database;

    private Facebook facebook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_info_screen);
        EasyTracker.getInstance().activityStart(this);
        
        try {
            // Any failure falls back to -1, such as no data URI, or a missing parameter making
            // parseInt receive null and throw NumberFormatException.
            poi = Integer.parseInt(getIntent().getData().getQueryParameter("poi"));
        } catch (Exception e) {
            poi = -1;
        }
        
        setTitle(R.string.information);
        
        try{
            // Boolean.parseBoolean returns false for null or any text other than a
            // case-insensitive "true", so only a missing data URI reaches the catch.
            showCoupons = Boolean.parseBoolean(getIntent().getData().getQueryParameter("coupons"));
        }catch(Exception e){
            showCoupons = false;
        }
        
        facebook = new Facebook(getString(Config.FACEBOOK_APP_ID));
        
        database = new DatabaseAdapter(getBaseContext());
        Cursor poiCursor = database.poiWithId(poi);
        // Every column read below comes from this first row; the cursor stays open until the
        // button states have been read.
        poiCursor.moveToFirst();

        EasyTracker.getTracker().sendView(Lang.getLocalizedString(
                "title", poiCursor));

        ListCellLayout altLayout = new ListCellLayout(getBaseContext());
        altLayout.setVisibility(1);
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root, inflate attaches the cell to altLayout and returns that root,
        // which is why the cast to ListCellLayout on the next line holds.
        View cellLayout = inflater.inflate(R.layout.poi_info_cell, altLayout);

        ListCellLayout cellLayoutHeader = (ListCellLayout) cellLayout;
        // Both images are looked up by POI id and the row's timestamp column; the header uses the
        // large image type and the same drawable for both fallbacks.
        cellLayoutHeader.getImage(ImageRequest.POI_LARGE_IMAGE_TYPE,
                poi, poiCursor.getInt(
                        poiCursor
                                .getColumnIndex("timestamp")),
                R.id.headerImage, R.drawable.image_unavailable,
                R.drawable.image_unavailable, true);

        ListCellLayout secondListCellLayout = (ListCellLayout) cellLayout
                .findViewById(R.id.secondListCellLayout);
        secondListCellLayout.getImage(ImageRequest.POI_IMAGE_TYPE,
                poi,
                poiCursor
                        .getInt(poiCursor
                                .getColumnIndex("timestamp")),
                R.id.icon, R.drawable.image_loading,
                R.drawable.image_notfound, false);

        TextView titleTV = (TextView) cellLayout
                .findViewById(R.id.title);

        titleTV.setText(Lang.getLocalizedString(
                "title", poiCursor));

        TextView addressTV = (TextView) cellLayout
                .findViewById(R.id.address);
        addressTV
                .setText(poiCursor
                        .getString(poiCursor
                                .getColumnIndex("address")));

        TextView urlTV = (TextView) cellLayout
                .findViewById(R.id.url);

        TextView websiteLabelTV = (TextView) cellLayout
                .findViewById(R.id.websiteLabel);

        url = poiCursor.getString(poiCursor
                        .getColumnIndex("website"));
        // A null or empty website hides both the link and its label, so no empty clickable line is
        // left in the header.
        if (url != null && url.length() != 0) {
            urlTV.setVisibility(View.VISIBLE);
            websiteLabelTV.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString(url);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            urlTV.setText(content);

            urlTV.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // Reads the field rather than a captured local, so it opens whatever url holds
                    // when tapped.
                    openUrlInBrowser(url);
                }
            });
        } else {
            urlTV.setVisibility(View.GONE);
            websiteLabelTV.setVisibility(View.GONE);
        }

        TextView phoneTV = (TextView) cellLayout
                .findViewById(R.id.phone);

        TextView phoneLabelTV = (TextView) cellLayout
                .findViewById(R.id.phoneLabel);

        phone = poiCursor
                .getString(poiCursor
                        .getColumnIndex("phone"));
        // Same rule as the website: the phone line and its label appear only for a non-empty
        // number.
        if (phone != null && phone.length() != 0) {
            phoneTV.setVisibility(View.VISIBLE);
            phoneLabelTV.setVisibility(View.VISIBLE);
            SpannableString content = new SpannableString(phone);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            phoneTV.setText(content);
            
            phoneTV.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {
                    try {
                        // ACTION_CALL dials straight away instead of opening the dialer; a missing
                        // handler is only logged, so the tap then does nothing visible.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Util.log_i("Call failed" + e);
                    }
                }
            });
            
        } else {
            phoneTV.setVisibility(View.GONE);
            phoneLabelTV.setVisibility(View.GONE);
        }

        TextView infoTV = (TextView) cellLayout
                .findViewById(R.id.info);

        infoTV.setText(Lang.getLocalizedString(
                "info", poiCursor));

        // The filled cell becomes the list header; with setListAdapter(null) below, the header is
        // all the list shows.
        getListView().addHeaderView(cellLayout);

        lat = poiCursor.getDouble(poiCursor
                .getColumnIndex("latitude"));
        lon = poiCursor.getDouble(poiCursor
                .getColumnIndex("longitude"));
        
        phone = poiCursor.getString(poiCursor.getColumnIndex("phone"));
        
        ((Button) findViewById(R.id.mustDoListButton)).setText(R.string.add_to_mustdo);
        // The default label assumes the flag is off; a stored value of 1 switches the text and
        // adds a check drawable on the right.
        if(poiCursor.getInt(poiCursor.getColumnIndex("personal_must_do")) == 1){
            ((Button) findViewById(R.id.mustDoListButton)).setText(R.string.remove_from_mustdo);
            ((Button) findViewById(R.id.mustDoListButton)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_addmustdo, 0, R.drawable.ic_check_small, 0);
        } 
        
        ((Button) findViewById(R.id.markAsVisitedButton)).setText(R.string.mark_visited);
        if(poiCursor.getInt(poiCursor.getColumnIndex("visited")) == 1){
            ((Button) findViewById(R.id.markAsVisitedButton)).setText(R.string.mark_unvisited);
            ((Button) findViewById(R.id.markAsVisitedButton)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visited, 0, R.drawable.ic_check_small, 0);
        } 
        
        // All values are now copied into fields or views, so this cursor is no longer needed; the
        // listeners open their own.
        poiCursor.close();   
        
        ((Button) findViewById(R.id.mustDoListButton)).setOnClickListener(new OnClickListener() {
           
            public void onClick(View v) {
                // The flag is re-read from the database on each tap, so repeated taps alternate
                // correctly even though the startup cursor is closed.
                Cursor poiCursor = database.poiWithId(poi);
                poiCursor.moveToFirst();
                
                // 1 means on: clear it and drop the check drawable; any other value sets it and
                // shows the check.
                if(poiCursor.getInt(poiCursor.getColumnIndex("personal_must_do")) == 1){
                    database.updatePoiPersonalMustDo(poi, false);
                    ((Button) findViewById(R.id.mustDoListButton)).setText(R.string.add_to_mustdo);
                    ((Button) findViewById(R.id.mustDoListButton)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_addmustdo, 0, 0, 0);
                } else {
                    database.updatePoiPersonalMustDo(poi, true);
                    ((Button) findViewById(R.id.mustDoListButton)).setText(R.string.remove_from_mustdo);
                    ((Button) findViewById(R.id.mustDoListButton)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_addmustdo, 0, R.drawable.ic_check_small, 0);
                }
                poiCursor.close();
            }
        });
        
        ((Button) findViewById(R.id.markAsVisitedButton)).setOnClickListener(new OnClickListener() {
            
            public void onClick(View v) {
                Cursor poiCursor = database.poiWithId(poi);
                poiCursor.moveToFirst();
                
                // Same toggle as the must-do button, applied to the visited column.
                if(poiCursor.getInt(poiCursor.getColumnIndex("visited")) == 1){
                    database.updatePoiVisited(poi, false);
                    ((Button) findViewById(R.id.markAsVisitedButton)).setText(R.string.mark_visited);
                    ((Button) findViewById(R.id.markAsVisitedButton)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visited, 0, 0, 0);
                } else {
                    database.updatePoiVisited(poi, true);
                    ((Button) findViewById(R.id.markAsVisitedButton)).setText(R.string.mark_unvisited);
                    ((Button) findViewById(R.id.markAsVisitedButton)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visited, 0, R.drawable.ic_check_small, 0);
                }
                poiCursor.close();
            }
        });
        
        if(showCoupons){
            Cursor couponsCursor = database.couponsForPoi(poi);
            couponsCursor.moveToFirst();
            
            // Only the first coupon row is checked: the coupon shows only if at least one row
            // exists and that row's redeemed value is not 1.
            if(couponsCursor.getCount() > 0 && couponsCursor.getInt(couponsCursor.getColumnIndex("redeemed")) != 1){
                ListCellLayout coupon = (ListCellLayout) findViewById(R.id.linearLayoutCoupon);
                coupon.getImage(ImageRequest.COUPON_IMAGE_TYPE, couponsCursor.getInt(couponsCursor.getColumnIndex("_id")), couponsCursor.getInt(couponsCursor.getColumnIndex("timestamp")), R.id.coupon);
                // The coupon id is stored as the view's tag so the click handler can rebuild the
                // detail URI from the tapped view alone.
                findViewById(R.id.coupon).setTag(couponsCursor.getInt(couponsCursor.getColumnIndex("_id")));
                findViewById(R.id.coupon).setClickable(true);
                findViewById(R.id.coupon).setOnClickListener(new OnClickListener() {
                    
                    public void onClick(View v) {
                        Intent couponDetailIntent = new Intent(null, Uri.parse("coupon://?couponid=" + v.getTag()), v.getContext(), CouponDetailActivity.class);
                        startActivity(couponDetailIntent);                          
                    }
                });
            } else {
                findViewById(R.id.coupon).setVisibility(View.GONE);
            }
            couponsCursor.close();
        } else {
            findViewById(R.id.coupon).setVisibility(View.GONE);
        }

        setListAdapter(null);

        findViewById(R.id.shareOnTwitterButton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Cursor poiCursor = database.poiWithId(poi);
                poiCursor.moveToFirst();
                
                String title = Lang.getLocalizedString("title", poiCursor);
                poiCursor.close();
                // Share link is the configured POI info base URL followed by a slash and the POI
                // id.
                String poiInfoUrl = getString(R.string.setting_poi_info_url) + "/" + poi;
                
                String additionalString = " (" + poiInfoUrl + ") " + getString(R.string.twitter_share_string);
                
                // Keep the whole tweet within 140 characters
                int maxTitleLength = 140 - additionalString.length();                
                if(title.length() > maxTitleLength){
                    title = title.substring(0, maxTitleLength-3) + "...";
                }
                
                
                String shareString = title + additionalString;
                // A matching installed client gets the text as EXTRA_TEXT; otherwise the web share
                // page is opened in a browser.
                Intent intent = findTwitterClient();
                if (null != intent) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareString);
                    startActivity(intent);
                } else {
                    // Encoded whole: a raw '#' or '&' would cut the text, '+' and '%' would change it.
                    shareString = Uri.encode(shareString);
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/share?text="+shareString)));
                }
            }
        });


        findViewById(R.id.shareOnFacebookButton).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Requests the publish_stream permission; the post is sent only from onComplete,
                // after authorization succeeds.
                facebook.authorize(PoiInfoActivity.this, new String[] {"publish_stream" }, -1, new DialogListener() {

                    public void onComplete(Bundle values) {
                        Cursor poiCursor = database.poiWithId(poi);
                        poiCursor.moveToFirst();
                        
                        String title = Lang.getLocalizedString("title", poiCursor);
                        poiCursor.close();
                        String poiInfoUrl = getString(R.string.setting_poi_info_url) + "/" + poi;                
                        // Same text as the Twitter share but without the 140-character truncation.
                        String shareString = title + " (" + poiInfoUrl + ") " + getString(R.string.twitter_share_string);
                        
                        Bundle params = new Bundle();
                        // The token returned by the authorization dialog is passed with the
                        // request so the post is made for the signed-in user.
                        params.putString("access_token", values.getString("access_token"));
                        params.putString("message", shareString);
                        
                        try {
                            // Any I/O failure is shown to the user as a toast with the exception
                            // message instead of ending the flow.
                            facebook.request("me/feed", params, "POST");
                            Toast.makeText(PoiInfoActivity.this, "Message posted!", Toast.LENGTH_SHORT).show();
                        } catch (FileNotFoundException fnfe) {
                            Toast.makeText(PoiInfoActivity.this, fnfe.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (MalformedURLException murle) {
                            Toast.makeText(PoiInfoActivity.this, murle.getMessage(), Toast.LENGTH_SHORT).show();
                        } catch (IOException ioe) {
                            Toast.makeText(PoiInfoActivity.this, ioe.getMessage(), Toast.LENGTH_SHORT).show();
                        } 
                    }

                    public void onFacebookError(FacebookError error) {
                                               
                    }

                    public void onError(DialogError e) {
                        
                    }

                    public void onCancel() {
                                              
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, so this repeats the coupon check there and
        // refreshes it each time the screen comes back, for example after CouponDetailActivity.
        super.onResume();
        
        if(showCoupons){
            Cursor couponsCursor = database.couponsForPoi(poi);
            couponsCursor.moveToFirst();
            
            if(couponsCursor.getCount() > 0 && couponsCursor.getInt(couponsCursor.getColumnIndex("redeemed")) != 1){
                ListCellLayout coupon = (ListCellLayout) findViewById(R.id.linearLayoutCoupon);
                coupon.getImage(ImageRequest.COUPON_IMAGE_TYPE, couponsCursor.getInt(couponsCursor.getColumnIndex("_id")), couponsCursor.getInt(couponsCursor.getColumnIndex("timestamp")), R.id.coupon);
                findViewById(R.id.coupon).setTag(couponsCursor.getInt(couponsCursor.getColumnIndex("_id")));
                findViewById(R.id.coupon).setClickable(true);
                findViewById(R.id.coupon).setOnClickListener(new OnClickListener() {
                    
                    public void onClick(View v) {
                        Intent couponDetailIntent = new Intent(null, Uri.parse("coupon://?couponid=" + v.getTag()), v.getContext(), CouponDetailActivity.class);
                        startActivity(couponDetailIntent);                          
                    }
                });
            } else {
                findViewById(R.id.coupon).setVisibility(View.GONE);
            }
            couponsCursor.close();
        } else {
            findViewById(R.id.coupon).setVisibility(View.GONE);
        }
    }
    
    
    /**
     * Returns a text/plain intent bound to the first installed client from the list, or null when
     * none is found.
     */
    public Intent findTwitterClient() {
        final String[] twitterApps = { "com.twitter.android", // official
                "com.twidroid", // twidroyd
                "com.handmark.tweetcaster", // Tweecaster
                "com.thedeck.android" // TweetDeck
        };
        Intent tweetIntent = new Intent();
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = getPackageManager();
        // Collects every activity that matches the intent's text/plain type, across all installed
        // packages.
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The app list is the outer loop, so its order sets priority: an earlier entry wins even
        // if a later one comes first in the query results.
        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resolveInfo : list) {
                String p = resolveInfo.activityInfo.packageName;
                // Prefix match, so any package name that begins with a listed name also counts.
                if (p != null && p.startsWith(twitterApps[i])) {
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.poi_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.go_to_website: {
            // With no website the item is still reported as handled, so the tap does nothing.
            if (url != null && url.length() != 0) {
                openUrlInBrowser(url);
            }
            consumed = true;
        }
        break;
        case R.id.map_route: {
            Util.log_i("Map route selected.");
            try {
                // Route runs from the last known device location to the POI; with no fix yet,
                // nothing is opened.
                Location l = LocationService.getLastKnownLocation();
                if (l != null) {
                    // Locale.US keeps a dot as decimal separator; under a comma locale %f would
                    // produce 48,137000 and break the comma between latitude and longitude.
                    Uri uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?"
                            + "saddr=%f,%f&daddr=%f,%f", l.getLatitude(), l.getLongitude(), lat,
                            lon));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }

            } catch (ActivityNotFoundException e) {
                Util.log_i("Open map failed" + e);
            }
            consumed = true;
        }


        break;
        case R.id.whats_nearby: {
            Util.log_i("Whats nearby selected.");
            Uri uri = Uri.parse(String.format(Locale.US, "pois://?lat=%f&lon=%f", lat, lon));
            Intent intent = new Intent(null, uri, getBaseContext(), PoiTabActivity.class);
            startActivity(intent);
            consumed = true;
        }


        break;
        
        case R.id.phone: {
            Util.log_i("Phone selected.");

            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Util.log_i("Call failed" + e);
            }
            consumed = true;
        }
        
        break;
        default:
            // Items this screen doesn't handle go to the superclass, whose result is returned.
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void openUrlInBrowser(String url){
        Util.log_i("Go to website selected.");
        Uri uri;
        try {
            uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                uri = Uri.parse("http://" + url);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Util.log_i("Open browser failed" + e);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Pairs with activityStart in onCreate or onRestart.
        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onCreate started tracking once; every later start is counted here.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Closed only here because the click listeners keep querying the adapter for as long as
        // the activity exists.
        database.close();
    }
}
