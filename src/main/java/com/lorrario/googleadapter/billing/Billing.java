/*
 * Connects to the Play Store billing service, then runs the purchase, consume, owned-purchase and
 * product-detail calls against it. The service reference is written on the main thread by the
 * connection callbacks and read by worker threads. A purchase flow spans two calls:
 * asyncLaunchPurchaseFlow records the pending sku and type, and onActivityResult claims them when
 * the buy screen returns. Bought and already-owned purchases alike go through verify and
 * startVerification rather than straight to a listener. Consume and detail results are posted back
 * to the main looper before any listener runs.
 */
package com.lorrario.googleadapter.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.lorrario.core.billing.BillingHelper;
import com.lorrario.core.billing.Purchase;
import com.lorrario.core.billing.SkuDetails;
import com.lorrario.core.billing.VerificationStreamWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API 3) over the Play Store's IInAppBillingService. Purchases are
 * verified by the verification server before they are reported; store calls that may block run off
 * the main thread and their results are posted back to it.
 */
public class Billing extends BillingHelper {

	/**
	 * Passed as the API version on every service call and to isBillingSupported during setup.
	 */
	private static final int API_VERSION = 3;
	/**
	 * Marks the buy screen's result so onActivityResult can tell it from other activity results it
	 * also receives.
	 */
	private static final int PURCHASE_REQUEST_CODE = 10001;

	/**
	 * Bundle and intent keys the store service uses for its replies and for the detail query.
	 */
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	private static final String DETAILS_LIST = "DETAILS_LIST";

	/**
	 * Posts worker-thread results to the main looper so listeners always run on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because worker threads read it while the connection callbacks set or clear it; each
	 * worker reads it once into a local.
	 */
	private volatile IInAppBillingService service;
	/**
	 * Kept so dispose can unbind; null when binding failed or after dispose.
	 */
	private ServiceConnection connection;

	// The purchase flow under way: its sku and item type, until its activity result arrives.
	private String purchaseSku;
	/**
	 * Not cleared after use, so it holds the type of the most recent launched flow.
	 */
	private String purchaseItemType;

	public Billing(Activity activity) {
		super(activity);
	}

