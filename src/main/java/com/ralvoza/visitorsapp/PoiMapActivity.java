/*
 * Shows the pois chosen by the intent's data URI as pins on a map, with the pin overlay added
 * after the user's location overlay. onCreate builds the same cursor as
 * PoiListActivity.cursorForUri and copies up to Config.MAX_MAP_ANNOTATIONS rows into overlay
 * items. It then fits the view to the bounds of those pins plus the last known location. Tapping a
 * pin shows a single balloon view, created once and then reused, whose background opens the detail
 * screen only when the poi has detail info; losing focus hides it. Location updates run only
 * between onResume and onPause.
 */
package com.ralvoza.visitorsapp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.views.PoiOverlayView;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiMapActivity extends MapActivity 
{
	/**
	 * Enabled in onResume and disabled in onPause, so location updates stop while the screen is
	 * not in front.
	 */
	private MyLocationOverlay myLocationOverlay;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_map);

		MapView mapView = (MapView) findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		
		EasyTracker.getInstance().activityStart(this); 
		
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		
		Drawable pin = this.getResources().getDrawable(R.drawable.pin_map);
		// boundCenterBottom anchors each pin image at its bottom centre on the point.
		PoiItemizedOverlay itemizedoverlay = new PoiItemizedOverlay(pin, mapView);
		mapView.getOverlays().add(itemizedoverlay);
		// When no item has focus any more, the open balloon is hidden; gaining focus is handled by
		// onTap.
		itemizedoverlay.setOnFocusChangeListener(new ItemizedOverlay.OnFocusChangeListener() {
			@Override
			public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus)
			{
				if (newFocus == null)
				{
					((PoiItemizedOverlay)overlay).hideBalloon();
				}
			}
		});
		
		
		// This adapter is only for the initial load; it and its cursor are closed once the items
		// are copied.
		DatabaseAdapter database = new DatabaseAdapter(getBaseContext());
		Cursor cursor = PoiListActivity.cursorForUri(database, getIntent().getData());
		
		// Column indexes are looked up once, outside the loop, and reused for every row.
		final int idIndex = cursor.getColumnIndex("_id");
		final int timestampIndex = cursor.getColumnIndex("timestamp");
		final int latitudeIndex = cursor.getColumnIndex("latitude");
		final int longitudeIndex = cursor.getColumnIndex("longitude");
		final int addressIndex = cursor.getColumnIndex("address");
		
		// Starting at the infinities lets the first real value set each bound. If nothing is
		// added, min stays above max, and the check before centring skips the zoom.
		float minLat = Float.POSITIVE_INFINITY;
		float maxLat = Float.NEGATIVE_INFINITY;
		float minLon = Float.POSITIVE_INFINITY;
		float maxLon = Float.NEGATIVE_INFINITY;
		
		// When a last known location exists, it seeds the bounds so the user's position stays
		// inside the fitted view.
		Location lastLocation = LocationService.getLastKnownLocation();
		if (lastLocation != null)
		{
			minLat = (float)lastLocation.getLatitude();
			maxLat = (float)lastLocation.getLatitude();
			minLon = (float)lastLocation.getLongitude();
			maxLon = (float)lastLocation.getLongitude();
		}
		
		
		// Rows past the cap, in cursor order, get no pin. For example, a cap of 50 with 80 rows
		// shows the first 50.
		int cursorCount = Math.min(Config.MAX_MAP_ANNOTATIONS, cursor.getCount());
		for (int i = 0; i < cursorCount; i++)
		{
			cursor.moveToPosition(i);
			final int id = cursor.getInt(idIndex);
			final int timestamp = cursor.getInt(timestampIndex);
			final float latitude = cursor.getFloat(latitudeIndex);
			final float longitude = cursor.getFloat(longitudeIndex);
			final String title = Lang.getLocalizedString("title", cursor);
			final String address = cursor.getString(addressIndex);
			
			minLat = Math.min(minLat, latitude);
			maxLat = Math.max(maxLat, latitude);
			minLon = Math.min(minLon, longitude);
			maxLon = Math.max(maxLon, longitude);
			
			
			// GeoPoint takes microdegrees
			GeoPoint point = new GeoPoint((int)(latitude*1e6f), (int)(longitude*1e6f));
			// The item keeps the id and timestamp so onTap can look up the poi and the balloon can
			// show it.
			PoiOverlayItem overlayItem = new PoiOverlayItem(point, title, address, id, timestamp);
			itemizedoverlay.addOverlay(overlayItem);
		}
		
		cursor.close();
		database.close();
		

		MapController mapController = mapView.getController();
		// The centre is the midpoint of the bounds. zoomToSpan takes the full extent, so latitudes
		// 12.0 to 12.4 give 400000. With no pins and no location there are no bounds, and the map
		// keeps its own view.
		if (minLat <= maxLat)
		{
			mapController.setCenter(new GeoPoint((int)((minLat+maxLat)/2.0f*1e6f), (int)((minLon+maxLon)/2.0f*1e6f)));
			mapController.zoomToSpan((int)((maxLat-minLat)*1e6f), (int)((maxLon-minLon)*1e6f));
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Starts location updates each time the screen comes to the front.
		myLocationOverlay.enableMyLocation();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// onCreate started tracking once; every later start is counted here.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		myLocationOverlay.disableMyLocation();
	}
	
	
	/**
	 * MapActivity requires this answer; no route is shown on this map.
	 */
	protected boolean isRouteDisplayed() 
	{
		return false;
	}


	/**
	 * ItemizedOverlay reads items through size and createItem after each populate. The focused
	 * item and the lazily created balloon are shared between onTap, the focus listener and the
	 * touch listener.
	 */
	private class PoiItemizedOverlay extends ItemizedOverlay<PoiOverlayItem> 
	{
		private ArrayList<PoiOverlayItem> overlayItems = new ArrayList<PoiOverlayItem>();
		/**
		 * Created on the first tap and added to the map once; later taps only move it and refresh
		 * it.
		 */
		private PoiOverlayView balloonView;
		private View clickRegion;
		/**
		 * Set in onTap and read by the balloon touch listener to know which poi to open.
		 */
		private PoiOverlayItem currentFocussedItem;
		  
		
		private MapView mapView;
		final MapController mc;
		
		public PoiItemizedOverlay(Drawable defaultMarker, MapView mapView) {
			super(boundCenterBottom(defaultMarker));
			this.mapView = mapView;
			this.mc = mapView.getController();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) 
		{
			// Passes false whatever the shadow flag says, so no pin shadow is drawn.
			super.draw(canvas, mapView, false);
		}

		public void addOverlay(PoiOverlayItem overlay) 
		{
			overlayItems.add(overlay);
			// populate must run after each change so the overlay re-reads size and createItem;
			// adding N items runs it N times.
			populate();
		}

		@Override
		protected PoiOverlayItem createItem(int i) 
		{
			return overlayItems.get(i);
		}

		@Override
		public int size() 
		{
			return overlayItems.size();
		}
		
		@Override
		protected boolean onTap(int i) 
		{
			this.currentFocussedItem = createItem(i);
			
			
			final GeoPoint point;
			final MapView.LayoutParams params;
			
			
			// create the balloon view
			final boolean balloonViewReUse;
			// Only the first tap creates the view. The flag records whether it still has to be
			// added to the map, or only moved.
			if (balloonView == null)
			{
				balloonView  = createBalloonOverlayView();
				balloonViewReUse = false;
			}
			else
			{
				balloonViewReUse = true;
			}
			// Hidden while its content and position are updated, then shown again before
			// placement.
			balloonView.setVisibility(View.GONE);
			
			DatabaseAdapter database = new DatabaseAdapter(PoiMapActivity.this.getBaseContext());
			// The poi's show_info is read fresh from the database on each tap.
			Cursor cursor = database.poiWithId(currentFocussedItem.getId());
			cursor.moveToFirst();
			
			// disable click on background if there is no detail info
			clickRegion = balloonView.findViewById(R.id.popup_layout);
			// Without detail info, the touch listener is removed and the disclosure indicator
			// hidden. Otherwise both are restored, since the view may be reused from a poi of the
			// other kind.
			if (cursor.getInt(cursor.getColumnIndex("show_info")) == 0)
			{
				clickRegion.setOnTouchListener(null);
				ImageView disclosureIndicator = (ImageView)balloonView.findViewById(R.id.disclosureIndicator);
				disclosureIndicator.setVisibility(View.INVISIBLE);
			}
			else
			{
				clickRegion.setOnTouchListener(createBalloonTouchListener());
				ImageView disclosureIndicator = (ImageView)balloonView.findViewById(R.id.disclosureIndicator);
				disclosureIndicator.setVisibility(View.VISIBLE);
			}
			
			cursor.close();
			database.close();

			
			// shutdown all other open balloons
			List<Overlay> mapOverlays = mapView.getOverlays();
			// Other overlays such as the location layer are skipped, because hideOtherBalloons
			// only touches other PoiItemizedOverlay instances.
			if (mapOverlays.size() > 1) 
			{
				hideOtherBalloons(mapOverlays);
			}

			
			// update balloon data
			balloonView.setData(currentFocussedItem);
			
			// configure view layout params
			point = currentFocussedItem.getPoint();
			// The balloon is anchored at the pin's point, centred horizontally and aligned at its
			// bottom, with fixed pixel offsets.
			params = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, 
					point, -18, -14, 
					MapView.LayoutParams.CENTER_HORIZONTAL | MapView.LayoutParams.BOTTOM);
			
			// MODE_MAP places the view by map coordinates, so the balloon moves with the map when
			// it pans.
			params.mode = MapView.LayoutParams.MODE_MAP;
			balloonView.setVisibility(View.VISIBLE);


			// show balloon
			if (balloonViewReUse) 
			{
				balloonView.setLayoutParams(params);
			} 
			else 
			{
				mapView.addView(balloonView, params);
			}
			
			// Pans smoothly so the tapped pin comes to the centre.
			mc.animateTo(point);

			return true;
		}

		
		protected PoiOverlayView createBalloonOverlayView() 
		{
			return new PoiOverlayView(getMapView().getContext(), 52);
		}

		protected MapView getMapView() {
			return mapView;
		}

		/**
		 * Safe to call before any tap; with no balloon yet, nothing happens.
		 */
		public void hideBalloon() {
			if (balloonView != null) {
				balloonView.setVisibility(View.GONE);
			}
		}

		private void hideOtherBalloons(List<Overlay> overlays) {

			for (Overlay overlay : overlays) {
				if (overlay instanceof PoiItemizedOverlay && overlay != this) {
					((PoiItemizedOverlay) overlay).hideBalloon();
				}
			}

		}

		/**
		 * A press shows the pressed background, and a release clears it and opens the detail
		 * screen for currentFocussedItem. Other actions return false.
		 */
		private View.OnTouchListener createBalloonTouchListener() {
			return new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					View l =  ((View) v.getParent()).findViewById(R.id.popup_layout);
					Drawable d = l.getBackground();

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						int[] states = {android.R.attr.state_pressed};
						if (d.setState(states)) {
							d.invalidateSelf();
						}
						return true;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						int newStates[] = {};
						if (d.setState(newStates)) {
							d.invalidateSelf();
						}
						
						// Locale.US keeps the id in ASCII digits whatever the device locale.
						Intent detailsIntent = new Intent(
								null,
								Uri.parse(String.format(Locale.US, "poi_info://?poi=%d", currentFocussedItem.getId())),
								getBaseContext(), 
								PoiInfoActivity.class);
						
						startActivity(detailsIntent);
					
						return true;
					} else
						return false;
				}

			};
		}

	}
	
	
	
	/*
	 * Main menu code
	 */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Items handled here return true; all others use the result of the superclass handler.
		boolean result = true;
		final int item_id = item.getItemId();
		if (item_id == R.id.mm_home)
		{
			startActivity(new Intent(getBaseContext(), MainMenuActivity.class));
		}
		else if (item_id == R.id.mm_currency)
		{
			// Both category entries open the category list for a fixed group in the URI.
			startActivity(new Intent(
					null,
					Uri.parse("category://?group=4"),
					getBaseContext(), 
					CategoryListActivity.class));
		}
		else if (item_id == R.id.mm_information)
		{
			startActivity(new Intent(
					null,
					Uri.parse("category://?group=11"),
					getBaseContext(), 
					CategoryListActivity.class));
		}
		else if (item_id == R.id.mm_search)
		{
			// CLEAR_TOP reuses a list screen already in the stack, which then gets the intent
			// through onNewIntent.
			Intent intent = new Intent(getBaseContext(), PoiListActivity.class);
			intent.setAction(Intent.ACTION_SEARCH);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public boolean onSearchRequested() 
	{
		// Starts the list screen with the search action and no query extra, then returns false.
		Intent intent = new Intent(getBaseContext(), PoiListActivity.class);
		intent.setAction(Intent.ACTION_SEARCH);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		return false;
	}
}
