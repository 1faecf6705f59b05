/*
 * Connects native code to a BillingHelper built by the activity. init creates and sets up the
 * helper, and purchaseItem starts a purchase. The helper's callbacks end in the native
 * purchaseFinished or purchaseFail. A successful purchase is consumed first, and only a successful
 * consume reports purchaseFinished. purchaseStarted allows one purchase flow at a time, and each
 * success, failure or verification-failure callback clears it.
 */
package com.lorrario.core.billing;

import android.util.Log;

import com.lorrario.core.MainActivity;

/* bridge between c++ code and java billing helper */
public class BillingAdapter
	implements
		BillingHelper.OnPurchaseFinishedListener,
		BillingHelper.OnVerificationFailed,
		BillingHelper.OnConsumeFinishedListener,
		BillingHelper.OnBillingSetupFinishedListener {

	private static final String
		LOG_TAG = "com.lorrario.billing.BillingAdapter";

	private BillingHelper billing;
    /**
     * Stays -1 until onSetupFinished stores a result, so isBillingSupported returns false before
     * setup completes.
     */
    private int billingSetupResult = -1;
    private boolean purchaseStarted;

    private BillingHelper verifyBilling(BillingHelper billing) throws BillingException {
        return billing;
    }

    /**
     * Any Throwable from the factory is logged and becomes null, which init then reports.
     */
    private BillingHelper createBilling() {
        BillingHelper result = null;
        try {
            result = MainActivity.getInstance().createBilling();
            result = verifyBilling(result);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "", e);
        }
        return result;
    }

	public void init(String serverUrl, String deviceId) {
        VerificationRequest.setupStatic(serverUrl, deviceId);
        billing = createBilling();
        if (billing == null) {
            Log.e(LOG_TAG, "Can't create billing object");
        } else {
            billing.setPurchaseListener(this);
            billing.setVerificationListener(this);
            // Setup reports back through onSetupFinished, which either keeps the helper or
            // disposes it.
            billing.startSetup(this);
        }
    }

    @Override
	public void onPurchaseFinished(Purchase info) {
        Log.i(LOG_TAG, "purchase finished " + info);
		purchaseStarted = false;
        billing.consumeAsync(info, this);
	}

	@Override
	public void onPurchaseFail(int id, String productId) {
		purchaseStarted = false;
		Log.e(LOG_TAG, "purchase fail " + id);
		// A null product id becomes an empty string before it crosses into native code.
		purchaseFail(id, productId != null ? productId : "");
	}

	@Override
	public void onVerificationFailed(int id, String item) {
		// Every verification failure reaches native code as BILLING_HELPER_REMOTE_EXCEPTION,
		// whatever id was given; the purchase is over, so another may start.
		purchaseStarted = false;
		purchaseFail(BillingHelper.BILLING_HELPER_REMOTE_EXCEPTION, item);
	}

	@Override
	public void onConsumeFinished(Purchase purchase, int result) {
		if (result == BillingHelper.BILLING_RESPONSE_RESULT_OK) {
			Log.i(LOG_TAG, "onConsumeFinished success");
			purchaseFinished(purchase.getSku(), purchase.getOrderId(), purchase.getDeveloperPayload());
		} else {
			Log.e(LOG_TAG, "onConsumeFinished error " + result);
		}
	}

	/**
	 * Returns BILLING_RESPONSE_RESULT_ERROR (6) only when there is no helper. While a purchase is
	 * already running it returns OK (0) but launches nothing, so a second call made before the
	 * first finishes is dropped.
	 */
	public int purchaseItem(String item, String developerPayload) {
		int result = BillingHelper.BILLING_RESPONSE_RESULT_OK;
        Log.d(LOG_TAG, "purchaseStarted: " + purchaseStarted);
		if (billing == null) {
			result = BillingHelper.BILLING_RESPONSE_RESULT_ERROR;
            Log.e(LOG_TAG, "billing == null");
        } else if (!purchaseStarted) {
            purchaseStarted = true;
            billing.launchPurchaseFlow(MainActivity.getInstance(), item, developerPayload);
        }
		return result;
	}

	@Override
	public void onSetupFinished(int result) {
		Log.i(LOG_TAG, "setup result " + result);
		billingSetupResult = result;
		// A failed setup disposes the helper and leaves billing null, so later purchaseItem calls
		// return the error code.
		if (result != BillingHelper.BILLING_RESPONSE_RESULT_OK || billing == null) {
			Log.e(LOG_TAG, "onSetupFinished failed");
			if (billing != null) {
				billing.dispose();
				billing = null;
			}
		} else {
			// Registering the helper as an activity listener lets it receive onActivityResult and
			// the other lifecycle calls from MainActivity; dispose removes it again.
			MainActivity.addActivityListener(billing);
			billing.queryPurchases(BillingHelper.ITEM_TYPE_INAPP);
		}
	}
	
	public boolean isBillingSupported() {
		return billingSetupResult == BillingHelper.BILLING_RESPONSE_RESULT_OK;
	}

	native public void purchaseFail(int id, String productId);
	native public void purchaseFinished(String productId, String orderId, String developerPayload);
	
	public void dispose() {
		if (billing != null) {
			MainActivity.removeActivityListener(billing);
			Log.i(LOG_TAG, "dispose adapter");
			billing.dispose();
			billing = null;
		}
	}
}
