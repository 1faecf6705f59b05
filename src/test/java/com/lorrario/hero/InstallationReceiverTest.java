/*
 * Sends install-referrer broadcasts through the game activity's context and checks two things:
 * what the installation receiver keeps, read back through a new AndroidReferrer, and what it
 * passes on to another receiver. After each broadcast the main looper is idled, because
 * Robolectric delivers broadcasts there. The forwarding target's static list is emptied before
 * each case because it outlives test instances.
 */
package com.lorrario.hero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import com.lorrario.AndroidReferrer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InstallationReceiverTest {
	private static final String ACTION = "com.android.vending.INSTALL_REFERRER";
	/**
	 * Percent-encoded, it decodes to utm_source=google&utm_medium=cpc&utm_campaign=spring&gclid=k,
	 * and the raw referrer expected below is this encoded form, unchanged.
	 */
	private static final String REF = "utm_source%3Dgoogle%26utm_medium%3Dcpc%26utm_campaign%3Dspring%26gclid%3Dk";
	private ActivityController<com.beldetix.hero.MainActivity> app;

	/** Stands for another SDK's receiver that wants the referrer too. */
	public static class Forwarded extends BroadcastReceiver {
		static final List<String> got = new ArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent.getStringExtra("referrer"));
		}
	}

	@Before
	public void start() {
		Forwarded.got.clear();
		app = Robolectric.buildActivity(com.beldetix.hero.MainActivity.class).setup();
	}

	@After
	public void stop() {
		app.pause().stop().destroy();
	}

	/**
	 * A null referrer sends the intent with no referrer extra at all, which the last case uses to
	 * check forwarding of a missing value.
	 */
	private void install(String referrer) {
		Intent i = new Intent(ACTION);
		if (referrer != null)
			i.putExtra("referrer", referrer);
		app.get().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installBroadcastFillsReferrer() {
		install(REF);
		AndroidReferrer r = new AndroidReferrer();
		assertEquals("google", r.referrerGetSource());
		assertEquals("cpc", r.referrerGetMedium());
		assertEquals("spring", r.referrerGetCampaign());
		assertEquals(REF, r.referrerGetRawReferrer());
	}

	@Test
	public void referrerRulesAndForwarding() {
		Context c = app.get();
		ActivityInfo info = new ActivityInfo();
		info.name = InstallationReceiver.class.getName();
		info.packageName = c.getPackageName();
		info.metaData = new Bundle();
		info.metaData.putString("fwd.other", Forwarded.class.getName());
		// Registers the receiver with a meta-data entry fwd.other naming Forwarded; the final
		// assertion shows each install broadcast, even one without a referrer, is handed on to
		// that class.
		shadowOf(c.getPackageManager()).addOrUpdateReceiver(info);

		install(REF);
		// gclid is present in REF but is not stored as a referral parameter.
		assertNull(InstallationReceiver.retrieveReferralParams(c, "gclid"));
		// a later empty value leaves the old one; a raw_referrer inside the referrer is not taken
		install("utm_source=&utm_medium=email&raw_referrer=x");
		AndroidReferrer r = new AndroidReferrer();
		assertEquals("google", r.referrerGetSource());
		assertEquals("email", r.referrerGetMedium());
		assertEquals("utm_source=&utm_medium=email&raw_referrer=x", r.referrerGetRawReferrer());
		install(null);
		// An intent with another action is neither stored (campaign stays spring) nor forwarded
		// (the list has three entries, not four).
		new InstallationReceiver().onReceive(c, new Intent("other").putExtra("referrer", "utm_campaign=z"));
		assertEquals("spring", r.referrerGetCampaign());
		List<String> expected = new ArrayList<>();
		expected.add(REF);
		expected.add("utm_source=&utm_medium=email&raw_referrer=x");
		expected.add(null);
		assertEquals(expected, Forwarded.got);
	}
}
