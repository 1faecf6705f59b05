/*
 * Stores the application context in a static field and creates the Google Analytics tracker once
 * at startup. getContext returns null until onCreate has run.
 */
package com.lorrario.hero;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.beldetix.hero.R;

public class MainApplication extends Application
{
	

	 @Override
	  public void onCreate() 
	 {
	    super.onCreate();
	    context = this.getApplicationContext();
	    GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	    String gaId = getString(R.string.ga_trackingId);
	    // Built from the tracking id string resource; MainActivity reads it through getAppTracker
	    // when a session ends.
	    appTracker = analytics.newTracker(gaId);
	 }
	 
	 public static Context getContext()
	 {
		 return context;
	 }
	 
	 public Tracker getAppTracker()
	 {
		 return appTracker;
	 }
	 
	 private static Context context = null;
	 private  Tracker appTracker;
}
