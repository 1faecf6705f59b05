/*
 * Sends an in-app purchase event to AppsFlyer through the application context, and does nothing
 * when the AppsFlyer id string resource is empty.
 */
package com.lorrario.hero;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.beldetix.hero.R;

public class AppsFlyerTracker
{
	public void trackInApp(String item, float price)
	{
		Context context = MainApplication.getContext();
		if(context.getString(R.string.appsflyer_id).isEmpty())
			return;
		String priceString = Float.toString(price);
		// The double form is only logged; the event itself carries the float string.
		String priceDouble = Double.toString(price);
		Log.d("APPSFLYER", "Track purchase: " + priceDouble + " " + item);
		AppsFlyerLib.sendTrackingWithEvent(context, item, priceString);
	}
	
}
