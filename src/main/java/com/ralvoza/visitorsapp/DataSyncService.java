/*
 * Keeps the local database in step with the data server. On each start command it first applies
 * the bundled assets/data.json if the data was never initialized. Then, unless a request is
 * already running, it posts the timestamp of the last applied server answer and applies the reply
 * through the same applyData path. The timestamp and the initialized flag go to shared preferences
 * only after the database transaction commits. The delegate hears onDataInitialized from
 * setDelegate when set late, or from applyData on the first success. The service stops itself
 * after each answer or failure.
 */
package com.ralvoza.visitorsapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;

import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.util.AsyncOAuthRequest;
import com.ralvoza.visitorsapp.util.AsyncOAuthRequestDelegate;
import com.ralvoza.visitorsapp.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the bundled data on the first start, then syncs the local database with the data server.
 * The bundled asset and the server answer share one JSON format, applied by applyData.
 */
public class DataSyncService extends Service implements AsyncOAuthRequestDelegate
{
	/**
	 * Set to true by applyData after a committed transaction; read on every start command and
	 * every setDelegate call.
	 */
	private static final String DATA_INITIALIZED_KEY = "data_initialized";

	private final IBinder binder = new DataSyncBinder();
	private DataSyncServiceDelegate delegate;
	// The running sync request, null when no sync is running
	private AsyncOAuthRequest request;

	public class DataSyncBinder extends Binder
	{
		public DataSyncService getService()
		{
			return DataSyncService.this;
		}
	}

	public interface DataSyncServiceDelegate
	{
		public void onDataInitialized(DataSyncService service);
	}

