/*
 * Sends commands to LocalPushService by starting it with an Intent whose action names the command
 * and whose extras carry its arguments. Every public method builds the Intent through getService
 * and sends it through launchService, and both resolve a Context the same way: the current
 * MainActivity instance first, then the context given to the constructor. When neither exists the
 * command is dropped after an error is logged.
 */
package com.lorrario.hero;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lorrario.LocalPushService;

public class LocalPushServiceBinding
{	
	/**
	 * No fallback context is set here, so commands work only while MainActivity.getInstance
	 * returns an instance.
	 */
	public LocalPushServiceBinding()
	{
	}
	
	public LocalPushServiceBinding(Context context)
	{
		_context = context;
	}
	
	public void addPushNotification(int type, long date, long period)
	{
		Log.v(TAG, "addPushNotification " + date);
		Intent intent = getService();
		if(intent != null)
		{
			// date and period go in as long extras and type as an int extra.
			intent.setAction(PUSH_ACTION).putExtra("date", date).putExtra("period", period).putExtra("type", type);
			launchService(intent);
		}
	}
		
	public void clearTextCache()
	{
		Log.v(TAG, "clearTextCache");
		Intent intent = getService();
		if(intent != null)
		{
			intent.setAction(CLEAR_TEXT_CACHE_ACTION);
			launchService(intent);
		}
	}
	
	public void cancelAll()
	{
		Log.v(TAG, "cancelAll");
		Intent intent = getService();
		if(intent != null)
		{
			intent.setAction(CANCEL_ALL_ACTION);
			launchService(intent);
		}
	}
	
	public void addText(int type, String text)
	{
		Log.v(TAG, "addText");
		Intent intent = getService();
		if(intent != null)
		{
			intent.setAction(ADD_TEXT_ACTION).putExtra("type", type).putExtra("text", text);
			launchService(intent);
		}
	}
	
	public void saveState()
	{
		Log.v(TAG, "saveState");
		Intent intent = getService();
		if(intent != null)
		{
			intent.setAction(SAVE_ACTION);
			launchService(intent);
		}
	}
	
	public void restoreState()
	{
		Log.v(TAG, "restoreState");
		Intent intent = getService();
		if(intent != null)
		{
			intent.setAction(RESTORE_ACTION);
			launchService(intent);
		}
	}
	
	private Context getContext()
	{
		Context context = MainActivity.getInstance();
		// The activity is used even when a constructor context was given; _context is only the
		// fallback.
		if (context == null)
		{
			if (_context != null)
			{
				context = _context;
			}
			else
			{
				Log.e(TAG, "Can't get activity context");
			}
		}
		return context;
	}
	
	private Intent getService()
	{
		Context context = getContext();
		if (context == null)
			return null;
		
		// An explicit component Intent, so it targets LocalPushService directly rather than by
		// action matching.
		return new Intent().setClass(context, LocalPushService.class);
	}
	
	private void launchService(Intent intent)
	{
		Context context = getContext();
		if (context != null)
		{
			try
			{
				context.startService(intent);
			}
			catch (java.lang.SecurityException e)
			{
				Log.e(TAG, "Exception on starting service", e);
			}
		}
	}
	
	private static final String 	PUSH_ACTION = "com.beldetix.hero.PUSH_ACTION";
	private static final String 	CLEAR_TEXT_CACHE_ACTION = "com.beldetix.hero.CLEAR_TEXT_CACHE_ACTION";
	private static final String 	CANCEL_ALL_ACTION = "com.beldetix.hero.CANCEL_ALL_ACTION";
	private static final String 	ADD_TEXT_ACTION = "com.beldetix.hero.ADD_TEXT_ACTION";
	private static final String 	SAVE_ACTION = "com.beldetix.hero.SAVE_ACTION";
	private static final String 	RESTORE_ACTION = "com.beldetix.hero.RESTORE_ACTION";
	
	private static final String 	TAG = LocalPushServiceBinding.class.getName();	
	private Context					_context = null;
}
