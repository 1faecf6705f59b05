/*
 * Stand-in for the device's launcher: boots Robolectric as the device, launches the game's
 * activity through create, start and resume with the app's log shown, then closes it.
 * Run it with: mvn -q test-compile exec:exec
 */
package com.beldetix.hero.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import com.beldetix.hero.MainActivity;
import com.lorrario.hero.FeatureProvider;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() {
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class);
		app.setup();
		System.out.println("== " + app.get().getClass().getName() + " is running: feature provider "
				+ FeatureProvider.getName() + ", ads available " + MainActivity.getAdsManager().available()
				+ "; closing it ==");
		app.pause().stop().destroy();
	}
}