	/**
	 * Every preference this service reads or writes lives in the one private file named by
	 * Config.CURACAO_PREFERENCES; the static helpers let activities read it without binding.
	 */
	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(context.getString(Config.CURACAO_PREFERENCES), Context.MODE_PRIVATE);
	}

	public static boolean isDataInitialized(Context context)
	{
		return preferences(context).getBoolean(DATA_INITIALIZED_KEY, false);
	}

	/**
	 * Unix seconds of the last successful sync, 0 if there was none.
	 */
	public static long getLastDataSyncTimestamp(Context context)
	{
		return preferences(context).getLong(Config.LAST_DATASYNC_TIMESTAMP_KEY, 0);
	}

	/**
	 * A delegate set when the data is already initialized is told at once.
	 */
	public void setDelegate(DataSyncServiceDelegate delegate)
	{
		this.delegate = delegate;
		// Covers a delegate set after the first applyData already ran; one set earlier is told by
		// applyData instead, so the notice is not missed whichever comes first.
		if (delegate != null && isDataInitialized(this))
			delegate.onDataInitialized(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs synchronously on the start command; a failure is only logged, so the server sync
		// below still runs and may initialize the data itself.
		if (!isDataInitialized(this)) {
			try {
				InputStream in = getAssets().open("data.json");
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1)
					os.write(buffer, 0, read);
				in.close();
				// Stored under the bundled key, not the response key, so the first server request
				// still sends the response timestamp, which is 0 until an answer has been applied.
				applyData(os.toByteArray(), Config.BUNDLED_DATA_TIMESTAMP_KEY);
			} catch (Exception e) {
				Util.log_w("Loading the bundled data failed: " + e.getMessage());
			}
		}

		// A start command arriving while a request is outstanding starts no second one; both
		// delegate callbacks clear the field again.
		if (request == null) {
			HashMap<String, String> params = new HashMap<String, String>();
			// Sends the last applied answer's timestamp as a decimal string, e.g. "500" after an
			// answer with "timestamp":500, or "0" before the first.
			params.put("timestamp", Integer.toString(preferences(this).getInt(Config.RESPONSE_TIMESTAMP_KEY, 0)));
			Util.log_i("Starting data sync with timestamp " + params.get("timestamp"));
			// This service is passed as the delegate, so the request reports back through
			// onDataReceived or onConnectionFailed.
			request = new AsyncOAuthRequest(this, getString(Config.DATA_URL), "POST", params);
			request.execute();
		}
		// If the process is killed the system does not restart the service; the next explicit
		// start command triggers a new sync.
		return START_NOT_STICKY;
	}

	@Override
	public void onDataReceived(AsyncOAuthRequest dataRequest, byte[] data)
	{
		// Cleared before applying, so a later start command can begin a new sync even if applying
		// throws.
		request = null;
		try {
			applyData(data, Config.RESPONSE_TIMESTAMP_KEY);
			// Written in seconds only after applyData returns, so an answer that cannot be applied
			// leaves the last sync time unchanged, e.g. still 0 after a first failed sync.
			preferences(this).edit().putLong(Config.LAST_DATASYNC_TIMESTAMP_KEY, System.currentTimeMillis() / 1000).commit();
			Util.log_i("Data sync finished");
		} catch (Exception e) {
			Util.log_w("Data sync answer not applied: " + e.getMessage());
		}
		// Called on success and on failure alike, so each sync ends with the service stopping.
		stopSelf();
	}

	@Override
	public void onConnectionFailed(AsyncOAuthRequest dataRequest, String error)
	{
		request = null;
		Util.log_w("Data sync failed: " + error);
		stopSelf();
	}

	/**
	 * Adds, updates and removes the rows of one sync JSON object in a single transaction, stores
	 * its timestamp under timestampKey, and marks the data initialized (telling the delegate the
	 * first time). Throws, changing nothing, when the data cannot be applied.
	 */
	private void applyData(byte[] data, String timestampKey) throws Exception
	{
		JSONObject json = new JSONObject(new String(data, "UTF-8"));
		int timestamp = json.getInt("timestamp");
		// Read before the preferences are written below, so the delegate is told only on the
		// change from uninitialized to initialized.
		boolean wasInitialized = isDataInitialized(this);
		DatabaseAdapter db = new DatabaseAdapter(this);
		// Every add, update and remove below runs inside this transaction; an exception skips
		// setTransactionSuccessful, and endTransaction in the finally block rolls all of them
		// back.
		db.database().beginTransaction();
		try {
			JSONArray rows = json.optJSONArray("categories");
			// Ids known before this answer decide update versus add; only updates drop cached
			// images.
			Set<Integer> ids = db.getCategoryIds();
			// A missing array makes optJSONArray return null, which this condition treats as
			// empty.
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				int id = r.getInt("id");
				if (ids.contains(id)) {
					db.updateCategory(id, r.getInt("timestamp"), r.optString("title_de"), r.optString("title_en"), r.optString("title_es"), r.optString("title_nl"), r.optString("info_page"), r.getInt("group"));
					invalidateImage(ImageRequest.CATEGORY_IMAGE_TYPE, id);
				} else {
					db.addCategory(id, r.getInt("timestamp"), r.optString("title_de"), r.optString("title_en"), r.optString("title_es"), r.optString("title_nl"), r.optString("info_page"), r.getInt("group"));
				}
			}

			rows = json.optJSONArray("pois");
			ids = db.getPoiIds();
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				int id = r.getInt("id");
				// A set, so a category linked twice is passed once; a missing list passes an empty
				// set.
				Set<Integer> categories = new HashSet<Integer>();
				JSONArray links = r.optJSONArray("categories");
				for (int j = 0; links != null && j < links.length(); j++)
					categories.add(links.getInt(j));
				if (ids.contains(id)) {
					// Latitude and longitude use getDouble and are required; the text fields use
					// optString, which gives an empty string when absent.
					db.updatePoi(id, r.getInt("timestamp"), r.optString("title_de"), r.optString("title_en"), r.optString("title_es"), r.optString("title_nl"), r.optString("address"), r.optInt("date"), r.optInt("date_until"),
							r.optString("info_de"), r.optString("info_en"), r.optString("info_es"), r.optString("info_nl"), (float)r.getDouble("latitude"), (float)r.getDouble("longitude"),
							r.optString("phone"), r.optString("website"), r.optBoolean("show_info"), r.optString("must_do_order"), categories);
					invalidateImage(ImageRequest.POI_IMAGE_TYPE, id);
					invalidateImage(ImageRequest.POI_LARGE_IMAGE_TYPE, id);
				} else {
					db.addPoi(id, r.getInt("timestamp"), r.optString("title_de"), r.optString("title_en"), r.optString("title_es"), r.optString("title_nl"), r.optString("address"), r.optInt("date"), r.optInt("date_until"),
							r.optString("info_de"), r.optString("info_en"), r.optString("info_es"), r.optString("info_nl"), (float)r.getDouble("latitude"), (float)r.getDouble("longitude"),
							r.optString("phone"), r.optString("website"), r.optBoolean("show_info"), r.optString("must_do_order"), categories);
				}
			}

			rows = json.optJSONArray("coupons");
			ids = db.getCouponIds();
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				int id = r.getInt("id");
				if (ids.contains(id)) {
					// poi_id is required; a coupon without it throws and rolls back the whole
					// answer.
					db.updateCoupon(id, r.getInt("timestamp"), r.getInt("poi_id"), r.optInt("valid_from"), r.optInt("valid_until"));
					invalidateImage(ImageRequest.COUPON_IMAGE_TYPE, id);
				} else {
					db.addCoupon(id, r.getInt("timestamp"), r.getInt("poi_id"), r.optInt("valid_from"), r.optInt("valid_until"));
				}
			}

			rows = json.optJSONArray("advertisements");
			ids = db.getAdvertisementIds();
			for (int i = 0; rows != null && i < rows.length(); i++) {
				JSONObject r = rows.getJSONObject(i);
				int id = r.getInt("id");
				if (ids.contains(id)) {
					db.updateAdvertisement(id, r.getInt("timestamp"), r.optString("url"));
					invalidateImage(ImageRequest.ADVERTISEMENT_IMAGE_TYPE, id);
				} else {
					db.addAdvertisement(id, r.getInt("timestamp"), r.optString("url"));
				}
			}

			// A local id missing from a given *_ids list is removed; an absent list removes nothing
			for (int id : db.getCategoryIds())
				if (isMissing(json.optJSONArray("category_ids"), id))
					db.removeCategory(id);
			for (int id : db.getPoiIds())
				if (isMissing(json.optJSONArray("poi_ids"), id))
					db.removePoi(id);
			for (int id : db.getCouponIds())
				if (isMissing(json.optJSONArray("coupon_ids"), id))
					db.removeCoupon(id);
			for (int id : db.getAdvertisementIds())
				if (isMissing(json.optJSONArray("advertisement_ids"), id))
					db.removeAdvertisement(id);

			db.database().setTransactionSuccessful();
		} finally {
			db.database().endTransaction();
			db.close();
		}

		// Reached only after a committed transaction; commit writes synchronously, so
		// isDataInitialized is already true when the delegate is called below.
		preferences(this).edit().putInt(timestampKey, timestamp).putBoolean(DATA_INITIALIZED_KEY, true).commit();
		if (!wasInitialized && delegate != null)
			delegate.onDataInitialized(this);
	}

	/**
	 * Returns true only when id is absent from a non-null list; each call scans the whole list.
	 */
	private static boolean isMissing(JSONArray ids, int id) throws Exception
	{
		if (ids == null)
			return false;
		for (int i = 0; i < ids.length(); i++)
			if (ids.getInt(i) == id)
				return false;
		return true;
	}

	private static void invalidateImage(int type, int id)
	{
		if (ImageCache.defaultCache() != null)
			ImageCache.defaultCache().invalidateImage(type, id);
	}
}
