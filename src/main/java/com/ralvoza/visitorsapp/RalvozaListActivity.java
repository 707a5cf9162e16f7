package com.ralvoza.visitorsapp;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.ralvoza.visitorsapp.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * ListActivity counterpart of RalvozaActivity with the same menu, search and sync behaviour, plus
 * Analytics start and stop tracking.
 */
public class RalvozaListActivity extends ListActivity {

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so each visible period is reported.
        EasyTracker.getInstance().activityStart(this); // Google Analytics
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
		 * Inflate the menu; this adds items to the action bar if it is present.
		 */
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        int id = item.getItemId();
        if (id == R.id.mm_home) {
            startActivity(new Intent(getBaseContext(), MainMenuActivity.class));
        } else if (id == R.id.mm_currency) {
            startActivity(new Intent(null, Uri.parse("category://?group=4"), getBaseContext(), CategoryListActivity.class));
        } else if (id == R.id.mm_information) {
            startActivity(new Intent(null, Uri.parse("category://?group=11"), getBaseContext(), CategoryListActivity.class));
        } else if (id == R.id.mm_search) {
    		Intent i = new Intent(getBaseContext(), PoiListActivity.class);
    		i.setAction(Intent.ACTION_SEARCH);
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
        } else {
        	consumed = super.onContextItemSelected(item);
        }
        
        return consumed;
    }
    
    /**
     * Opens the framework search UI, which onSearchRequested below otherwise replaces.
     */
    public void requestSearch() {
        // bypasses the override below and uses the default search request
    	super.onSearchRequested();
    }

	@Override
    public boolean onSearchRequested() {
		// The search key opens PoiListActivity with the SEARCH action; CLEAR_TOP returns to an
		// existing instance instead of stacking another.
		Intent i = new Intent(getBaseContext(), PoiListActivity.class);
		i.setAction(Intent.ACTION_SEARCH);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		return false;
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// currentTimeMillis is divided by 1000, so the stored timestamp is compared in seconds.
    	// Example: synced at 3,600, now 7,200 gives 3,600 seconds old.
    	long secsSinceLastSync = (System.currentTimeMillis()/1000)-DataSyncService.getLastDataSyncTimestamp(this);
    	if ( secsSinceLastSync > Config.DATA_UPDATE_INTERVAL) {
    		Util.log_i("Last datasync is "+secsSinceLastSync+" seconds old, initiating sync now");
    		startService(new Intent(this, DataSyncService.class));
    	} else {
    		Util.log_i("Last datasync is "+secsSinceLastSync+" seconds old, that's fine, doin' nothing until it's > "+Config.DATA_UPDATE_INTERVAL);
    		
    	}
    	
    }

    @Override
    public void onStop() {
       super.onStop();
       EasyTracker.getInstance().activityStop(this); // Google Analytics
    }

    /**
     * The cursor of the list that is replaced is closed once the new list is set.
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        ListAdapter previous = getListAdapter();
        super.setListAdapter(adapter);
        if (previous instanceof CursorAdapter) ((CursorAdapter) previous).getCursor().close();
    }

    /**
     * Closes the cursor of the list shown last; subclasses close their database after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getListAdapter() instanceof CursorAdapter) ((CursorAdapter) getListAdapter()).getCursor().close();
    }

}
