/*
 * Drives the billing adapter end to end against an in-process PlayStore service and a
 * VerificationServer built on it. Setup binds the billing intent to the store object. Each test
 * inits an adapter, starts a purchase, creates the store's screen and hands its result back to the
 * main activity. It then reads what the engine recorded under a prefix. PlayStore.charging is
 * static and shared by all tests, so teardown resets it after disposing every adapter and stopping
 * the server.
 */
package com.lorrario.core.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.beldetix.hero.Engine;
import com.beldetix.hero.MainActivity;
import com.beldetix.hero.host.PlayStore;
import com.beldetix.hero.host.VerificationServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Action the adapter binds to. Setup maps it, with the vending package, to the store object,
	 * and noBillingServiceFailsSetup makes it unbindable.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private Application app;
	private PlayStore store;
	private VerificationServer server;
	private ActivityController<MainActivity> activity;
	/**
	 * Every adapter made by init, kept so teardown can dispose each one even when a test fails
	 * partway.
	 */
	private final List<BillingAdapter> adapters = new ArrayList<>();

	@Before
	public void start() throws Exception {
		app = RuntimeEnvironment.getApplication();
		store = new PlayStore();
		server = new VerificationServer(store);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		activity = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() {
		for (BillingAdapter adapter : adapters) {
			adapter.dispose();
		}
		activity.pause().stop().destroy();
		server.stop();
		PlayStore.charging = false;
	}

	/** What the engine does: create the adapter and init it with the verification URL. */
	private BillingAdapter init() {
		BillingAdapter adapter = new BillingAdapter();
		adapters.add(adapter);
		adapter.init(server.url(), "device-1");
		// Idling runs the bind and setup callbacks posted to the main looper, so
		// isBillingSupported is settled by the time the adapter is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return adapter;
	}

	/** Android starts the store's purchase screen the app launched. */
	private Activity screen() {
		// Builds the purchase screen from the next intent the app started. Creating it is what
		// runs the store's side, and buy() then reads that side's result.
		return Robolectric.buildActivity(PlayStore.BuyScreen.class, shadowOf(app).getNextStartedActivity()).create().get();
	}

	/** Android hands the purchase screen's result back to the app's activity. */
	private void result(int code, Intent data) {
		ShadowActivity main = shadowOf(activity.get());
		// Reuses the request code of the activity's last intent-sender launch, so the result comes
		// back under the code the adapter launched with.
		main.callOnActivityResult(main.getLastIntentSenderRequest().requestCode, code, data);
	}

	private void buy() {
		ShadowActivity screen = shadowOf(screen());
		result(screen.getResultCode(), screen.getResultIntent());
	}

	private List<String> await(String prefix) throws InterruptedException {
		// Polls up to 100 times with 100 ms sleeps, about ten seconds, because the verified result
		// arrives asynchronously. Each pass idles the main looper so posted callbacks reach the
		// engine. On timeout it returns whatever is recorded, possibly nothing.
		for (int i = 0; i < 100 && Engine.calls(prefix).isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return Engine.calls(prefix);
	}

	@Test
	public void chargedPurchaseIsVerifiedConsumedAndReported() throws Exception {
		BillingAdapter billing = init();
		assertTrue(billing.isBillingSupported());
		PlayStore.charging = true;
		assertEquals(BillingHelper.BILLING_RESPONSE_RESULT_OK, billing.purchaseItem("gem", "p1"));
		buy();
		List<String> calls = await("BillingAdapter.purchase");
		assertEquals(1, calls.size());
		// The order id is only required to start with GPA and contain no whitespace, since the
		// store creates it.
		assertTrue(calls.get(0), calls.get(0).matches("BillingAdapter.purchaseFinished productId=gem orderId=GPA\\S+ developerPayload=p1"));

		billing.dispose();
		// Dispose unbinds exactly one service connection, and any purchase after that returns the
		// error code.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals(BillingHelper.BILLING_RESPONSE_RESULT_ERROR, billing.purchaseItem("gem", "p2"));
	}

	@Test
	public void noBillingServiceFailsSetup() {
		shadowOf(app).declareActionUnbindable(BIND);
		BillingAdapter billing = init();
		assertFalse(billing.isBillingSupported());
		assertEquals(BillingHelper.BILLING_RESPONSE_RESULT_ERROR, billing.purchaseItem("gem", "p1"));
	}

	@Test
	public void unpaidStoreFailsPurchase() {
		init().purchaseItem("gem", "p1");
		buy();
		// Without charging, the store's result ends in purchaseFail with id 6. The log is read at
		// once, without await.
		assertEquals(List.of("BillingAdapter.purchaseFail id=6 productId=gem"), Engine.calls("BillingAdapter.purchase"));
	}

	@Test
	public void orderTheStoreDidNotIssueIsRefused() throws Exception {
		BillingAdapter billing = init();
		billing.purchaseItem("gem", "p1");
		// A hand-built result whose order and signature the store never issued. Verification must
		// refuse it, and the refusal is reported as id -1001.
		result(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "Zm9yZ2Vk")
				.putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1234-1\",\"productId\":\"gem\",\"purchaseToken\":\"t\"}"));
		assertEquals(List.of("BillingAdapter.purchaseFail id=-1001 productId=gem"), await("BillingAdapter.purchase"));

		// the refused order is over: the next purchase opens the store and goes through
		PlayStore.charging = true;
		billing.purchaseItem("coin_pack", "p2");
		buy();
		List<String> calls = await("BillingAdapter.purchaseFinished");
		assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).startsWith("BillingAdapter.purchaseFinished productId=coin_pack"));
	}

	@Test
	public void secondPurchaseIsDroppedAndCancelFails() {
		BillingAdapter billing = init();
		billing.purchaseItem("gem", "p1");
		// A second purchaseItem while one is pending still returns OK, yet only gem is reported.
		// Cancelling reports it as id -1005.
		assertEquals(BillingHelper.BILLING_RESPONSE_RESULT_OK, billing.purchaseItem("coin", "p2"));
		result(Activity.RESULT_CANCELED, null);
		assertEquals(List.of("BillingAdapter.purchaseFail id=-1005 productId=gem"), Engine.calls("BillingAdapter.purchase"));
	}

	@Test
	public void ownedPurchaseIsFinishedAtSetup() throws Exception {
		PlayStore.charging = true;
		BillingAdapter billing = init();
		billing.purchaseItem("gem", "p1");
		// The screen is created but its result is never handed back, which leaves a charged order
		// unfinished. The next adapter's init must find it and report purchaseFinished.
		screen(); // the store charges, but the app is gone before the result arrives
		billing.dispose();
		init();
		List<String> calls = await("BillingAdapter.purchase");
		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).matches("BillingAdapter.purchaseFinished productId=gem orderId=GPA\\S+ developerPayload=p1"));
	}
}
