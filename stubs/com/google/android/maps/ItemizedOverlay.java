// Stand-in for the Google Maps v1 add-on's ItemizedOverlay: holds the items a subclass supplies
// through populate(), and maps a tap on the map to the nearest item.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay
{
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private OnFocusChangeListener onFocusChangeListener;

	public ItemizedOverlay(Drawable defaultMarker)
	{
		this.defaultMarker = defaultMarker;
	}

	// Anchors the marker's bottom centre on the item's point.
	protected static Drawable boundCenterBottom(Drawable marker)
	{
		int width = marker.getIntrinsicWidth();
		int height = marker.getIntrinsicHeight();
		marker.setBounds(-width / 2, -height, width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	// Reads size() and createItem(i) again.
	protected final void populate()
	{
		items.clear();
		for (int i = 0; i < size(); i++)
		{
			items.add(createItem(i));
		}
	}

	public void setOnFocusChangeListener(OnFocusChangeListener listener)
	{
		onFocusChangeListener = listener;
	}

	protected boolean onTap(int index)
	{
		return false;
	}

	// Called by the map host for a tap at p: the populated item nearest p gets onTap(index). With
	// no items the focus listener is told of a null focus.
	public boolean onTap(GeoPoint p, MapView mapView)
	{
		if (items.isEmpty())
		{
			if (onFocusChangeListener != null)
			{
				onFocusChangeListener.onFocusChanged(this, null);
			}
			return false;
		}
		int nearest = 0;
		long nearestDistance = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++)
		{
			GeoPoint point = items.get(i).getPoint();
			long dLat = (long)point.getLatitudeE6() - p.getLatitudeE6();
			long dLon = (long)point.getLongitudeE6() - p.getLongitudeE6();
			long distance = dLat * dLat + dLon * dLon;
			if (distance < nearestDistance)
			{
				nearest = i;
				nearestDistance = distance;
			}
		}
		return onTap(nearest);
	}

	public static interface OnFocusChangeListener
	{
		void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
	}
}
