package com.ralvoza.visitorsapp;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

/**
 * Map pin of one POI. The snippet is the POI's address; the id and timestamp identify the row
 * behind the pin.
 */
public class PoiOverlayItem extends OverlayItem {

	private int id;
	private int timestamp;

	public PoiOverlayItem(GeoPoint point, String title, String address, int id, int timestamp) {
		super(point, title, address);
		this.id = id;
		this.timestamp = timestamp;
	}

	public int getId() {
		return id;
	}

	public int getTimestamp() {
		return timestamp;
	}
}
