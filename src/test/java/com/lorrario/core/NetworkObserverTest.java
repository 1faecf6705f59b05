/*
 * Checks that listeners on the activity's network observer hear only real changes in connectivity.
 * Each pass sets the active network on the shadowed ConnectivityManager and broadcasts
 * CONNECTIVITY_ACTION. It then drains the main looper, so the receiver runs before the next state
 * is set.
 */
package com.lorrario.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NetworkObserverTest {
	private final ActivityController<com.beldetix.hero.MainActivity> app =
			Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	@Test
	public void listenersHearOnlyRealChanges() {
		MainActivity a = app.get();
		List<Boolean> heard = new ArrayList<>();
		a.getNetworkObserver().addNetworkListener(heard::add);
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// The sequence is on, gone, gone, on. The first state repeats the starting state and the
		// third repeats the second, so only two changes remain: false, then true.
		for (NetworkInfo state : new NetworkInfo[] {on, null, null, on}) {
			shadowOf(cm).setActiveNetworkInfo(state);
			a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList(false, true), heard);
	}
}
