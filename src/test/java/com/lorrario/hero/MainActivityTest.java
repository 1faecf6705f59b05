/*
 * Launches the game activity with a chosen intent and checks what starting it sets up: the static
 * instance, the application class, the feature provider, the ad networks and the engine's native
 * callbacks. It also checks how the launch URI is built from intent extras and handed out. Each
 * case launches its own activity, and the shared teardown closes it.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.beldetix.hero.Engine;
import com.lorrario.ads.AdsManager;
import com.lorrario.ads.AdsNetwork;
import com.lorrario.core.gs.GameServices;

import java.lang.reflect.Field;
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
public class MainActivityTest {
	private ActivityController<com.beldetix.hero.MainActivity> app;

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	private void launch(Intent intent) {
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class, intent).setup();
	}

	@Test
	public void appStartsWithItsAdNetworksAndTheEngine() throws Exception {
		launch(null);
		assertSame(app.get(), MainActivity.getInstance());
		assertTrue(app.get().getApplication() instanceof MainApplication);
		assertEquals(FeatureProvider.GOOGLE, FeatureProvider.get());
		assertEquals("google", FeatureProvider.getName());
		// The ad manager's network list is private, so it is read by reflection; the assertion
		// fixes both the ids and their order.
		Field field = AdsManager.class.getDeclaredField("_adsNetworks");
		field.setAccessible(true);
		List<String> ids = new ArrayList<String>();
		for (AdsNetwork network : (List<AdsNetwork>) field.get(MainActivity.getAdsManager())) {
			ids.add(network.getNetworkId());
		}
		assertEquals(Arrays.asList("unity", "adcolony", "vungle", "applovin"), ids);
		// the engine stand-in is loaded: a native callback reaches it
		GameServices gs = new GameServices();
		gs.GSInitialize();
		// Idling the main looper before deinitializing lets the initialization result arrive;
		// exactly one GameServices call is expected, with status 0 and no error message.
		shadowOf(Looper.getMainLooper()).idle();
		gs.GSDeInitialize();
		assertEquals(Arrays.asList("GameServices.native_INITIALIZATION nStatus=0 sErrorMsg=null"),
				Engine.calls("GameServices."));
	}

	@Test
	public void launchUriIsHandedOutOnce() {
		launch(new Intent().putExtra("extra_launch_uri", "hero://gift/5"));
		assertEquals("hero://gift/5", MainActivity.getLastIntentUri());
		// Reading the URI clears it, so a second read gives null.
		assertNull(MainActivity.getLastIntentUri());
	}

	@Test
	public void launchUriCases() {
		launch(null);
		assertNull(MainActivity.getLastIntentUri());
		app.newIntent(new Intent().putExtra("request", true).putExtra("key", "r42"));
		assertEquals("vk://request?key=r42", MainActivity.getLastIntentUri());
		app.newIntent(new Intent().putExtra("request", true));
		assertEquals("vk://request", MainActivity.getLastIntentUri());
		app.newIntent(new Intent().putExtra("request", false).putExtra("key", "r42"));
		assertNull(MainActivity.getLastIntentUri());
		// a new intent without extras drops a URI not read yet
		app.newIntent(new Intent().putExtra("extra_launch_uri", "hero://a"));
		app.newIntent(new Intent());
		assertNull(MainActivity.getLastIntentUri());
	}
}
