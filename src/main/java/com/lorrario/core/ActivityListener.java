package com.lorrario.core;

import android.content.Intent;

/**
 * Receives the lifecycle callbacks that MainActivity fans out; subclasses override what they need.
 */
public abstract class ActivityListener {
	public void onCreate() {}
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestroy() {}
	/**
	 * Results for every request code can reach every listener, so an override must check
	 * requestCode itself.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}
	public void onNewIntent(Intent intent) {}
}
