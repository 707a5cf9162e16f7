package com.ralvoza.visitorsapp.imagecache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvoza.visitorsapp.Config;
import com.ralvoza.visitorsapp.util.AsyncOAuthRequest;
import com.ralvoza.visitorsapp.util.AsyncOAuthRequestDelegate;
import com.ralvoza.visitorsapp.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

// TODO: if an image is not available for download the task will most likely fail. recognize this
//       and pass it along to the delegate as well. if possible, cancel the first try and try once
//       again.

public class ImageCache implements AsyncOAuthRequestDelegate
{
	// There can be only one default cache per application
	private static ImageCache defaultInstance;

	// The base url for FetchImage requests
	private String baseUrl;

	// Maximum simultaneous downloads
	private int maxSimultaneousDownloads;

	// The context
	private Context context;

	// All ImageRequests that have not been started yet
	private ArrayList<ImageRequest> requestsQueue;

	// All AsyncOAuthRequests that are currently running
	private HashMap<AsyncOAuthRequest, ImageRequest> activeDownloads;

	/**
	 * Creates the default instance of the ImageCache if it does not exist yet
	 */
	public static void createDefaultCache(Context context)
	{
		if (defaultInstance == null)
		{
			String baseUrl = context.getResources().getString(Config.IMG_BASE_URL);
			// Only the first call creates the cache. Later contexts are ignored. At most 2
			// downloads run at once.
			defaultInstance = new ImageCache(context, baseUrl, 2);
		}
	}
	
	/**
	 * Returns the default instance of the ImageCache
	 * this must have been created previously by call to createDefaultCache
	 */
	public static ImageCache defaultCache()
	{
		if (defaultInstance == null)
		{
			Util.log_i("default image cache not created yet!");
		}
		// Null if createDefaultCache has not been called yet.
		return defaultInstance;
	}

	public ImageCache(Context context, String baseUrl, int maxSimultaneousDownloads)
	{
		// Save the base url
		this.baseUrl = baseUrl;

		// Save the maximum simultaneous downloads
		this.maxSimultaneousDownloads = maxSimultaneousDownloads;

		// Copy the context
		this.context = context;

		// Initialize the queue
		requestsQueue = new ArrayList<ImageRequest>();

		// Initialize the map of active downloads
		activeDownloads = new HashMap<AsyncOAuthRequest, ImageRequest>();
	}

	// Checks if an image is already cached to disk, or available bundled with the app
	public boolean imageIsCached(int type, int id, int timestamp)
	{
		// Check the cached directory for the image
		if (cacheFolderContainsImage(type, id))
		{
			return true;
		}

		// Check if we have a bundled image
		if (bundledImageIsValid(type, id, timestamp))
		{
			return true;
		}

		// The image is not cached or cannot be bundled
		return false;
	}

	// Returns an image or null if it is not cached
	public Bitmap getImage(int type, int id, int timestamp)
	{
		// Attempt to get the image
		Bitmap image = null;

		// Check the cached directory for the image
		if (cacheFolderContainsImage(type, id))
		{
			// A file in the cache folder wins over a bundled asset. The result is null if the file
			// cannot be decoded.
			image = BitmapFactory.decodeFile(cachedFolderPathForImage(type, id));
		}
		else
		{
			// Check if we have a bundled image
			if (bundledImageIsValid(type, id, timestamp))
			{
				// A failing asset read is swallowed, and the method returns null.
				try
				{
					// Load the image from the assets
					InputStream stream = context.getAssets().open(bundledPathForImage(type, id));
					image = BitmapFactory.decodeStream(stream);
					stream.close();
				}
				catch (Exception e){}
			}
		}
		return image;
	}

	// Starts an image request but first checks if the file is already cached
	// calls the failed or finished method on the delegate when the request failed or finished respectively
	public void handleImageRequest(ImageRequest request)
	{
		// Check if the file is available
		if (imageIsCached(request.type(), request.id(), request.timestamp()))
		{
			// Done
			request.delegate().imageRequestFinished(request, getImage(request.type(), request.id(), request.timestamp()));
		}
		else
		{
			// Add to the queue
			requestsQueue.add(request);

			// Check if we should start a request
			ifPossibleStartNextImageRequest();
		}
	}

	// Removes the request from the queue, or cancels its download if it is already running
	// the request delegate will not be called
	public void cancelImageRequest(ImageRequest request)
	{
		// If the request is not queued, look for a running download
		if (!requestsQueue.contains(request))
		{
			// Find the active download
			for (Map.Entry<AsyncOAuthRequest, ImageRequest> entry : activeDownloads.entrySet())
			{
				// Matches by identity. A request that is neither queued nor active is ignored.
				if (entry.getValue() == request)
				{
					// Cancel the download
					entry.getKey().cancel(true);

					// Remove the active download
					activeDownloads.remove(entry.getKey());

					// Check if we should start the next one
					ifPossibleStartNextImageRequest();
					// Returning right away is required, because the map was modified during
					// iteration and continuing would throw ConcurrentModificationException.
					return;
				}
			}
		}
		else
		{
			// Requests is in queue, remove it
			requestsQueue.remove(request);
		}
	}

	// Removes the cached image for an id of a given type
	public void invalidateImage(int type, int id)
	{
		// If in cache, remove file
		if (cacheFolderContainsImage(type, id))
		{
			// Obtain the path
			String path = cachedFolderPathForImage(type, id);

			// Remove the file
			File file = new File(path);
			// Cache files are named by type and id only. A newer image for the same id is fetched
			// only after this removal.
			file.delete();
		}
	}

