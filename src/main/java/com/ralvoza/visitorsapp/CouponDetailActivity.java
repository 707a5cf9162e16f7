/*
 * Shows one coupon, chosen by the couponid query parameter of the intent's data uri, together with
 * the point of interest it belongs to. handleIntent reads the coupon row and then the POI row it
 * points to. It then fills the coupon image and POI labels, wires the POI button and the redeem
 * dialog, and copies the POI's coordinates, phone and website into fields. The options menu reads
 * those fields later, so it depends on handleIntent having run; onNewIntent reruns handleIntent
 * for a new coupon.
 */
package com.ralvoza.visitorsapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.util.Util;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Locale;

public class CouponDetailActivity extends RalvozaActivity {
    /**
     * Opened in onCreate before handleIntent runs, used again when a redemption is confirmed, and
     * closed in onDestroy.
     */
    private DatabaseAdapter database;
    /**
     * The POI details are copied out of the cursor so the menu actions can use them after the
     * cursor is closed.
     */
    private double lat;
    private double lon;
    private String phone;
    private String url;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupondetail);
        EasyTracker.getInstance().activityStart(this);
        database = new DatabaseAdapter(getBaseContext());
        handleIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent first, because handleIntent and the redeem action both read
        // couponid through getIntent().
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EasyTracker.getInstance().activityStop(this);
        database.close();
    }
    
    private void handleIntent() {
        // Throws if the uri has no numeric couponid. The coupon row must exist, because its poi_id
        // is read straight after moveToFirst.
        Cursor couponCursor = database.couponWithId(Integer.parseInt(getIntent().getData().getQueryParameter("couponid")));
        couponCursor.moveToFirst();
        Cursor poiCursor = database.poiWithId(couponCursor.getInt(couponCursor.getColumnIndex("poi_id")));
        poiCursor.moveToFirst();
        ListCellLayout lcl = (ListCellLayout) findViewById(R.id.layout);
        lcl.getImage(ImageRequest.COUPON_IMAGE_TYPE, couponCursor.getInt(couponCursor.getColumnIndex("_id")), couponCursor.getInt(couponCursor.getColumnIndex("timestamp")), R.id.coupon);
        RelativeLayout poiButton = (RelativeLayout) findViewById(R.id.poibutton);
        // The POI id is stored on the button's tag, so the click handler can open that POI without
        // the cursor.
        poiButton.setTag(couponCursor.getInt(couponCursor.getColumnIndex("poi_id")));
        TextView poiLabel = (TextView) findViewById(R.id.poilabel);
        poiLabel.setText(Lang.getLocalizedString("title", poiCursor));
        TextView poiSubLabel = (TextView) findViewById(R.id.poisublabel);
        poiSubLabel.setText(poiCursor.getString(poiCursor.getColumnIndex("address")));
        couponCursor.close();
        // Read now, the cursor is closed before the dialog is answered
        final String poiTitle = Lang.getLocalizedString("title", poiCursor);
        poiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(null, Uri.parse("poi_info://?poi=" + v.getTag() + "&coupons=false"), v.getContext(), PoiInfoActivity.class));
            }
        });
        Button redeemButton = (Button) findViewById(R.id.redeembuttom);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CouponDetailActivity.this);
                // With setCancelable(false), the dialog closes only through its two buttons.
                builder.setMessage("Are you sure you want to redeem?").setCancelable(false)
                        .setPositiveButton("Redeem", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        EasyTracker.getTracker().sendEvent("Coupons", "redeem", poiTitle, null);
                        // Reads couponid again from the current intent once the user confirms,
                        // then closes this screen.
                        database.redeemCoupon(Integer.parseInt(getIntent().getData().getQueryParameter("couponid")));
                        finish();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        lat = poiCursor.getDouble(poiCursor.getColumnIndex("latitude"));
        lon = poiCursor.getDouble(poiCursor.getColumnIndex("longitude"));
        phone = poiCursor.getString(poiCursor.getColumnIndex("phone"));
        url = poiCursor.getString(poiCursor.getColumnIndex("website"));
        setTitle(Lang.getLocalizedString("title", poiCursor));
        EasyTracker.getTracker().sendView(Lang.getLocalizedString("title", poiCursor));
        // Closed only after every column needed for the fields and the title has been read.
        poiCursor.close();
    }
            
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.poi_options_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = true;
        final int id = item.getItemId();
        if (id == R.id.go_to_website) {
            // A null or empty website makes the item do nothing, yet it still counts as handled.
            if (url != null && url.length() != 0) {
                openUrlInBrowser(url);
            }
        } else if (id == R.id.map_route) {
            Util.log_i("Map route selected.");
            try {
                Location current_location = LocationService.getLastKnownLocation();
                // Without a last known location, the route item does nothing.
                if (current_location != null) {
                    // Locale.US keeps a dot as the decimal point whatever the device language, and
                    // %f prints six decimals, so a start of 12.1,-68.9 becomes
                    // saddr=12.100000,-68.900000.
                    Uri uri = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", current_location.getLatitude(), current_location.getLongitude(), lat, lon));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            } catch (ActivityNotFoundException e) {
                Util.log_i("Open map failed" + e);
            }
        } else if (id == R.id.whats_nearby) {
            Util.log_i("Whats nearby selected.");
            // Opens the POI tabs for this POI's coordinates, formatted the same way as the route
            // url.
            Intent poiTabIntent = new Intent(null, Uri.parse(String.format(Locale.US, "pois://?lat=%f&lon=%f", lat, lon)), this.getBaseContext(), PoiTabActivity.class);
            startActivity(poiTabIntent);
        } else if (id == R.id.phone) {
            Util.log_i("Phone selected.");
            try {
                // ACTION_CALL starts the call directly; if nothing handles it, the
                // ActivityNotFoundException is logged instead.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phone));
                startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                Util.log_i("Call failed" + e);
            }
        } else {
            eventHandled = super.onOptionsItemSelected(item);
        }
        return eventHandled;
    }

    private void openUrlInBrowser(String url) {
        Util.log_i("Go to website selected.");
        try {
            Uri uri = Uri.parse(url);
            if (uri.getScheme() == null) {
                uri = Uri.parse("http://" + url);
            }
            Intent webActivityIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(webActivityIntent);
        } catch (ActivityNotFoundException e) {
            Util.log_i("Open browser failed" + e);
        }
    }
}
