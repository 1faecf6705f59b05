/*
 * Checks the analytics hooks that the main activity and the wrapper classes drive: AppsFlyer
 * install and purchase tracking, Flurry sessions and events, the Chartboost session, Facebook
 * activation, one Google Analytics timing hit per stop, and the Adjust lifecycle and revenue.
 * Setup clears each library's static recorders before building the activity, because setup itself
 * writes to them. Teardown destroys any AdjustWrapper and the activity.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.beldetix.hero.R;
import com.chartboost.sdk.Chartboost;
import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import net.openudid.android.OpenUDID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	private ActivityController<com.beldetix.hero.MainActivity> app;
	private AdjustWrapper adjust;

	@Before
	public void start() {
		FlurryAgent.events.clear();
		FlurryAgent.sessions.clear();
		// These two are set opposite to what the activity must choose, so the assertions prove
		// setup changed them.
		FlurryAgent.reportLocation = true;
		FlurryAgent.logEvents = false;
		Adjust.calls.clear();
		AppsFlyerLib.tracked.clear();
		AppsFlyerLib.key = null;
		Tracker.hits.clear();
		AppEventsLogger.activations.clear();
		OpenUDID.id = null;
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	}

	@After
	public void stop() {
		if (adjust != null)
			adjust.destroy();
		app.pause().stop().destroy();
	}

	@Test
	public void sessionHooksOverStartStopCycle() {
		MainActivity a = app.get();
		assertEquals(a.getString(R.string.appsflyer_id), AppsFlyerLib.key);
		assertEquals(Collections.singletonList("install"), AppsFlyerLib.tracked);
		assertFalse(FlurryAgent.reportLocation);
		assertTrue(FlurryAgent.logEvents);
		assertNotNull(OpenUDID.id);
		Chartboost cb = Chartboost.sharedChartboost();
		assertEquals(a.getString(R.string.chartboost_id), cb.appId);
		assertEquals(a.getString(R.string.chartboost_sig), cb.appSignature);
		assertTrue(cb.sessionStarted);
		assertEquals(a, cb.startedActivity);
		assertEquals(Collections.singletonList(a.getString(R.string.facebook_app_id)), AppEventsLogger.activations);

		long before = System.currentTimeMillis();
		app.pause().stop();
		// The elapsed time measured after stop bounds the reported length from above, and the time
		// taken before stop bounds it from below.
		long length = System.currentTimeMillis() - a.gaSessionStartTime;
		assertEquals(null, cb.startedActivity);
		String key = a.getString(R.string.flurry_key);
		assertEquals(Arrays.asList("start " + key, "end"), FlurryAgent.sessions);
		assertEquals(1, Tracker.hits.size());
		Map<String, String> hit = Tracker.hits.get(0);
		assertEquals("timing", hit.get("&t"));
		assertEquals("session", hit.get("&utc"));
		long sent = Long.parseLong(hit.get("&utt"));
		assertTrue(sent >= before - a.gaSessionStartTime && sent <= length);
		assertEquals(a.getString(R.string.ga_trackingId), hit.get("&tid"));

		// a clock that went back gives a zero length, never a negative one
		app.restart();
		// The restarted controller keeps the same activity, so this start time is the one the next
		// stop reads.
		a.gaSessionStartTime = Long.MAX_VALUE;
		app.stop();
		assertEquals("0", Tracker.hits.get(1).get("&utt"));
		// Resuming again leaves the activity in a state that teardown's pause and destroy can run
		// from.
		app.restart().resume();
	}

	@Test
	public void flurryEventsReadParamsAsPairs() {
		FlurryWrapper flurry = new FlurryWrapper();
		flurry.flurry_uploadCustomEvent("level", "n", "3");
		flurry.flurry_uploadCustomEvent("buy", new String[] {"a", "1", "b", "2", "c"});
		flurry.flurry_uploadCustomEvent("open", new String[] {"x"});
		flurry.flurry_uploadCustomEvent("none", new String[0]);
		// Params are read as key, value pairs. The odd trailing key "c" is dropped, and a lone key
		// gives an empty map.
		assertEquals(Arrays.asList("level {n=3}", "buy {a=1, b=2}", "open {}", "none {}"), FlurryAgent.events);
	}

	@Test
	public void adjustFollowsResumeAndPauseUntilDestroyed() {
		adjust = new AdjustWrapper();
		// Creating the wrapper records one resume right away.
		assertEquals(Collections.singletonList("resume"), Adjust.calls);
		app.pause().resume();
		assertEquals(Arrays.asList("resume", "pause", "resume"), Adjust.calls);
		adjust.destroy();
		adjust = null;
		app.pause().resume();
		// After destroy, pause and resume no longer reach Adjust, so the count stays at 3.
		assertEquals(3, Adjust.calls.size());
	}

	@Test
	public void adjustRevenueIsScaledToCents() {
		adjust = new AdjustWrapper();
		adjust.trackRevenue(2.5, "gems");
		// The price 2.5 is multiplied by 100 to give 250.0. The call sits at index 1 because index
		// 0 is the resume from construction.
		assertEquals("revenue 250.0 mm4klg {iap_name=gems, iap_price=250.0}", Adjust.calls.get(1));
	}

	@Test
	public void appsFlyerTracksPurchaseWithPriceText() {
		AppsFlyerLib.tracked.clear();
		// The float price appears as the text 1.99.
		new AppsFlyerTracker().trackInApp("gems", 1.99f);
		assertEquals(Collections.singletonList("event gems 1.99"), AppsFlyerLib.tracked);
	}

	@Test
	public void appsFlyerTracksNothingForEmptyId() throws Exception {
		Field field = MainApplication.class.getDeclaredField("context");
		field.setAccessible(true);
		final Context real = (Context) field.get(null);
		// Swaps the application's static context for a wrapper whose resources return an empty
		// appsflyer_id and every other string unchanged. The finally block restores the real
		// context even if tracking throws.
		field.set(null, new ContextWrapper(real) {
			@Override
			public Resources getResources() {
				Resources r = real.getResources();
				return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
					@Override
					public String getString(int id) {
						return id == R.string.appsflyer_id ? "" : super.getString(id);
					}
				};
			}
		});
		AppsFlyerLib.tracked.clear();
		try {
			new AppsFlyerTracker().trackInApp("gems", 1.99f);
		} finally {
			field.set(null, real);
		}
		assertTrue(AppsFlyerLib.tracked.isEmpty());
	}
}
