/*
 * Holds one image to fetch: its type code, id, timestamp and the delegate to notify when it ends.
 * The cache reads these through the accessors, and sends typeName of the type as the "type" POST
 * parameter.
 */
package com.ralvoza.visitorsapp.imagecache;

public class ImageRequest
{
	// The image types
	public static int POI_IMAGE_TYPE = 0;
	public static int COUPON_IMAGE_TYPE = 1;
	public static int CATEGORY_IMAGE_TYPE = 2;
	public static int POI_LARGE_IMAGE_TYPE = 3;
	public static int ADVERTISEMENT_IMAGE_TYPE = 4;
	
	// The type and id of the image
	private int type, id;

	// The timestamp of the request
	private int timestamp;
	
	// The delegate to call after success or failure
	private ImageRequestDelegate delegate;

	/**
	 * Maps a type code to its request name; any code outside the five constants falls through and
	 * yields the empty string.
	 */
	public static String typeName(int type)
	{
		String name = "";
		
		if (type == POI_IMAGE_TYPE)
		{
			name = "poi";
		}
		else if (type == COUPON_IMAGE_TYPE)
		{
			name = "coupon";
		}
		else if (type == CATEGORY_IMAGE_TYPE)
		{
			name = "category";
		}
		else if (type == POI_LARGE_IMAGE_TYPE)
		{
			name = "poi_large";
		}
		else if (type == ADVERTISEMENT_IMAGE_TYPE)
		{
			name = "ad";
		}
		
		return name;
	}
	
	public ImageRequest(int type, int id, int timestamp, ImageRequestDelegate delegate)
	{
		this.type = type;
		this.id = id;
		this.timestamp = timestamp;
		this.delegate = delegate;
	}
	
	public int type()
	{
		return type;
	}
	
	public int id()
	{
		return id;
	}
	
	public int timestamp()
	{
		return timestamp;
	}

	public ImageRequestDelegate delegate()
	{
		return delegate;
	}
}
