package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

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
	public void featureProviderFromManifest() {
		launch(null);
		assertEquals(FeatureProvider.GOOGLE, FeatureProvider.get());
		assertEquals("google", FeatureProvider.getName());
	}

	@Test
	public void launchUriIsHandedOutOnce() {
		launch(new Intent().putExtra("extra_launch_uri", "hero://gift/5"));
		assertEquals("hero://gift/5", MainActivity.getLastIntentUri());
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
