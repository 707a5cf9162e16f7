package com.ralvoza.visitorsapp.util;

import android.util.Log;

import com.ralvoza.visitorsapp.Config;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility functions used all over the place
 *
 */
public class Util {

	/**
	 * Equivalent of <code>Log.i</code> but does nothing in production apps
	 */
	public static int log_i(String msg){
		// All three helpers share this tag; when Config.DEBUG is false nothing is logged and 0 is
		// returned.
		return Config.DEBUG? Log.i("Visitor Guide", msg):0;
	}
	
	/**
	 * Equivalent of <code>Log.e</code> but does nothing in production apps
	 */
	public static int log_e(String msg){
		return Config.DEBUG? Log.e("Visitor Guide", msg):0;
	}
	
	/**
	 * Equivalent of <code>Log.w</code> but does nothing in production apps
	 */
	public static int log_w(String msg){
		return Config.DEBUG? Log.w("Visitor Guide", msg):0;
	}
	
	/**
	 * Retrieves a time-ago string describing the time interval of the given Date object
	 * relative to now. For instance, a date object created four hours ago would return the string "4 hours ago"
	 * 
	 * @param date Date object describing a particular point in time
	 * @return A time-ago string describing the given Date object relative to now
	 */
	public static String socialTimeDisplayString(Date date) {
		String timeString = "";
		if (date == null) {
			return timeString;
		}
		
		// This is date minus now, so past dates are negative: four hours ago gives -14400 s. The
		// test below keeps anything newer than one day ago, future dates included.
		int secondsSinceDate = (int)((date.getTime() - (new Date()).getTime())/1000);
		if (secondsSinceDate > -(3600*24)) {
			// Division truncates before abs, so 89 minutes ago gives 1 hour and -14400 / 3600
			// gives 4.
			int hours = Math.abs(secondsSinceDate / 3600);
			if (hours == 0) {
				int minutes = Math.abs(secondsSinceDate / 60);
				// Under two minutes, including zero, always reads "1 minute ago".
				if (minutes <= 1) {
					timeString = "1 minute ago";
				} else {
					timeString = String.format("%d minutes ago", minutes);
				}
			} else if (hours == 1) {
				timeString = "1 hour ago";
			} else {
				timeString = String.format("%d hours ago", hours);
			}
		} else {
			// Anything older than a day shows month names in the default locale and no year.
			SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd 'at' h:mm a"); 
			timeString = dateFormatter.format(date); 
		}
		
		return timeString;
	}
	
	/**
	 * Retrieves a string describing the given distance, localized for the user's home country. For instance,
	 * a small distance value for a customer in the USA would return a string with feet like "500 ft". 
	 * 
	 * @param metric_distance Distance in meters
	 * @return A localized, unit-appropriate string representation of the distance
	 */
	public static String localizedDistanceDisplayString(float metric_distance) {
		String country = Locale.getDefault().getCountry();
		String displayString;
		
		// Only the US country code gets imperial units; every other country gets metric.
		boolean usaUser = country.equals(Locale.US.getCountry());		
		if (usaUser) {
			displayString = imperialDisplayString(metric_distance);
		} else {
			displayString = metricDisplayString(metric_distance);
		}

		return displayString;
	}
	
	private static String imperialDisplayString(float meters) {
		String displayString = "";
		
		NumberFormat formatter = NumberFormat.getInstance();
		
		float miles = meters * 0.0006213712f;
		// Below 0.1 mi (about 161 m) whole feet are shown: 100 m is 0.0621 mi, shown as "328 ft".
		if (miles < 0.1f) {
			formatter.setMaximumFractionDigits(0);
			float feet = miles*5280;
			String formattedValue = formatter.format(feet);
			displayString = String.format("%s ft", formattedValue);
		} else {
			formatter.setMaximumFractionDigits(1);
			String formattedValue = formatter.format(miles);
			displayString = String.format("%s mi", formattedValue);
		}

		return displayString;
	}
	
	private static String metricDisplayString(float meters) {
		String displayString = "";
		
		NumberFormat formatter = NumberFormat.getInstance();
		// Below 1000 m whole meters are shown; 1500 m shows "1.5 km". Separators follow the
		// default locale.
		if (meters < 1000) {
			formatter.setMaximumFractionDigits(0);
			String formattedValue = formatter.format(meters);
			displayString = String.format("%s m", formattedValue);
		} else {
			formatter.setMaximumFractionDigits(1);
			String formattedValue = formatter.format(meters/1000);
			displayString = String.format("%s km", formattedValue);
		}
		
		return displayString;

	}

}
