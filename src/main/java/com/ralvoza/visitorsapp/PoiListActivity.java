/*
 * Shows a list of points of interest chosen by the launching intent: a search action runs a text
 * query, and any other intent has its data URI turned into a cursor by cursorForUri, which the map
 * screen also calls. An anonymous cursor adapter binds each row. It picks an alternating
 * background, requests the icon through the cell, and builds an info text from an optional
 * distance, start and end dates, and the localized info. An info_page query parameter adds a
 * header button that opens a static HTML page. One database adapter, opened in onCreate and closed
 * in onDestroy, serves every query here.
 */
package com.ralvoza.visitorsapp;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.ralvoza.visitorsapp.imagecache.ImageRequest;
import com.ralvoza.visitorsapp.models.DatabaseAdapter;
import com.ralvoza.visitorsapp.models.DistanceSortCursor;
import com.ralvoza.visitorsapp.util.Lang;
import com.ralvoza.visitorsapp.util.Util;
import com.ralvoza.visitorsapp.views.ListCellLayout;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PoiListActivity extends RalvozaListActivity
{
	/**
	 * Created in onCreate before handleIntent runs, because handleIntent queries it; closed in
	 * onDestroy.
	 */
	private DatabaseAdapter database;
	/**
	 * Used by every row to show event dates, with a fixed time zone so the times shown do not
	 * follow the device's zone.
	 */
	private SimpleDateFormat dateFormatter;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_list);
		
		// Paired with activityStop in onStop; onRestart starts tracking again on later starts.
		EasyTracker.getInstance().activityStart(this); 
		
		ListView listView = getListView();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> list, View view, int position, long id) 
			{
				// The adapter's row id is the _id column, so id is the poi key. The detail screen
				// is also told to show coupons.
				startActivity(new Intent(
						null,
						Uri.parse("poi_info://?poi="+Long.toString(id)+"&coupons=true"),
						view.getContext(), 
						PoiInfoActivity.class));
			}
		});
		
		
		// Must come before handleIntent below, which reads from it.
		database = new DatabaseAdapter(getBaseContext());
		// Gives the month name, a two-digit day and the year, then the literal word "at" and a
		// 12-hour time with an AM/PM marker.
		dateFormatter = new SimpleDateFormat("MMMM dd yyyy 'at' h:mm a");
		dateFormatter.setTimeZone(TimeZone.getTimeZone("America/Curacao"));
		handleIntent();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent comes first because handleIntent reads getIntent(); without it a new search
		// would rerun the intent that created the activity.
		setIntent(intent);

		handleIntent();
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
	
	public void onDestroy()
	{
		super.onDestroy();
		// Closing the adapter here ends the source of the list's cursor, so it must stay last in
		// the lifecycle.
		database.close();
	}
	
	
	private void handleIntent()
	{
		Cursor cursor;
		// A search intent takes its text from the SearchManager.QUERY extra; any other action
		// falls through to the URI-driven query.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
		{
			String query = getIntent().getStringExtra(SearchManager.QUERY);
			Util.log_i("search query: ["+query+"]");
			cursor = database.poisForSearchQuery(query);
			requestSearch();
		}
		else
		{
			// The data URI's parameters pick the category, group, sorting and optional location
			// sort.
			cursor = PoiListActivity.cursorForUri(database, getIntent().getData());
		}
		
		
		try
		{
			// If there is no data URI or no info_page parameter, this throws and the empty catch
			// adds no header; a blank value also adds none. For example, "hours.html" becomes
			// "hours".
			String info_page = getIntent().getData().getQueryParameter("info_page").trim();
			if (info_page.length() > 0)
				addStaticInformationHeaderView(info_page.replace(".html", ""));
		}
		catch (Exception e) {}
		
		
		// The from and to arrays are empty because bindView below fills every view by hand.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(getBaseContext(), R.layout.poi_cell, cursor, new String[0], new int[0]) {

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				
					// The row position drives the striping: even rows get the white backgrounds.
					// For example, row 3 with show_info 1 gets poi_cell_bg.
					final int position = cursor.getPosition();
					final int poiId = cursor.getInt(cursor.getColumnIndex("_id"));
					final int timestamp = cursor.getInt(cursor.getColumnIndex("timestamp"));
					final long date = cursor.getLong(cursor.getColumnIndex("date"));
					final long date_until = cursor.getLong(cursor.getColumnIndex("date_until"));
					
					ListCellLayout cell = (ListCellLayout)view;
					
					final LinearLayout textLayout = (LinearLayout)view.findViewById(R.id.textLayout);
					final TextView titleView = (TextView)view.findViewById(R.id.title);
					final TextView addressView = (TextView)view.findViewById(R.id.address);
					final TextView infoView = (TextView)view.findViewById(R.id.info);
					
					// A show_info of 0 picks the backgrounds without the arrow.
					int show_info = cursor.getInt(cursor.getColumnIndex("show_info"));
					if (show_info == 0)
						textLayout.setBackgroundResource(((position % 2) == 0) ? R.drawable.poi_cell_bg_white_noarrow : R.drawable.poi_cell_bg_noarrow);
					else
						textLayout.setBackgroundResource(((position % 2) == 0) ? R.drawable.poi_cell_bg_white : R.drawable.poi_cell_bg);
					
					// The icon is keyed by poi id and timestamp and placed into the view with id
					// icon.
					cell.getImage(ImageRequest.POI_IMAGE_TYPE, poiId, timestamp, R.id.icon);
					
					titleView.setText(Lang.getLocalizedString("title", cursor));
					addressView.setText(cursor.getString(cursor.getColumnIndex("address")));
					
					String infoString = "";
					
					// This is an exact class check. Only a DistanceSortCursor, which cursorForUri
					// wraps around the results when lat and lon are given, gets a distance line.
					if (cursor.getClass().equals(DistanceSortCursor.class))
					{
						infoString += String.format("%s: %s\n", 
								getString(R.string.distance), 
								Util.localizedDistanceDisplayString(cursor.getFloat(cursor.getColumnIndex("distance"))));
					}
					
					// dates are stored in seconds
					if (date != 0)
						infoString +=  String.format("%s %s\n", 
								getString(R.string.starts_on), 
								dateFormatter.format(new Date(date*1000)));
					// Zero means there is no end date. For example, 1000 seconds becomes
					// Date(1000000) milliseconds.
					if (date_until != 0)
						infoString +=  String.format("%s %s\n", 
								getString(R.string.ends_on), 
								dateFormatter.format(new Date(date_until*1000)));
					
					// The localized info goes last, after any distance and date lines, each of
					// which ends in a newline.
					infoString += Lang.getLocalizedString("info", cursor);

					infoView.setText(infoString);

					// A clickable row view takes the touch itself, so the list's item listener
					// only fires for rows whose show_info is not 0.
					view.setClickable((cursor.getInt(cursor.getColumnIndex("show_info")) == 0));
			}
		};

		// This replaces any earlier adapter, so a new intent from onNewIntent refreshes the list.
		setListAdapter(adapter);
	}
	
	
	/**
	 * This is called from handleIntent before setListAdapter, since older platform versions need
	 * list headers added before the adapter is set. The filename arrives with .html already
	 * removed.
	 */
	private void addStaticInformationHeaderView(final String filename)
	{
		ListCellLayout cell = new ListCellLayout(getBaseContext());
		cell.setVisibility(1);
		LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// When inflate is given a root view, it attaches the layout and returns that root, so
		// staticInformationCell is the cell itself.
		View staticInformationCell = inflater.inflate(R.layout.poi_list_static_information_cell, cell);
		
		
		Button button = (Button)staticInformationCell.findViewById(R.id.staticInformationButton);
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				startActivity(new Intent(
						null,
						Uri.parse("htmlview://?filename="+filename),
						getBaseContext(), 
						HtmlViewActivity.class));
			}
		});
		
		
		getListView().addHeaderView(staticInformationCell);
	}
	
	/**
	 * Boolean.parseBoolean returns false for null, so only a value equal to "true" (case ignored)
	 * turns coupons on. A null uri throws, and the catch leaves the result false.
	 */
	public static boolean showCouponsForUri(Uri uri)
	{
		boolean showCoupons = false;
		try 
		{
			showCoupons = Boolean.parseBoolean(uri.getQueryParameter("coupons"));
		} 
		catch (Exception e) {}
		
		return showCoupons;
	}
	
	/**
	 * Category wins over group, and both use -1 to mean unset. With neither, every poi is returned
	 * and the sorting choice is not used. For example, ?group=3&lat=12.1&lon=-68.9 gives
	 * poisInGroup(3, SORT_ON_TITLE) wrapped in a DistanceSortCursor.
	 */
	public static Cursor cursorForUri(DatabaseAdapter database, Uri uri)
	{
		Cursor cursor;
		
		int category = -1;
		try 
		{
			// A missing or non-numeric value throws, which leaves category at -1.
			category = Integer.parseInt(uri.getQueryParameter("category"));
		} catch (Exception e) {}
		
		int group = -1;
		try 
		{
			group= Integer.parseInt(uri.getQueryParameter("group"));
		} catch (Exception e) {}
		
		boolean showCoupons = PoiListActivity.showCouponsForUri(uri);
		
		
		boolean sortOnEventDates = false;
		try
		{
			sortOnEventDates = Boolean.parseBoolean(uri.getQueryParameter("sort_on_event_dates"));
		} catch (Exception e) {}
		
		
		float lat = 0.0f;
		float lon = 0.0f;
		boolean sortOnLocation = false;
		// Both coordinates must parse. If lat parses and lon fails, lat keeps its value but
		// sortOnLocation stays false.
		try 
		{
			lat = Float.parseFloat(uri.getQueryParameter("lat"));
			lon = Float.parseFloat(uri.getQueryParameter("lon"));
			
			sortOnLocation = true;
		} 
		catch (Exception e) {}
		
		
		DatabaseAdapter.SortingType sorting;
		
		if (sortOnEventDates)
			sorting = DatabaseAdapter.SortingType.SORT_ON_EVENT_DATE;
		else
			sorting = DatabaseAdapter.SortingType.SORT_ON_TITLE;
		
		if (category != -1)
		{
			// The coupons flag only matters when a category is given.
			if (showCoupons)
				cursor = database.poisWithCouponsInCategory(category, sorting);
			else
				cursor = database.poisInCategory(category, sorting);
		}
		else if (group != -1)
		{
			cursor = database.poisInGroup(group, sorting);
		}
		else
		{
			cursor = database.allPois();
		}
		
		if (sortOnLocation)
		{
			// The location sort wraps the chosen query, so it can follow a title or event-date
			// sort.
			cursor = new DistanceSortCursor(cursor, lat, lon);
		}
		
		return cursor;
	}
}
