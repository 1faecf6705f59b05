/*
 * Exercises AdsManager against the four ad networks (Unity, AdColony, Vungle, AppLovin) from
 * inside the running game activity. Tests call showAd, then play runs each ad screen the manager
 * started the way a device would, and reads the onAdShown calls that reached the engine through
 * its log. The networks' static viewer flags decide whether an ad is skipped or closed early; stop
 * resets them so later tests start clean. Priorities set per network choose which ready network
 * shows, and a negative priority takes a network out of rotation.
 */
package com.lorrario.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.applovin.sdk.AppLovinSdk;
import com.beldetix.hero.Engine;
import com.beldetix.hero.MainActivity;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {
	private ActivityController<MainActivity> game;
	private AdsManager ads;

	@Before
	public void start() {
		game = Robolectric.buildActivity(MainActivity.class).setup();
		// Lets work posted during startup run before the manager is read.
		idle();
		// The manager is the one the running game holds, read through its static accessor.
		ads = com.lorrario.hero.MainActivity.getAdsManager();
	}

	@After
	public void stop() {
		idle();
		game.pause().stop().destroy();
		viewerSkips(false);
		// These flags are static, so leaving them set would change the next test.
		UnityAds.viewerCloses = false;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void viewerSkips(boolean skips) {
		UnityAds.viewerSkips = AdColony.viewerSkips = VunglePub.viewerSkips = AppLovinSdk.viewerSkips = skips;
	}

	/**
	 * Plays the ad screens started as the device does: they cover the game, so it pauses, the last
	 * one started runs and closes first, and the game resumes once all are gone. Returns every
	 * onAdShown of the test.
	 */
	@SuppressWarnings("unchecked")
	private List<String> play() throws ClassNotFoundException {
		// Ads that play without a screen finish here, on the main looper.
		idle(); // ads that play in place
		List<Intent> screens = new ArrayList<Intent>();
		// Each screen is added at the front, so the list runs from the last started to the first.
		for (Intent screen; (screen = shadowOf(game.get()).getNextStartedActivity()) != null; ) screens.add(0, screen);
		// A screen covering the game pauses it once, however many ads play.
		if (!screens.isEmpty()) game.pause();
		for (Intent screen : screens) {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.getComponent().getClassName());
			ActivityController<? extends Activity> ad = Robolectric.buildActivity(type, screen).setup();
			idle();
			// Each ad screen must close itself once it has played.
			assertTrue(type.getName(), ad.get().isFinishing());
			ad.pause().stop().destroy();
		}
		if (!screens.isEmpty()) game.resume();
		idle();
		List<String> shown = new ArrayList<String>();
		for (String call : Engine.calls("AdsManager.onAdShown")) {
			// Strips the fixed prefix for callback 7 and userData 8, so each entry reads like
			// "skipped=false network=unity".
			shown.add(call.replace("AdsManager.onAdShown callback=7 userData=8 ", ""));
		}
		return shown;
	}

	@Test
	public void showAdReachesEngine() throws Exception {
		assertTrue(ads.available() && ads.canShow("food"));
		assertTrue(ads.showAd(7, 8, "food"));
		assertEquals(asList("skipped=false network=unity"), play());
	}

	@Test
	public void onlyReadyNetworksOfTopPriorityTakeTurns() throws Exception {
		// Unity's -1 leaves three networks in rotation, with vungle and applovin tied at the top.
		ads.setPriority("vungle", 5);
		ads.setPriority("applovin", 5);
		ads.setPriority("adcolony", 3);
		ads.setPriority("unity", -1);
		// each ad shown leaves its network not ready until it has fetched the next one
		assertTrue(ads.showAd(7, 8, "food"));
		assertTrue(ads.showAd(7, 8, "food"));
		assertTrue(ads.showAd(7, 8, "food"));
		// All three active networks are now showing or reloading, so a fourth ad is refused.
		assertFalse(ads.canShow("food"));
		assertFalse(ads.showAd(7, 8, "food"));
		play();
		// the two at the top take turns, a new round once both had one
		for (int i = 0; i < 3; i++) {
			assertTrue(ads.showAd(7, 8, "food"));
			play();
		}
		// play runs the first three screens last-started first, so the log opens adcolony,
		// applovin, vungle for shows made as vungle, applovin, adcolony; the three single rounds
		// then go vungle, applovin, vungle.
		assertEquals(asList("skipped=false network=adcolony", "skipped=false network=applovin",
				"skipped=false network=vungle", "skipped=false network=vungle",
				"skipped=false network=applovin", "skipped=false network=vungle"), play());
	}

	@Test
	public void eachNetworkReportsWatchedAndSkipped() throws Exception {
		List<String> expected = new ArrayList<String>();
		String[] networks = {"unity", "adcolony", "vungle", "applovin"};
		for (int i = 0; i < networks.length; i++) {
			// Priorities 10 to 13 rise along the array, so each network in turn becomes the top
			// one.
			ads.setPriority(networks[i], 10 + i);
			for (boolean skips : new boolean[] {false, true}) {
				viewerSkips(skips);
				assertTrue(ads.showAd(7, 8, "helper"));
				play();
				expected.add("skipped=" + skips + " network=" + networks[i]);
			}
		}
		// a Unity ad closed before its video ends counts as skipped
		ads.setPriority("unity", 20);
		// The viewer closes the Unity ad early without skipping, and it must still be reported as
		// skipped.
		UnityAds.viewerCloses = true;
		assertTrue(ads.showAd(7, 8, "helper"));
		play();
		expected.add("skipped=true network=unity");
		// A play with no new screens returns the whole test's log, nine entries here.
		assertEquals(expected, play());
	}

	@Test
	public void unknownZonesFallBackToDefault() throws Exception {
		// Only adcolony stays in rotation, so every zone is served by it.
		ads.setPriority("adcolony", 9);
		ads.setPriority("vungle", -1);
		ads.setPriority("applovin", -1);
		ads.setPriority("unity", -1);
		// An unknown zone name is served from the default zone.
		assertTrue(ads.showAd(7, 8, "nowhere"));
		// the default zone reloads; the mapped zones keep their own ads
		assertFalse(ads.canShow(null));
		for (String zone : new String[] {"helper", "items", "crystals", "food"}) {
			assertTrue(zone, ads.canShow(zone));
		}
		play();
		ads.setPriority("unity", 10);
		assertTrue(ads.showAd(7, 8, "crystals"));
		play();
		assertTrue(ads.showAd(7, 8, null));
		play();
		List<String> zones = new ArrayList<String>();
		// Unity logs each shown ad's zone under its own tag, which shows how a zone name is
		// mapped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UNITY")) {
			if (item.msg.startsWith("Show ad")) zones.add(item.msg);
		}
		// "crystals" maps to unity-crystal and a null zone to unity-default.
		assertEquals(asList("Show ad: unity-crystal", "Show ad: unity-default"), zones);
	}
}
