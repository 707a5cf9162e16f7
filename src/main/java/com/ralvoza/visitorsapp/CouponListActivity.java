/*
 * Lists valid, unredeemed coupons two to a row. handleIntent reads the coupons from the database
 * and packs each pair of consecutive coupons into one MatrixCursor row. It then binds each row to
 * a cell that shows one or two coupon images, and tapping either image opens the coupon detail
 * screen. The list is rebuilt in onResume as well as in onCreate and onNewIntent, so a coupon
 * redeemed on the detail screen drops out when the user comes back.
 */
package com.ralvoza.visitorsapp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

public class CouponListActivity extends RalvozaListActivity {
	private DatabaseAdapter database;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_list);
        ListView listView = getListView();
        listView.setDividerHeight(0);
        listView.setBackgroundColor(Color.TRANSPARENT);
        // Must be created before handleIntent, which queries through it.
        database = new DatabaseAdapter(getBaseContext());
        handleIntent();
        EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        handleIntent();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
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
		// Get unredeemed coupons
		Cursor couponCursor = database.couponsValidAndUnredeemed();
		
		// Fill in empty cursor with two entries per row.
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "timestampA", "idB", "timestampB"});
		couponCursor.moveToFirst();
		// An empty result leaves the cursor after its last row at once, so no rows are added.
		while (!couponCursor.isAfterLast()) {
            Object[] row = new Object[4];
            row[0] = couponCursor.getInt(couponCursor.getColumnIndex("_id"));
            row[1] = couponCursor.getInt(couponCursor.getColumnIndex("timestamp"));
            // A zero here means there is no second coupon; bindView checks idB > 0.
            row[2] = 0;
            row[3] = 0;
            // Moves to the second coupon of the pair. With three coupons, the rows become (1st,
            // 2nd) and (3rd, 0), because the last coupon has no partner.
            if (couponCursor.moveToNext()) {
                row[2] = couponCursor.getInt(couponCursor.getColumnIndex("_id"));
                row[3] = couponCursor.getInt(couponCursor.getColumnIndex("timestamp"));
            }
            cursor.addRow(row);
            // Steps past the second coupon; when the pair had none, the cursor is already past the
            // end, so it stays there and the loop ends.
            couponCursor.moveToNext();
		}
		couponCursor.close();
		
		SimpleCursorAdapter dataAdapter = new SimpleCursorAdapter(
                getBaseContext(),
				R.layout.couponlist_cell, 
				cursor,
				new String[] {},
				new int[] {}
		    ) {
			@Override
			public void bindView(View v, Context context, Cursor c) {
				// idB > 0 decides whether the right-hand coupon shows, so real coupon ids are
				// expected to be above zero.
				int idB = c.getInt(c.getColumnIndex("idB"));
                ListCellLayout lcl = (ListCellLayout) v;
				lcl.getImage(ImageRequest.COUPON_IMAGE_TYPE, c.getInt(c.getColumnIndex("_id")), c.getInt(c.getColumnIndex("timestampA")), R.id.couponA);
				lcl.findViewById(R.id.couponA).setTag(c.getInt(c.getColumnIndex("_id")));
                lcl.findViewById(R.id.couponA).setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
				        Intent intent = new Intent(null, Uri.parse("coupon://?couponid=" + v.getTag()), v.getContext(), CouponDetailActivity.class);
				        startActivity(intent);
				    }
				});
				
				if (idB > 0) {
                    // The B image is loaded through the nested layout with id linearLayout, not
                    // through the row's own layout.
                    ListCellLayout subLcl = (ListCellLayout) v.findViewById(R.id.linearLayout);
					subLcl.getImage(ImageRequest.COUPON_IMAGE_TYPE, c.getInt(c.getColumnIndex("idB")), c.getInt(c.getColumnIndex("timestampB")), R.id.couponB);
					lcl.findViewById(R.id.couponB).setTag(idB);
					lcl.findViewById(R.id.couponB).setVisibility(View.VISIBLE);
					lcl.findViewById(R.id.couponB).setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
				            Intent intent = new Intent(null, Uri.parse("coupon://?couponid=" + v.getTag()), v.getContext(), CouponDetailActivity.class);
				            startActivity(intent);
					    }
				    });
				} else {
					// INVISIBLE keeps the empty slot's space. Setting it here also matters because
					// a reused cell may still show an earlier B coupon.
					lcl.findViewById(R.id.couponB).setVisibility(View.INVISIBLE);
				}
            }
            @Override
            public boolean isEnabled(int position) {
                // Rows cannot be selected as a whole; taps are handled only by the two image
                // listeners.
                return false;
            }
        };
				
		// Each run of handleIntent replaces the previous adapter and cursor with new ones.
		setListAdapter(dataAdapter);
	}
}
