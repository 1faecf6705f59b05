/*
 * Tracks whether an active, connected network exists and tells registered listeners only when that
 * state flips. The constructor samples the current state and registers a broadcast receiver for
 * connectivity changes, and each broadcast checks the state again. destroy must be called to
 * unregister the receiver from the context.
 */
package com.lorrario.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NetworkObserver {

	private final static String LOG_TAG = NetworkObserver.class.getName();

	public interface NetworkListener {
		public void onNetworkConnectionChanged(boolean isOn);
	}

	private final Context context;
	private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();
	/**
	 * Last known state; a broadcast that leaves it unchanged sends no callbacks.
	 */
	private boolean hadNetwork;

	public NetworkObserver(Context context) {
		this.context = context;
		hadNetwork = isInternetAvailable();
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkListener, networkFilter);
	}

	public void destroy() {
		context.unregisterReceiver(networkListener);
	}

	public void addNetworkListener(NetworkListener listener) {
		synchronized (listeners) {
			// Null listeners and listeners already in the list are ignored, so each one is called
			// at most once per change.
			if (listener != null && !listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(NetworkListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private final BroadcastReceiver networkListener = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			final boolean hasNetwork = isInternetAvailable();
			if(hasNetwork != hadNetwork){
				Log.i(LOG_TAG,"Network state changed (" + (hasNetwork ? "connected" : "disconnected") + ")");
				hadNetwork = hasNetwork;
				// Listeners run while this thread holds the list, so a listener that adds or
				// removes itself inside its callback causes a ConcurrentModificationException.
				synchronized (listeners) {
					for(NetworkListener listener : listeners){
						listener.onNetworkConnectionChanged(hasNetwork);	
					}
				}
			}
		}
	};

	/**
	 * Uses the running MainActivity instead of the observer's context, and counts a network only
	 * when one is active and connected.
	 */
	public static boolean isInternetAvailable() {
		ConnectivityManager cm = (ConnectivityManager) MainActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