	@Override
	protected void startAsyncSetup(final OnBillingSetupFinishedListener listener) {
		// The callbacks arrive later on the main thread; setup finishes only when one of them or
		// the failed bind below reports.
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored and the listener is not
				// called.
				if (isDisposed()) {
					return;
				}
				service = IInAppBillingService.Stub.asInterface(binder);
				// Stays BILLING_UNAVAILABLE when asInterface gives no service, so the listener
				// still gets a result.
				int result = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				if (service != null) {
					try {
						result = service.isBillingSupported(API_VERSION, getContext().getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						result = BILLING_HELPER_REMOTE_EXCEPTION;
					}
				}
				logDebug("billing setup result " + result);
				if (result == BILLING_RESPONSE_RESULT_OK) {
					// Only an OK result marks setup complete; the listener hears every result,
					// including failures.
					setupComplete();
				}
				listener.onSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("billing service disconnected");
				// With service null, checkServiceAvailable reports false and workers that read the
				// field see no service.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package makes the intent explicit so it can only bind the Play Store's own
		// service.
		intent.setPackage("com.android.vending");
		if (!getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			// Cleared so dispose does not try to unbind a connection that was never bound.
			connection = null;
			listener.onSetupFinished(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
		}
	}

	@Override
	protected boolean checkServiceAvailable() {
		return service != null;
	}

	@Override
	protected void asyncLaunchPurchaseFlow(Activity act, String sku, String itemType, String extraData) {
		try {
			// extraData is handed to the store with the buy request; a missing RESPONSE_CODE in
			// the reply counts as OK.
			Bundle buy = service.getBuyIntent(API_VERSION, getContext().getPackageName(), sku, itemType, extraData);
			int response = responseCode(buy);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logError("getBuyIntent " + sku + " response " + response);
				purchaseFailed(response, sku);
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable(BUY_INTENT);
			// Set only after a successful getBuyIntent and just before launching, so
			// onActivityResult sees a pending sku only for a flow that actually started.
			purchaseSku = sku;
			purchaseItemType = itemType;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			logError("getBuyIntent " + sku + ": " + e);
			purchaseFailed(BILLING_HELPER_REMOTE_EXCEPTION, sku);
		} catch (IntentSender.SendIntentException e) {
			logError("buy intent " + sku + ": " + e);
			// The screen never opened, so the pending sku is dropped and a late result with this
			// request code is ignored.
			purchaseSku = null;
			purchaseFailed(BILLING_HELPER_SEND_INTENT_FAILED, sku);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes, or with no flow pending, belong to someone else.
		if (requestCode != PURCHASE_REQUEST_CODE || purchaseSku == null) {
			return;
		}
		String sku = purchaseSku;
		// Cleared before any outcome so one flow produces at most one success or failure.
		purchaseSku = null;
		// No data means no RESPONSE_CODE to read, treated as OK here; the data == null branch
		// below still fails it.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : responseCode(data.getExtras());
		logDebug("purchase result " + resultCode + " response " + response);
		// The activity result code is checked before the store's own response, so a cancelled
		// screen reports USER_CANCELLED whatever the bundle says.
		if (resultCode == Activity.RESULT_CANCELED) {
			purchaseFailed(BILLING_HELPER_USER_CANCELLED, sku);
		} else if (resultCode != Activity.RESULT_OK) {
			purchaseFailed(BILLING_HELPER_UNKNOWN_PURCHASE_RESPONSE, sku);
		} else if (data == null) {
			purchaseFailed(BILLING_HELPER_BAD_RESPONSE, sku);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			purchaseFailed(response, sku);
		} else {
			String json = data.getStringExtra(INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);
			if (json == null || signature == null) {
				// Both the JSON and its signature are needed for verification, so a reply missing
				// either fails the purchase.
				purchaseFailed(BILLING_HELPER_UNKNOWN_ERROR, sku);
				return;
			}
			try {
				verify(new Purchase(purchaseItemType, json, signature));
			} catch (Exception e) {
				logError("bad purchase data " + json);
				purchaseFailed(BILLING_HELPER_BAD_RESPONSE, sku);
			}
		}
	}

	/** Sends the store's purchase JSON and signature to the verification server. */
	private void verify(final Purchase purchase) {
		// The writer runs later when the request body is written, so it reads the purchase it
		// captured, not the live fields.
		startVerification(new VerificationStreamWriter() {
			@Override
			public void write(DataOutputStream out, String deviceId) throws IOException {
				// writeUTF writes a two-byte length and then modified UTF-8, so each string must
				// encode to at most 65535 bytes or an IOException is thrown.
				out.writeUTF(deviceId);
				out.writeUTF(purchase.getItemType());
				out.writeUTF(purchase.getOriginalJson());
				out.writeUTF(purchase.getSignature());
			}
		}, purchase);
	}

	@Override
	protected void consumeAsyncInternal(final List<Purchase> purchases,
										final OnConsumeFinishedListener singleListener,
										final OnConsumeMultiFinishedListener multiListener) {
		// consumePurchase may block, so all purchases are consumed in order on one new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Index i of results belongs to purchase i; both listeners rely on this pairing.
				final List<Integer> results = new ArrayList<Integer>();
				for (Purchase purchase : purchases) {
					results.add(consume(purchase));
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The single listener is called once per purchase, in list order, before
						// the multi listener gets both lists at once.
						if (singleListener != null) {
							for (int i = 0; i < purchases.size(); i++) {
								singleListener.onConsumeFinished(purchases.get(i), results.get(i));
							}
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	private int consume(Purchase purchase) {
		// Only in-app items can be consumed; any other type is refused without calling the store.
		if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
			return BILLING_HELPER_INVALID_CONSUMPTION;
		}
		String token = purchase.getToken();
		// A purchase JSON without purchaseToken parses to an empty token, so it is refused here
		// rather than sent.
		if (token == null || token.length() == 0) {
			return BILLING_HELPER_MISSING_TOKEN;
		}
		// Read once so a dispose on the main thread between the check and the call cannot null it
		// mid-use.
		IInAppBillingService s = service;
		try {
			if (s == null) {
				return BILLING_HELPER_REMOTE_EXCEPTION;
			}
			int response = s.consumePurchase(API_VERSION, getContext().getPackageName(), token);
			logDebug("consume " + purchase.getSku() + " response " + response);
			return response;
		} catch (RemoteException e) {
			logError("consume " + purchase.getSku() + ": " + e);
			return BILLING_HELPER_REMOTE_EXCEPTION;
		}
	}

	/** Owned purchases that were never consumed go through verification like new ones. */
	@Override
	protected void asyncQueryPurchases(final String itemType) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One snapshot serves every page, so the null check inside the loop only matters
				// for the first pass.
				IInAppBillingService s = service;
				String continuation = null;
				try {
					do {
						if (s == null) {
							return;
						}
						// continuation starts null to ask for the first page, then carries each
						// page's token to ask for the next.
						Bundle owned = s.getPurchases(API_VERSION, getContext().getPackageName(), itemType, continuation);
						int response = responseCode(owned);
						// A failed page ends the query quietly; purchases already handed to verify
						// from earlier pages stay sent.
						if (response != BILLING_RESPONSE_RESULT_OK) {
							logError("getPurchases response " + response);
							return;
						}
						ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
						// A page without a data list sends nothing but still follows its
						// continuation token.
						for (int i = 0; data != null && i < data.size(); i++) {
							try {
								verify(new Purchase(itemType, data.get(i), signatures.get(i)));
							} catch (Exception e) {
								logError("bad owned purchase " + data.get(i));
							}
						}
						continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
					} while (continuation != null && continuation.length() > 0);
				} catch (RemoteException e) {
					logError("getPurchases: " + e);
				}
			}
		}).start();
	}

	@Override
	protected void asyncQuerySkuDetails(final String itemType, final String sku, final OnPurchaseDetails listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays null unless an entry with the requested sku is found, so the listener gets
				// null for no service, a failed reply, an empty list or a thrown error.
				SkuDetails found = null;
				IInAppBillingService s = service;
				try {
					Bundle query = new Bundle();
					ArrayList<String> skus = new ArrayList<String>();
					skus.add(sku);
					query.putStringArrayList(ITEM_ID_LIST, skus);
					// The query names just the one sku, but every returned entry is still checked
					// against it below.
					Bundle details = s == null ? null : s.getSkuDetails(API_VERSION, getContext().getPackageName(), itemType, query);
					ArrayList<String> list = details == null || responseCode(details) != BILLING_RESPONSE_RESULT_OK
							? null : details.getStringArrayList(DETAILS_LIST);
					for (int i = 0; list != null && i < list.size(); i++) {
						SkuDetails d = new SkuDetails(itemType, list.get(i));
						// If several entries match, the last one wins.
						if (sku.equals(d.getSku())) {
							found = d;
						}
					}
				} catch (Exception e) {
					logError("getSkuDetails " + sku + ": " + e);
				}
				final SkuDetails result = found;
				// The listener is always called, once, on the main thread, even when the lookup
				// failed.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onPurchaseDetails(result);
					}
				});
			}
		}).start();
	}

	@Override
	public void dispose() {
		// The base class is disposed first so the connection callback ignores any late connection.
		super.dispose();
		if (connection != null) {
			getContext().unbindService(connection);
			connection = null;
		}
		// Cleared even when not bound, so checkServiceAvailable reports false after dispose.
		service = null;
	}

	/** The store sends RESPONSE_CODE as an Integer or a Long; a missing one means OK. */
	private int responseCode(Bundle bundle) {
		// A null bundle is read like a bundle without a code.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Number) {
			// Number covers both the Integer and the Long form; a Long is narrowed with intValue.
			return ((Number) code).intValue();
		}
		logError("unexpected RESPONSE_CODE " + code);
		// Any other type, such as a String, is reported as a bad response rather than guessed at.
		return BILLING_HELPER_BAD_RESPONSE;
	}
}
