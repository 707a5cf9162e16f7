package com.ralvoza.visitorsapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ralvoza.visitorsapp.util.Util;

/**
 * Listens to every location provider the device has while it is bound and keeps the newest fix.
 * Disabled providers are listened to as well, so they report once the user turns them on. The fix
 * is static and outlives the service, so other screens can still read it after the main menu
 * unbinds.
 */
public class LocationService extends Service implements LocationListener {

	private static volatile Location lastKnownLocation;

	private final IBinder binder = new LocationBinder();
	private LocationManager locationManager;

	public class LocationBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	/**
	 * The newest fix any provider has reported, or null before the first one.
	 */
	public static Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Util.log_i("LocationService onCreate");

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locationManager.getAllProviders()) {
			updateLocation(locationManager.getLastKnownLocation(provider));
			locationManager.requestLocationUpdates(provider, 30000, 10, this);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Util.log_i("LocationService onDestroy");
		locationManager.removeUpdates(this);
	}

	private static void updateLocation(Location location) {
		// A fix older than the one kept is ignored, so the order providers report in doesn't
		// matter.
		if (location != null && (lastKnownLocation == null || location.getTime() >= lastKnownLocation.getTime())) {
			lastKnownLocation = location;
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		updateLocation(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}
}
