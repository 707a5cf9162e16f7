package com.ralvoza.visitorsapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ralvoza.visitorsapp.util.Util;

public class RalvozaActivity extends Activity {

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
            // CategoryListActivity receives the group through the intent data: 4 here, 11 for the
            // information item.
            startActivity(new Intent(null, Uri.parse("category://?group=4"), getBaseContext(), CategoryListActivity.class));
        } else if (id == R.id.mm_information) {
            startActivity(new Intent(null, Uri.parse("category://?group=11"), getBaseContext(), CategoryListActivity.class));
        } else if (id == R.id.mm_search) {
    		Intent i = new Intent(getBaseContext(), PoiListActivity.class);
    		i.setAction(Intent.ACTION_SEARCH);
    		// FLAG_ACTIVITY_CLEAR_TOP brings back a PoiListActivity already in the task, closing
    		// the activities above it instead of stacking a new copy.
    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		startActivity(i);
        } else {
        	consumed = super.onContextItemSelected(item);
        }
        
        return consumed;
    }

    @Override
    public boolean onSearchRequested() {
		Intent i = new Intent(getBaseContext(), PoiListActivity.class);
		i.setAction(Intent.ACTION_SEARCH);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		// The search list is started directly here rather than through the default search request.
		return false;
	}

	@Override
    public void onResume() {
    	super.onResume();
    	// The stored timestamp is in seconds, so the milliseconds are divided by 1000. For
    	// example, now 10000 s and last sync 6000 s give 4000, which starts a sync only if
    	// DATA_UPDATE_INTERVAL is below 4000.
    	long secsSinceLastSync = (System.currentTimeMillis()/1000)-DataSyncService.getLastDataSyncTimestamp(this);
    	if ( secsSinceLastSync > Config.DATA_UPDATE_INTERVAL) {
    		Util.log_i("Last datasync is "+secsSinceLastSync+" seconds old, initiating sync now");
    		startService(new Intent(this, DataSyncService.class));
    	} else {
    		Util.log_i("Last datasync is "+secsSinceLastSync+" seconds old, that's fine, doin' nothing until it's > "+Config.DATA_UPDATE_INTERVAL);
    		
    	}
    	
    }

}
