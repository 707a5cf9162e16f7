/*
 * Builds the main menu screen: one asset font is applied to ten buttons, each button starts
 * another screen, and a temperature readout is shown once the weather fetch succeeds. Some buttons
 * pass their target a custom-scheme URI that carries an HTML file name or a category group number.
 * onCreate creates the WeatherFetcher and makes this activity its delegate. onResume then asks it
 * to update when it has no timestamp or its last timestamp is older than
 * Config.WEATHER_UPDATE_INTERVAL seconds, and the two delegate callbacks show or hide the
 * temperature views. The location service is bound in onResume and unbound in onPause through one
 * shared ServiceConnection.
 */
package com.ralvoza.visitorsapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvoza.visitorsapp.util.Util;
import com.ralvoza.visitorsapp.util.WeatherFetcher;
import com.ralvoza.visitorsapp.util.WeatherFetcherDelegate;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class MainMenuActivity extends RalvozaActivity implements WeatherFetcherDelegate {

	/**
	 * Created once in onCreate, so its timestamp survives pause and resume and decides whether
	 * onResume fetches again.
	 */
	private WeatherFetcher weatherFetcher;
	/**
	 * The same instance is passed to bindService in onResume and to unbindService in onPause;
	 * Android matches the unbind to the bind by this object.
	 */
	private ServiceConnection serviceConnection;
	/**
	 * Holds the service taken from the binder while the connection is up; it is null before the
	 * first connection and after onServiceDisconnected.
	 */
	private LocationService locationService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.log_i("MainMenu onCreate");
		setContentView(R.layout.main_menu);
		EasyTracker.getInstance().activityStart(this);
		
		
		// The font is loaded from assets once and the same Typeface object is shared by all ten
		// buttons below.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HelveticaNeueLTPro-BlkCn.ttf");
		
		((Button) findViewById(R.id.introToTheIslandButton)).setTypeface(tf);
		((Button) findViewById(R.id.mapButton)).setTypeface(tf);
		((Button) findViewById(R.id.mustDoButton)).setTypeface(tf);
		((Button) findViewById(R.id.transportButton)).setTypeface(tf);
		((Button) findViewById(R.id.couponsButton)).setTypeface(tf);
		((Button) findViewById(R.id.toEatDrinkDanceButton)).setTypeface(tf);
		((Button) findViewById(R.id.toSleepButton)).setTypeface(tf);
		((Button) findViewById(R.id.shopsButton)).setTypeface(tf);
		((Button) findViewById(R.id.toDoToSeeButton)).setTypeface(tf);
		((Button) findViewById(R.id.tipsByLocalsButton)).setTypeface(tf);
		
		weatherFetcher = new WeatherFetcher();
		// The delegate is set here, before onResume can start a fetch, so the success and failure
		// callbacks reach this activity.
		weatherFetcher.setDelegate(this);
		
		findViewById(R.id.introToTheIslandButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The HTML viewer gets the file to show from the filename query parameter of the
				// URI, here "intro".
				MainMenuActivity.this.startActivity(new Intent(null, Uri.parse("htmlview://?filename=intro"), MainMenuActivity.this.getBaseContext(), HtmlViewActivity.class));
			}
		});

		findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(v.getContext(), PoiMapActivity.class));
			}
		});

		findViewById(R.id.mustDoButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(v.getContext(), MustDoListActivity.class));
			}
		});

		findViewById(R.id.transportButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The category buttons differ only in the group query parameter of the URI they
				// pass to CategoryListActivity, here 10.
				MainMenuActivity.this.startActivity(new Intent(null, Uri.parse("category://?group=10"), v.getContext(), CategoryListActivity.class));
			}
		});

		findViewById(R.id.couponsButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(v.getContext(), CouponListActivity.class));
			}
		});

		findViewById(R.id.toEatDrinkDanceButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(null, Uri.parse("category://?group=7"), v.getContext(), CategoryListActivity.class));
			}
		});

		findViewById(R.id.toSleepButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(null, Uri.parse("category://?group=0"), v.getContext(), CategoryListActivity.class));
			}
		});

		findViewById(R.id.shopsButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(null, Uri.parse("category://?group=5"), v.getContext(), CategoryListActivity.class));
			}
		});

		findViewById(R.id.toDoToSeeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(null, Uri.parse("category://?group=13"), v.getContext(), CategoryListActivity.class));
			}
		});

		findViewById(R.id.tipsByLocalsButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainMenuActivity.this.startActivity(new Intent(v.getContext(), TipsByLocalsListActivity.class));
			}
		});
		
        serviceConnection = new ServiceConnection() {
        	
        	@Override
        	public void onServiceConnected(ComponentName className, IBinder service) {
                // The cast requires LocationService to return a LocationService.LocationBinder
                // from its bind; any other binder type would throw ClassCastException here.
                locationService = ((LocationService.LocationBinder) service).getService();
                Util.log_i("onLocationServiceConnected");
        	}
        	
        	@Override
        	public void onServiceDisconnected(ComponentName className) {
                locationService = null;
                Util.log_i("onLocationServiceDisconnected");
        	}
        	
        };
		
        
        
        // debug label on top
        if (Config.DEBUG) {
        	// Only in debug builds: a plain TextView is added to relativeLayout1 with no layout
        	// rules, so RelativeLayout places it at its top-left corner.
        	TextView debugTextView = new TextView(this);
        	debugTextView.setText("Debug version");
        	RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relativeLayout1);
        	relativeLayout.addView(debugTextView);
        }
        
    	// while waiting for weatherFetcherDidSucceed
    	findViewById(R.id.temperatureTextView).setVisibility(View.INVISIBLE);
    	// INVISIBLE rather than GONE keeps the space of both views in the layout, so showing them
    	// later does not shift the other views.
    	findViewById(R.id.temperature_icon).setVisibility(View.INVISIBLE);
	}

	
    public void onResume() {
    	super.onResume();
		Util.log_i("MainMenuActivity - onResume");
    	// BIND_AUTO_CREATE starts the service if it is not running. Binding here and unbinding in
    	// onPause keeps the connection only while the activity is in the foreground.
    	bindService(new Intent(getBaseContext(), LocationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    	
    	// start/update weather fetching, if needed
    	if (weatherFetcher.getTimestamp() == null) {
    		// A null timestamp is taken as "never fetched", so a fetch starts at once for the
    		// location string resource named in Config.
    		weatherFetcher.updateWithLocation(getString(Config.WEATHER_LOCATION));
    	} else {
    		// The age is measured in milliseconds and compared in seconds, and the test is
    		// strictly greater. For example, a timestamp 600000 ms old is 600 s, which triggers a
    		// refetch only if the interval is below 600.
    		long msSinceWeatherFetched = new Date().getTime() - weatherFetcher.getTimestamp().getTime();
    		if (TimeUnit.MILLISECONDS.toSeconds(msSinceWeatherFetched)	> Config.WEATHER_UPDATE_INTERVAL) {
    		  	// old update, fetch again
    			weatherFetcher.updateWithLocation(getString(Config.WEATHER_LOCATION));
    		}
    	}
    }
    
    public void onPause() {
    	super.onPause();
		Util.log_i("MainMenuActivity - onPause");
    	// This pairs with the bindService in onResume. Calling unbindService for a connection that
    	// is not bound makes Android throw IllegalArgumentException.
    	unbindService(serviceConnection);
    }
    
    public void onStop() {
    	super.onStop();
    	// Ends the analytics session that was started in onCreate or onRestart.
    	EasyTracker.getInstance().activityStop(this);
    }

    public void onRestart() {
    	super.onRestart();
    	// onCreate started tracking once; every later start is counted here.
    	EasyTracker.getInstance().activityStart(this);
    }
    

	// weather
	@Override
	public void weatherFetcherDidSucceed(WeatherFetcher weatherFetcher) {
		// The label shows the raw Celsius value followed by the converted value, each with its
		// unit sign.
		double fahrenheit = WeatherFetcher.celciusToFahrenheit(weatherFetcher.getTemperature());
		((TextView)findViewById(R.id.temperatureTextView)).setText(weatherFetcher.getTemperature() + " \u2103 / " + fahrenheit + " \u2109");
		findViewById(R.id.temperatureTextView).setVisibility(View.VISIBLE);
		findViewById(R.id.temperature_icon).setVisibility(View.VISIBLE);
	}


	@Override
	public void weatherFetcherDidFail(WeatherFetcher weatherFetcher) {
    	// A failure hides both views again, including a reading shown by an earlier success.
    	findViewById(R.id.temperatureTextView).setVisibility(View.INVISIBLE);
    	findViewById(R.id.temperature_icon).setVisibility(View.INVISIBLE);
	}
}
