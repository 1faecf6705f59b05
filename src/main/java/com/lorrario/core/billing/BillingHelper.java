/*
 * Abstract base for a billing back end that MainActivity drives as an activity listener. Public
 * entry points check that setup has finished, then hand off to abstract async methods that
 * subclasses implement. mSetupDone is set only by setupComplete, so every checked operation throws
 * until a subclass calls it. Outcomes go through purchaseFailed, completeVerification and
 * verificationFailed to the purchase and verification listeners. dispose resets the setup flag, so
 * later checked calls throw again.
 */
package com.lorrario.core.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lorrario.core.ActivityListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingHelper extends ActivityListener {

	private static final String LOG_TAG = "com.beldetix.billing.BillingHelper";

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<Integer> results);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, int result);
	}

	public interface OnBillingSetupFinishedListener {
		void onSetupFinished(int result);
	}

	public interface OnPurchaseDetails{
		public void onPurchaseDetails(SkuDetails sku);
	};

	public interface OnPurchaseFinishedListener {
		void onPurchaseFinished(Purchase purchase);
		void onPurchaseFail(int id, String productId);
	}

	public interface OnVerificationFailed {
		void onVerificationFailed(int id, String productId);
	}

	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Helper-specific codes count down from -1000: BILLING_HELPER_REMOTE_EXCEPTION is -1001 and
	 * BILLING_HELPER_IO_ERROR is -1011. This keeps them apart from the response codes 0 to 8
	 * defined below.
	 */
	public final static int BILLING_HELPER_ERROR_BASE = -1000;

	// Helper-specific return values
	public final static int BILLING_HELPER_REMOTE_EXCEPTION = BILLING_HELPER_ERROR_BASE - 1;
	public final static int BILLING_HELPER_BAD_RESPONSE = BILLING_HELPER_ERROR_BASE - 2;
	public final static int BILLING_HELPER_VERIFICATION_FAILED = BILLING_HELPER_ERROR_BASE - 3;
	public final static int BILLING_HELPER_SEND_INTENT_FAILED = BILLING_HELPER_ERROR_BASE - 4;
	public final static int BILLING_HELPER_USER_CANCELLED = BILLING_HELPER_ERROR_BASE - 5;
	public final static int BILLING_HELPER_UNKNOWN_PURCHASE_RESPONSE = BILLING_HELPER_ERROR_BASE - 6;
	public final static int BILLING_HELPER_MISSING_TOKEN = BILLING_HELPER_ERROR_BASE - 7;
	public final static int BILLING_HELPER_UNKNOWN_ERROR = BILLING_HELPER_ERROR_BASE - 8;
	public final static int BILLING_HELPER_SUBSCRIPTIONS_NOT_AVAILABLE = BILLING_HELPER_ERROR_BASE - 9;
	public final static int BILLING_HELPER_INVALID_CONSUMPTION = BILLING_HELPER_ERROR_BASE - 10;
	public final static int BILLING_HELPER_IO_ERROR = BILLING_HELPER_ERROR_BASE - 11;

	//BILLING_RESPONSE_RESULT
	public static final int BILLING_RESPONSE_RESULT_OK = 0; // Success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1; // User pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3; // Billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4; // Requested product is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5; // Invalid arguments provided to the API.
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6; // Fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned

	/**
	 * Holds the application context instead of the context passed in, so the helper keeps no
	 * reference to that object.
	 */
	private Context _context;

	private boolean isDisposed;
	private boolean mSetupDone;
	
	private OnPurchaseFinishedListener mPurchaseListener;
	
	private OnVerificationFailed onVerificationFailedListener;
	
	public final void setPurchaseListener(OnPurchaseFinishedListener listener)
	{
		mPurchaseListener = listener;
	}
	
	public final void setVerificationListener(OnVerificationFailed listener)
	{
		onVerificationFailedListener = listener;
	}
	
	/**
	 * Each call starts a new thread that runs a VerificationRequest given this helper.
	 */
	protected final void startVerification(VerificationStreamWriter writer, Purchase info) {
		(new Thread(new VerificationRequest(writer, info, this))).start();
	}

	public BillingHelper(Context context) {
		_context = context.getApplicationContext();
	}

	public final Context getContext() {
		return _context;
	}

	/**
	 * A second call after setupComplete throws. Calls made before setup completes, or after
	 * dispose, are passed through to startAsyncSetup.
	 */
	public final void startSetup(OnBillingSetupFinishedListener listener) {
		if (mSetupDone) {
			throw new IllegalStateException("BILLING_ helper is already set up.");
		}
		startAsyncSetup(listener);
	}

	protected abstract void startAsyncSetup(OnBillingSetupFinishedListener listener);

	protected void setupComplete() {
		mSetupDone = true;
	}

	/**
	 * Wraps the single purchase in a one-element list so subclasses implement only the list form;
	 * the multi-listener slot is always null here.
	 */
	public final void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		List<Purchase> ps = new ArrayList<Purchase>();
		ps.add(purchase);
		consumeAsyncInternal(ps, listener, null);
	}

	/**
	 * The single-listener slot is always null on this path.
	 */
	public final void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		checkSetupDone("consume");
		consumeAsyncInternal(purchases, null, listener);
	}

	protected abstract void consumeAsyncInternal(final List<Purchase> purchases,
												 final OnConsumeFinishedListener singleListener,
												 final OnConsumeMultiFinishedListener multiListener);

	/**
	 * Logs and throws IllegalStateException when setup is not done, and the message says whether
	 * the helper was disposed.
	 */
	protected final void checkSetupDone(String operation) {
		if (!mSetupDone) {
			logError("Illegal state for operation (" + operation + "): BILLING_HELPER is not set up. disposed " + isDisposed + " " + this);
			throw new IllegalStateException("BILLING_HELPER is not set up. disposed " + isDisposed + " Can't perform operation: " + operation);
		}
	}

	protected void logDebug(String msg) {
		Log.d(LOG_TAG, msg);
	}

	protected void logError(String msg) {
		Log.e(LOG_TAG, "In-app billing error: " + msg);
	}

	protected void logWarn(String msg) {
		Log.w(LOG_TAG, "In-app billing warning: " + msg);
	}

	public final void launchPurchaseFlow(Activity act, String sku) {
		launchPurchaseFlow(act, sku, "");
	}

	public final void launchPurchaseFlow(Activity act, String sku, String extraData) {
		launchPurchaseFlow(act, sku, BillingHelper.ITEM_TYPE_INAPP, extraData);
	}

	/**
	 * When checkServiceAvailable is false, the failure goes at once to the purchase listener with
	 * BILLING_HELPER_ERROR_BASE (-1000) and nothing is launched; with no listener set, the call
	 * does nothing.
	 */
	public final void launchPurchaseFlow(Activity act, String sku, String itemType, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		if (!checkServiceAvailable()) {
			if (mPurchaseListener != null)
				mPurchaseListener.onPurchaseFail(BILLING_HELPER_ERROR_BASE, sku);
		} else {
			asyncLaunchPurchaseFlow(act, sku, itemType, extraData);
		}
			
	}

	protected abstract void asyncLaunchPurchaseFlow(Activity act, String sku, String itemType, String extraData);

	/**
	 * Unlike the other entry points, this skips checkSetupDone, so callers must make sure setup
	 * succeeded; BillingAdapter calls it only after an OK setup result.
	 */
	final void queryPurchases(String itemType) {
		asyncQueryPurchases(itemType);
	}

	protected abstract void asyncQueryPurchases(String itemType);

	/**
	 * Clears the purchase listener, so later purchase outcomes reach no one, and marks the helper
	 * disposed; the verification listener is kept.
	 */
	public void dispose() {
		logDebug("Common disposing.");
		mPurchaseListener = null;
		mSetupDone = false;
		isDisposed = true;
	}
	
	protected abstract boolean checkServiceAvailable();
	
	/**
	 * Passes straight through without checkSetupDone.
	 */
	public final  void querySkuDetails(final String itemType, final String sku, final OnPurchaseDetails listener)
	{
		asyncQuerySkuDetails(itemType, sku, listener);
	}
	
	
	protected abstract void asyncQuerySkuDetails(final String itemType, final String sku,
			final OnPurchaseDetails listener);
	
	 /**
	  * Forwards a verified purchase to the purchase listener, which in BillingAdapter then
	  * consumes it; nothing happens after dispose has cleared that listener.
	  */
	 final void completeVerification(Purchase info)
	 {
		 logDebug("Purchase signature successfully verified.");
		 if (mPurchaseListener != null)
			 mPurchaseListener.onPurchaseFinished(info);
	 }
	 
	 
	 
	 /**
	  * Hands the verification listener the purchase's sku, not the whole purchase.
	  */
	 final void verificationFailed(int response, Purchase info)
	 {
		 if (onVerificationFailedListener != null)
			 onVerificationFailedListener.onVerificationFailed(response, info.getSku());
	 }
	 
	
	 /**
	  * Lets subclasses report a failed purchase flow with one of the codes above; the report is
	  * ignored after dispose.
	  */
	 protected final void purchaseFailed(int id, String sku)
	 {
		if (mPurchaseListener != null)
			mPurchaseListener.onPurchaseFail(id, sku);
	 }
	
	
	public final boolean isDisposed()
	{
		return isDisposed;
	}
	
	public final boolean isSetupDone()
	{
		return mSetupDone;
	}

}
