/*
 * Application entry point that registers the crash reporter with this context and its report
 * settings, only in debug builds.
 */
package com.ralvoza.visitorsapp;

import android.app.Application;

import com.ralvoza.visitorsapp.util.ErrorReporter;

public class CuracaoApplication extends Application {

	@Override
	public void onCreate(){
	    super.onCreate();
	    if (Config.DEBUG) {
	    	ErrorReporter.getInstance().Init(this, "crashes@reports.example", "VisitorsApp automated crash report");
	    }
	}

}
