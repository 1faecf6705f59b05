/*
 * Picks the store this build targets, Google or Amazon, from an activity meta-data value and keeps
 * it in a static field. initStatic must run before get or getName return anything but null; a
 * missing or unknown name leaves the choice null.
 */
package com.lorrario.hero;

import android.util.Log;

public enum FeatureProvider 
{
	GOOGLE,
	AMAZON,
	;
	
	/**
	 * Overloads rather than overrides Object.equals, matching the constant name
	 * case-insensitively, so "amazon" matches AMAZON.
	 */
	public boolean equals(String providerName)
	{
		return providerName.equalsIgnoreCase(this.toString());
	}
	
	public static void initStatic()
	{
		String providerName = MainActivity.getInstance().getMetaValue(FEATURE_PROVIDER);
		if (providerName != null)
		{
			for (FeatureProvider provider : values()) {
				if (provider.equals(providerName)) {
					g_featureProvider = provider;
					return;
				}
			}
		}
		else
		{
			Log.e(TAG, "Can't get feature provider for package " + MainActivity.getInstance().getPackageName());
		}
	}
	
	public static FeatureProvider get()
	{
		return g_featureProvider;
	}
	
	public static String getName()
	{
		FeatureProvider provider = get();
		// Gives the lowercase constant name, e.g. "google", or null when nothing was matched.
		return provider != null ? provider.toString().toLowerCase() : null;
	}
	
	private static FeatureProvider g_featureProvider = null;
	private static final String FEATURE_PROVIDER = "com.lorrario.features.provider";
	private static final String TAG = "FeatureProvider";
}
