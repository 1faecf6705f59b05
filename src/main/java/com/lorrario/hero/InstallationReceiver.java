/*
 * Handles the Play Store install-referrer broadcast: it URL-decodes the referrer, splits it into
 * key/value pairs and saves the expected ones in a private SharedPreferences file, read back
 * through retrieveReferralParams. After parsing, or after a failure, the same intent is passed to
 * the receivers named in this receiver's manifest meta-data under keys starting with "fwd.". Each
 * of those is created by reflection and called on the current thread.
 */
package com.lorrario.hero;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class InstallationReceiver extends BroadcastReceiver 
{
	public InstallationReceiver()
	{
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.v(TAG, TAG);
		
		Map<String, String> params = null;
		
		try
		{
			// Any other action returns here without forwarding; a null action throws, is caught
			// below, and the intent is then forwarded.
			if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) 
				return;
			
			try 
			{
				// Touching the extras unparcels them, so a broken bundle fails here
				Bundle extras = intent.getExtras();
				if (extras != null)
				{
					if (extras.containsKey(null))
						;
				}
			}
			catch (Exception e) 
			{
				Log.e(TAG, "Exception on getting intenet", e);
				launchOtherReceivers(context, intent);
				return;
			}
			
			String referrer = intent.getStringExtra("referrer");
			// With no referrer nothing is stored, but the intent is still forwarded.
			if (referrer == null || referrer.length() == 0) 
			{
				launchOtherReceivers(context, intent);
				return;
			}

			params = new HashMap<String, String>();
			Log.v(TAG, "encoded referrer: " + referrer);

			// The still-encoded referrer is kept under raw_referrer, which is one of the expected
			// keys, so it is saved along with the parsed values.
			params.put(RAW_REFERRER, referrer);
			
			try 
			{
				referrer = URLDecoder.decode(referrer, "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
				storeReferralParams(context, params);
				launchOtherReceivers(context, intent);
				Log.e(TAG, "Exception on decoding url", e);
				return;
			}
			
			Log.v(TAG, "referrer: " + referrer);
			
			// Example: "utm_source=x&utm_medium=y&foo" gives utm_source=x and utm_medium=y; "foo"
			// and "a=b=c" do not split into exactly two parts and are skipped, and a decoded
			// raw_referrer key cannot replace the raw value.
			String[] parts = referrer.split("&");
			for(String part: parts)
			{
				String[] entry = part.split("=");
				if(entry[0].equals(RAW_REFERRER))
					continue;
				else if(entry.length == 2)
				{
					Log.v(TAG, entry[0]+"="+entry[1]);
					params.put(entry[0], entry[1]);
				}
			}
			storeReferralParams(context, params);
		}
		catch (Throwable e)
		{
			// Pairs parsed before the failure are still saved.
			if (params != null)
				storeReferralParams(context, params);
			
			Log.e(TAG, "Excption on receiving instalation", e);
		}
		
		// Reached after a full parse or a caught Throwable; the early exits above forward on their
		// own.
		launchOtherReceivers(context, intent);
	}
	
	private void launchOtherReceivers(Context context, Intent intent)
	{
		Log.v(TAG, "Launching other receivers");
		try
		{
			// Reads this receiver's own manifest meta-data; when it has none the bundle is null,
			// and the resulting exception is caught and logged.
			Bundle bundle = context.getPackageManager().getReceiverInfo(new ComponentName(context, 
					getClass().getName()),
					PackageManager.GET_META_DATA).metaData;
		
			Set<String> keys = bundle.keySet();
			for (String key : keys)
			{
				if (key.startsWith("fwd."))
				{
					String receiverName = bundle.getString(key);
					if (receiverName != null)
						launchReceiver(receiverName, context, intent);
				}
			}
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on launching other receivers", e);
		}
	}
	
	private void launchReceiver(final String name, final Context context, final Intent intent)
	{
		// run instead of start, so each receiver executes on the calling thread in turn; the class
		// needs an accessible no-argument constructor.
		new Thread (new Runnable()
		{
			@Override
			public void run () 
			{
				Log.d(TAG, "Launching receiver " + name + "...");
				try
				{
					@SuppressWarnings("rawtypes")
					Class cl = Class.forName(name);
					BroadcastReceiver receiver = (BroadcastReceiver) cl.newInstance();
					receiver.onReceive(context, intent);
					Log.d(TAG, name + " launched successfully");
				}
				catch (Throwable e)
				{
					Log.e(TAG, name +  " launched with exception!", e);
				}
			}
		}).run();
	}
	
	private static final String 		TAG = InstallationReceiver.class.getName();
	
	private static final String 		PREFS_FILE_NAME = "ReferralParamsFile";
	/**
	 * Only these keys are written to storage; other parsed pairs are dropped.
	 */
	private static final String[] 		EXPECTED_PARAMETERS = {"utm_source", "utm_medium", "utm_campaign", "raw_referrer"};
	private static final String 		RAW_REFERRER = "raw_referrer";
	
	/**
	 * Writes each expected key that has a non-empty value, leaving stored values for other keys as
	 * they were; commit writes synchronously.
	 */
	public static void storeReferralParams(final Context context, final Map<String, String> args)
	{
		final SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		
		SharedPreferences.Editor sharedPrefsEditor = storage.edit();
		
		for(String key: EXPECTED_PARAMETERS)
		{
			String value = args.get(key);
		
			if(value != null && !value.equals(""))
			{
				sharedPrefsEditor.putString(key, value);
			}
		}
		sharedPrefsEditor.commit();
	}
	
	public static String retrieveReferralParams(final Context context, String paramName)
	{
		String value;
		try
		{
			SharedPreferences storage = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
			// Null when the key was never stored or reading fails.
			value = storage.getString(paramName, null);
			Log.v(TAG, "Getting " + paramName + ": " + ((value == null) ? "null" : value));
		}
		catch (Throwable e)
		{
			Log.e(TAG, "Exception on fetching referral parameter", e);
			value = null;
		}
		return value;
	}
}
