/*
 * Hosts the poi list, the map and, when AR is available, a 3D view as tabs. Each tab is started
 * with the action and data URI this activity received, so the list and map both build their cursor
 * from the same URI through cursorForUri. The URI's title parameter becomes the window title, and
 * the options menu offers the same entries as the map screen. Tracking starts in onCreate and
 * onRestart and stops in onStop.
 */
package com.ralvoza.visitorsapp;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralvoza.visitorsapp.ar.ARActivity;
import com.google.analytics.tracking.android.EasyTracker;


public class PoiTabActivity extends TabActivity {
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_tab);
		
		EasyTracker.getInstance().activityStart(this);
		
		
		String title = "";
		try 
		{
			// getQueryParameter has already decoded the title. Without data this throws and the
			// title stays empty.
			title = getIntent().getData().getQueryParameter("title");
		} 
		catch (Exception e) {}
		
		// An empty title is set when the URI had none.
		setTitle(title);
		
		
		TabHost tabHost = getTabHost();
		

		// list tab
		TextView listTab = (TextView)getLayoutInflater().inflate(R.layout.poi_tab_button, null);
		listTab.setText(R.string.list);

		// The list tab gets this intent's action too, so a search action reaching here makes the
		// list run its search branch.
		tabHost.addTab(tabHost.newTabSpec("list")
		    .setIndicator(listTab)
		    .setContent(new Intent(getIntent().getAction(), getIntent().getData(), getBaseContext(), PoiListActivity.class)));
		
		
		// map tab
		TextView mapTab = (TextView)getLayoutInflater().inflate(R.layout.poi_tab_button, null);
		mapTab.setText(R.string.map);

		tabHost.addTab(tabHost.newTabSpec("map")
		    .setIndicator(mapTab)
		    .setContent(new Intent(getIntent().getAction(), getIntent().getData(), getBaseContext(), PoiMapActivity.class)));
		
		
		// 3d tab, only when AR is available
		if (ARActivity.isAvailable(this))
		{
			TextView ar_tab = (TextView)getLayoutInflater().inflate(R.layout.poi_tab_button, null);
			ar_tab.setText(R.string.view3d);

			tabHost.addTab(tabHost.newTabSpec("view3d")
					.setIndicator(ar_tab)
					.setContent(new Intent(getIntent().getAction(), getIntent().getData(), getBaseContext(), ARActivity.class)));
		}
		
		
		// start on the list tab
		tabHost.setCurrentTab(0);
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
		boolean result = true;
		final int item_id = item.getItemId();
		// Each entry launches a screen and returns true; unknown items fall back to the superclass
		// handler.
		if (item_id == R.id.mm_home)
		{
			startActivity(new Intent(getBaseContext(), MainMenuActivity.class));
		}
		else if (item_id == R.id.mm_currency)
		{
			startActivity(new Intent(null, Uri.parse("category://?group=4"), getBaseContext(), CategoryListActivity.class));
		}
		else if (item_id == R.id.mm_information)
		{
			startActivity(new Intent(null, Uri.parse("category://?group=11"), getBaseContext(), CategoryListActivity.class));
		}
		else if (item_id == R.id.mm_search)
		{
			// CLEAR_TOP lets an existing list screen in the stack take this search intent.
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
}
