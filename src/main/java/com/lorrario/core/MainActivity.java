/*
 * Base SDL activity that forwards every lifecycle callback, activity result and new intent to a
 * static list of ActivityListener objects, each time after calling the superclass. It owns a
 * NetworkObserver that exists from onCreate until onDestroy. Subclasses supply the game-services
 * and billing objects through the two abstract factories. getInstance and getMetaValue let other
 * code reach the running activity and the manifest meta-data.
 */
package com.lorrario.core;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.gs.GameServices;
import com.lorrario.core.gs.Service;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public abstract class MainActivity extends SDLActivity {
	
	private static final String TAG = MainActivity.class.getCanonicalName();

	/**
	 * Casts the singleton held by SDLActivity, so it works only when that instance is a
	 * MainActivity subclass; any other instance makes the cast throw ClassCastException.
	 */
	public static MainActivity getInstance() {
		return (MainActivity)mSingleton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "Create activity");
		
		// The try wraps the whole loop, so a listener that throws is logged and the listeners
		// after it are skipped; the observer below is still created.
		try {
			for (ActivityListener listener : activityListeners) {
				listener.onCreate();
			}
		} catch (Throwable e) {
			Log.e(TAG, "listener.onCreate()", e);
		}

		// Registers a connectivity receiver with this activity as its context, and onDestroy
		// unregisters it.
		networkObserver = new NetworkObserver(this);
		Log.v(TAG, "Create activity end");
	}
	
	public abstract Service createGS(GameServices gservices);
	public abstract BillingHelper createBilling();
	
	/**
	 * Static, so listeners stay registered across activity instances until removed; duplicates are
	 * allowed, and each copy is called.
	 */
	private static final List<ActivityListener> activityListeners = new ArrayList<ActivityListener>();
	public static void addActivityListener(ActivityListener listener) {
		activityListeners.add(listener);
	}
	public static void removeActivityListener(ActivityListener listener) {
		activityListeners.remove(listener);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "MainActivity on resume");
		super.onResume();

		try {
			for (ActivityListener listener : activityListeners) {
				listener.onResume();
			}
		} catch (Throwable e) {
			Log.e(TAG, "listener.onResume()", e);
		}
		Log.i(TAG, "MainActivity on resume end");
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "MainActivity on pause");
		super.onPause();
		// Unlike onCreate and onResume, these loops have no try, so an exception from a listener
		// reaches the caller.
		for (ActivityListener listener : activityListeners) {
			listener.onPause();
		}
		Log.i(TAG, "MainActivity on pause end");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
		super.onActivityResult(requestCode, resultCode, data);
		
		// pass activity result to the activity listeners as well
		Log.d(TAG, "activity listeners");
		for (ActivityListener listener : activityListeners) {
			Log.d(TAG, "\t" + listener);
			listener.onActivityResult(requestCode, resultCode, data);
			Log.d(TAG, "\t\tDONE");
		}
		Log.d(TAG, "activity listeners end");
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG,"MainActivity.onDestroy");
		super.onDestroy();
		for (ActivityListener listener : activityListeners) {
			listener.onDestroy();
		}
		// The reference is dropped after unregistering, so getNetworkObserver returns null both
		// before onCreate and after onDestroy.
		networkObserver.destroy();
		networkObserver = null;
		Log.d(TAG,"MainActivity.onDestroy finished");
	}
	
	@Override
	protected void onStart() {
		Log.d(TAG,"MainActivity.onStart");
		super.onStart();
		for (ActivityListener listener : activityListeners) {
			listener.onStart();
		}
		Log.d(TAG,"MainActivity.onStart end");
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG,"MainActivity.onStop");
		super.onStop();
		for (ActivityListener listener : activityListeners) {
			listener.onStop();
		}
		Log.d(TAG,"MainActivity.onStop end");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG,"MainActivity.onNewIntent");
		super.onNewIntent(intent);
		for (ActivityListener listener : activityListeners) {
			listener.onNewIntent(intent);
		}
		Log.d(TAG,"MainActivity.onNewIntent end");
	}
	
	
	private NetworkObserver networkObserver = null;
	public NetworkObserver getNetworkObserver() {
		return networkObserver;
	}
	
	/**
	 * Returns the toString form of one manifest meta-data value, or null when the package info,
	 * the bundle or the key is missing. For example, an integer 5 stored as meta-data comes back
	 * as "5".
	 */
	public final String getMetaValue(String key) {
		ApplicationInfo app = null;
		try {
			app = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "", e);
		}
		Bundle bundle = (app == null) ? null : app.metaData;
		String value = null;
		if (bundle == null) {
			Log.e(TAG, "Can't get metadata for package " + getPackageName());
		} else {
            Object obj = bundle.get(key);
			value = (obj == null) ? null : obj.toString();
		}
		return value;
	}
}
