/*
 * Shows a splash screen until the sync service has data, then opens the main menu and finishes.
 * When data is already initialized it proceeds at once; otherwise it binds to the service and
 * waits for the delegate callback. The paused and continueToMainMenu flags hold a pending switch
 * across pause and resume, so the main menu is launched only while the activity is resumed.
 */
package com.ralvoza.visitorsapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.ralvoza.visitorsapp.imagecache.ImageCache;
import com.ralvoza.visitorsapp.util.ErrorReporter;
import com.ralvoza.visitorsapp.util.Util;
import com.google.analytics.tracking.android.EasyTracker;

public class SplashScreenActivity extends Activity {
	/**
	 * True while a switch to the main menu is pending; startMainMenu clears it when it actually
	 * launches, and onResume retries while it is set.
	 */
	private boolean continueToMainMenu;
	private boolean paused;
	private DataSyncService dataSyncService;
	private ServiceConnection serviceConnection;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.splash_screen);
        EasyTracker.getInstance().activityStart(this);

        ImageCache.createDefaultCache(this.getApplicationContext());        
        continueToMainMenu = false;

        if(Config.DEBUG) {
        	ErrorReporter.getInstance().CheckErrorAndSendMail(this);
        }
        
        // The service is started as well as bound, so it keeps running after onDestroy unbinds.
        this.startService(new Intent(this, DataSyncService.class));        
        if(DataSyncService.isDataInitialized(this)) {
        	continueToMainMenu = true;
        	startMainMenu();
        } 
        else {
        	// Wait for the sync service to report that the data is ready
        	serviceConnection = new ServiceConnection() {
        		@Override
        	    public void onServiceConnected(ComponentName className, IBinder service) {
        	        Util.log_i("Splash - onDataSyncServiceConnected");
        	        
        	        dataSyncService = ((DataSyncService.DataSyncBinder)service).getService();
        	        dataSyncService.setDelegate(new DataSyncService.DataSyncServiceDelegate() {
        				@Override
        				public void onDataInitialized(DataSyncService service) {
        					Util.log_i("Splash - onDataSyncServiceInitializedData");
        			        
        					// Skips the callback while a switch is already pending, such as one
        					// deferred by a pause.
        					if(!continueToMainMenu) {
        						continueToMainMenu = true;
        						startMainMenu();
        					}        					
        				}    
        	        });
        	    }

        		@Override
        	    public void onServiceDisconnected(ComponentName className) {
        	    	Util.log_i("Splash - onDataSyncServiceDisconnected");
        	        dataSyncService = null;
        	    }
        	};
        	bindService(new Intent(this, DataSyncService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		if(continueToMainMenu)
			startMainMenu();
	}
	
	 @Override
	 public void onDestroy() {
		 EasyTracker.getInstance().activityStop(this);
		 // Only the branch that waited for data binds, so the connection stays null when data was
		 // ready at creation.
		 if(serviceConnection != null)
			 unbindService(serviceConnection);
	     super.onDestroy();
	 }

	// Defers the switch to the main menu until the activity is resumed
	private void startMainMenu() {
		// While paused only the flag is set; onResume calls back here once paused is false.
		if(paused) {
			continueToMainMenu = true;
		}
		else {
			continueToMainMenu = false;
			startActivity(new Intent(getBaseContext(), MainMenuActivity.class));
			finish();
		}
	}
}