	public void clearCache()
	{

	}

	/**
	 * Starts at most one request per call, taking requests in FIFO order.
	 */
	private void ifPossibleStartNextImageRequest()
	{
		// Check if there is an image request and we didn't exceed the maximum downloads
		if (requestsQueue.size() > 0 && activeDownloads.size() < maxSimultaneousDownloads)
		{
			ImageRequest request = requestsQueue.get(0);
			requestsQueue.remove(0);
			startImageRequest(request);
		}
	}

	private void startImageRequest(ImageRequest request)
	{
		// Prepare the POST parameters
		HashMap<String, String> parameters = new HashMap<String, String>();
		// An unknown type is sent as an empty string.
		parameters.put("type", ImageRequest.typeName(request.type()));
		parameters.put("id",   Integer.toString(request.id()));
		
		// Create the async oauth request
		AsyncOAuthRequest dataRequest = new AsyncOAuthRequest(this, baseUrl, "POST", parameters);

		// Add the request to the active downloads map so we can call the delegate later
		activeDownloads.put(dataRequest, request);

		// Execute
		dataRequest.execute();
	}

	private String cachedFolderPathForImage(int type, int id)
	{
		// For example, type 3 and id 42 give "<cacheDir>/3_42". There is no timestamp in the name.
		return context.getCacheDir().getAbsolutePath() + "/" + type + "_" + id;
	}

	private String bundledPathForImage(int type, int id)
	{
		// Locale.US keeps the digits ASCII, for example "images/3_42.dat".
		return String.format(Locale.US, "images/%d_%d.dat", type, id);
	}

	/**
	 * Returns false on any exception while opening or writing.
	 */
	private boolean writeDataToCache(String path, byte[] data)
	{
		// Create the file handle
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(path);
			os.write(data);
			os.close();

			// Success
			return true;
		}
		catch (Exception e)
		{
			// Closes the file and drops what was written, so a partial file never counts as cached
			try
			{
				if (os != null)
				{
					os.close();
				}
			}
			catch (IOException ce){}
			new File(path).delete();
		}

		// Failure
		return false;
	}

	private boolean cacheFolderContainsImage(int type, int id)
	{
		try
		{
			if (new File(cachedFolderPathForImage(type, id)).exists())
			{
				return true;
			}
		}
		catch (Exception e){}

		// We didn't find the file in the cache
		return false;
	}

	private boolean bundledImageIsValid(int type, int id, int timestamp)
	{
		try
		{
			// Obtain the timestamp of the bundled data
			SharedPreferences prefs = context.getSharedPreferences(context.getResources().getString(Config.CURACAO_PREFERENCES), Context.MODE_PRIVATE);
			// Defaults to 0 when nothing is stored. A bundled copy counts only when the requested
			// timestamp is not newer than the bundled data.
			int bundledTimestamp = prefs.getInt(Config.BUNDLED_DATA_TIMESTAMP_KEY, 0);

			// Check if this timestamp is valid
			if (timestamp <= bundledTimestamp)
			{
				// Check of the data is available
				InputStream stream = context.getAssets().open(bundledPathForImage(type, id));
				// The stream is opened only to prove the asset exists.
				stream.close();
				return true;
			}
		}
		catch (IOException e) {}
		return false;
	}

	@Override
	public void onConnectionFailed(AsyncOAuthRequest dataRequest, String errorMessage)
	{
		// Find this data request in the active downloads map
		if (activeDownloads.containsKey(dataRequest))
		{
			ImageRequest request = activeDownloads.get(dataRequest);
			request.delegate().imageRequestFailed(request, errorMessage);
			activeDownloads.remove(dataRequest);

			// Check if we should start the next one
			ifPossibleStartNextImageRequest();
		}
	}

	@Override
	public void onDataReceived(AsyncOAuthRequest dataRequest, byte[] data)
	{
		// Find this data request in the active downloads map
		if (activeDownloads.containsKey(dataRequest))
		{
			// Obtain the image request
			ImageRequest request = activeDownloads.get(dataRequest);

			// Construct the file path
			String path = cachedFolderPathForImage(request.type(), request.id());

			// Write the data to the cache
			if (!writeDataToCache(path, data))
			{
				// TODO: pass proper error!
				request.delegate().imageRequestFailed(request, "TODO: Failed to write image, pass error message here!");
			}
			else
			{
				boolean success = true;
				// Check if data contains JSON error
				try {
					// A server error arrives as a JSON object with an "error" key. Image bytes
					// fail to parse, throw, and count as success. The data has already been
					// written to the cache at this point, so an error drops it again.
					JSONObject json = (JSONObject)new JSONTokener(new String(data)).nextValue();
					String errorDescription = json.getString("error");
					invalidateImage(request.type(), request.id());
					request.delegate().imageRequestFailed(request, errorDescription);
					Util.log_w("type " + request.type() + ", id " + request.id() + ": " + new String(data));
					success = false;
				} catch (Exception e) {	}

				if (success) {
					Util.log_i("Image download successfull for type " + request.type() + " and id " + request.id());
					// decodeByteArray returns null for undecodable data, and the delegate receives
					// that null.
					request.delegate().imageRequestFinished(request, BitmapFactory.decodeByteArray(data, 0, data.length));
				}
			}

			// Remove the active download
			activeDownloads.remove(dataRequest);

			// Check if we should start the next one
			ifPossibleStartNextImageRequest();
		}
	}

	@Override
	public String getString(int resource)
	{
		// Lets AsyncOAuthRequest resolve resource strings through this cache's context.
		return context.getString(resource);
	}
}
