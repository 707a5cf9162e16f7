/*
 * Lists a wrapped cursor's rows by distance from a given point, nearest first, and adds a float
 * column named "distance". The constructor reads each row's latitude and longitude once and stores
 * the distances, plus a row order sorted by them. Each overridden move method then goes through
 * moveToPosition, which maps the sorted position to the matching underlying row.
 */
package com.ralvoza.visitorsapp.models;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;
import java.util.Comparator;

public class DistanceSortCursor extends CursorWrapper
{
	/**
	 * Sorted position, kept apart from the wrapped cursor's own unsorted row; -1 means before the
	 * first row and getCount() means after the last.
	 */
	private int position;

	private float latitude;
	private float longitude;
	
	/**
	 * indices[k] is the underlying row shown at sorted position k, while distances is indexed by
	 * underlying row; the elements are boxed because Arrays.sort with a Comparator needs objects.
	 */
	private Integer[] indices;
	private float[] distances;

	/**
	 * @param cursor Cursor for the data.
	 * @param latitude current latitude on which sorting is based
	 * @param longitude current longitude on which sorting is based
	 */
	public DistanceSortCursor(Cursor cursor, float latitude, float longitude) {
		super(cursor);

		this.latitude = latitude;
		this.longitude = longitude;
		
		this.position = -1;
		sort();
		// sort leaves the wrapped cursor on its last row, so both positions are reset to before
		// the first row.
		moveToPosition(-1);
	}

	@Override
	public int getPosition()
	{
		return position;
	}

	@Override
	public boolean move(int offset)
	{
		return moveToPosition(position+offset);
	}

	@Override
	public boolean moveToFirst()
	{
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast()
	{
		return moveToPosition(getCount()-1);
	}

	@Override
	public boolean moveToNext()
	{
		return moveToPosition(position+1);
	}

	@Override
	public boolean moveToPosition(int pos)
	{
		if (pos < 0) {
			position = -1;
			super.moveToPosition(position);
			return false;
		}
		else if (pos >= getCount()) {
			position = getCount();
			super.moveToPosition(position);
			return false;
		}
		else {
			position = pos;
			// Example: distances {300, 50, 120} sort to indices {1, 2, 0}, so position 0 moves the
			// wrapped cursor to row 1.
			return super.moveToPosition(indices[pos]);
		}
	}

	@Override
	public boolean moveToPrevious()
	{
		return moveToPosition(position-1);
	}
	
	@Override
	public int getColumnCount()
	{
		// The distance column sits just past the real columns: with five real columns, it is index
		// 5.
		return super.getColumnCount()+1;
	}

	@Override
	public int getColumnIndex(String columnName)
	{
		if (columnName.equals("distance"))
			return getColumnCount()-1;
		
		return super.getColumnIndex(columnName);
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
	{
		if (columnName.equals("distance"))
			return getColumnCount()-1;
		
		return super.getColumnIndexOrThrow(columnName);
	}
	
	@Override
	public String getColumnName(int index)
	{
		if (index == getColumnCount()-1)
			return "distance";
		
		return super.getColumnName(index);
	}
	
	@Override
	public float getFloat(int columnIndex)
	{
		// Needs a current row, since position -1 or getCount() would index outside indices.
		if (columnIndex == getColumnCount()-1)
			return distances[indices[position]];
		
		return super.getFloat(columnIndex);
	}

	private void sort()
	{
		indices = new Integer[getCount()];
		distances = new float[getCount()];
		
		int latitudeIndex = getColumnIndex("latitude");
		int longitudeIndex = getColumnIndex("longitude");
		
		for (int i=0; i<getCount(); i++) {
			indices[i] = i;

			// super.moveToPosition skips the override and walks the rows in their original order.
			super.moveToPosition(i);

			float lat = getFloat(latitudeIndex);
			float lng = getFloat(longitudeIndex);
			distances[i] = (float)distance(this.latitude, this.longitude, lat, lng);
		}

		// Ascending order puts the nearest first; object sorting is stable, so equal distances
		// keep their row order.
		Arrays.sort(indices, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1, Integer object2)
			{
				return Float.compare(distances[object1], distances[object2]);
			}
		});
	}

    private double distance(double lat1, double lon1, double lat2, double lon2) {
		// Spherical law of cosines with the mean Earth radius; inputs are in degrees.
		double earth_radius = 6371000;

		lat1 = Math.toRadians(lat1);
		lon1 = Math.toRadians(lon1);
		lat2 = Math.toRadians(lat2);
		lon2 = Math.toRadians(lon2);

		// The result is in metres, for example one degree of latitude along a meridian is 6371000
		// * π / 180 ≈ 111195 m.
		// Rounding can put the cosine just above 1 for the same point, where acos gives NaN.
		return Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1))) * earth_radius;
	}
}
