/*
 * Checks AndroidPackageInfo against device state set up through Robolectric shadows: installed
 * packages, display density, OS version, device id, locale, external links, memory and country.
 * Each test first starts the game's MainActivity, then creates AndroidPackageInfo with no
 * arguments and reads answers back from it. The shadows are changed between calls, so each
 * assertion sees only the state set just before it. The default locale is saved and restored
 * around each test because one test changes it.
 */
package com.lorrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidPackageInfoTest {
	private ActivityController<com.beldetix.hero.MainActivity> app;
	/**
	 * Captured when the test object is built, before any test changes the process-wide default.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void start() {
		// setup takes the activity through create, start and resume, so it is running before each
		// test.
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	}

	@After
	public void stop() {
		Locale.setDefault(locale);
		// Tears the activity down in lifecycle order so the next test starts from a fresh one.
		app.pause().stop().destroy();
	}

	private void install(String name, int version, int flags) {
		PackageInfo p = new PackageInfo();
		p.packageName = name;
		p.versionCode = version;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = name;
		// The flags decide whether the package counts as a system app; the rest of the install is
		// shared by both test packages.
		p.applicationInfo.flags = flags;
		shadowOf(app.get().getPackageManager()).installPackage(p);
	}

	@Test
	public void answersFromTheDevice() {
		Activity a = app.get();
		install("com.example.game", 42, 0);
		// FLAG_SYSTEM marks this package as a system app; the asserts below expect it reported as
		// not installed with version 0.
		install("com.example.system", 7, ApplicationInfo.FLAG_SYSTEM);
		AndroidPackageInfo info = new AndroidPackageInfo();
		assertTrue(info.AndroidPackageInfo_isPackageInstalled("com.example.game"));
		assertEquals(42, info.AndroidPackageInfo_getPackageBuildVersion("com.example.game"));
		assertFalse(info.AndroidPackageInfo_isPackageInstalled("com.example.system"));
		assertEquals(0, info.AndroidPackageInfo_getPackageBuildVersion("com.example.system"));
		assertFalse(info.AndroidPackageInfo_isPackageInstalled("com.example.absent"));

		shadowOf(a.getWindowManager().getDefaultDisplay()).setXdpi(301f);
		shadowOf(a.getWindowManager().getDefaultDisplay()).setYdpi(299f);
		assertEquals(301f, info.getXdpi(), 0.01f);
		assertEquals(299f, info.getYdpi(), 0.01f);
		assertEquals(android.os.Build.VERSION.RELEASE, info.getOsVersion());
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", info.getDeviceID());
		Locale.setDefault(Locale.CANADA_FRENCH);
		// Canada French is fr_CA, and only its language part "fr" is expected, so getLocale drops
		// the country.
		assertEquals("fr", info.getLocale());

		info.startExternal("market://details?id=com.example.game");
		// Taken from the activity's shadow, so startExternal must start the VIEW activity through
		// that activity.
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.game"), view.getData());

		ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
		// 3 shifted left by 30 is 3 GiB, 3221225472 bytes, expected back unchanged as a long.
		mem.totalMem = 3L << 30;
		shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mem);
		assertEquals(3L << 30, info.getDeviceMemory());
	}

	@Test
	public void countryFallsBackFromSimToNetworkToLocation() {
		Activity a = app.get();
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE));
		ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
		AndroidPackageInfo info = new AndroidPackageInfo();
		tm.setSimCountryIso("de");
		tm.setNetworkCountryIso("fr");
		// With both SIM and network set, the SIM country wins.
		assertEquals("de", info.getDeviceCountry());
		// An empty SIM country counts as absent, so the network country is used next.
		tm.setSimCountryIso("");
		assertEquals("fr", info.getDeviceCountry());
		tm.setNetworkCountryIso("");
		// With both providers off no location can be read, so the last fallback yields an empty
		// string rather than null.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertEquals("", info.getDeviceCountry());
	}
}
