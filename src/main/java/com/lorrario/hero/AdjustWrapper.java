/*
 * Forwards activity resume and pause events to the Adjust SDK and reports purchase revenue to it.
 * The constructor registers the wrapper as an activity listener and calls onResume once right
 * away, so destroy is needed to unregister it.
 */
package com.lorrario.hero;

import com.adjust.sdk.Adjust;
import com.lorrario.core.ActivityListener;

import java.util.Map;
import java.util.TreeMap;

public class AdjustWrapper extends ActivityListener
{
	public AdjustWrapper()
	{
		MainActivity.addActivityListener(this);
		onResume();
	}

	public void destroy()
	{
		MainActivity.removeActivityListener(this);
	}

	@Override
	public void onResume()
	{
		Adjust.onResume(MainActivity.getInstance());
	}

	@Override
	public void onPause()
	{
		Adjust.onPause();
	}

	public void trackRevenue(double money, String item)
	{
		Map<String, String> callbackParameters = new TreeMap<>();
		callbackParameters.put("iap_name", item);
		// The reported revenue and the price parameter are both the amount times 100, e.g. 2.5
		// becomes 250.0.
		callbackParameters.put("iap_price", Double.toString(money * 100.0));

		Adjust.trackRevenue(money * 100.0, "mm4klg", callbackParameters);
	}
}
