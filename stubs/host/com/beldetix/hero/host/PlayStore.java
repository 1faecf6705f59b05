/*
 * Stand-in for the Play Store's in-app billing service (API 3, bound with intent
 * com.android.vending.billing.InAppBillingService.BIND in package com.android.vending) and its
 * purchase screen. It keeps the purchases it charged, signs each with its own key (the server
 * checks with publicKey), and forgets a purchase once it is consumed. It charges nothing unless a
 * run sets the control `charging`.
 */
package com.beldetix.hero.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
	/** The run's control: whether the store charges a purchase the user confirms (default: unpaid). */
	public static volatile boolean charging;

	private static final int OK = 0, UNAVAILABLE = 3, ERROR = 6, ALREADY_OWNED = 7, NOT_OWNED = 8;

	private record Sale(String sku, String type, String token, String json, String signature) {}

	private final KeyPair keys;
	public final PublicKey publicKey;
	private final Map<String, Sale> owned = new LinkedHashMap<>(); // by sku: charged, not consumed
	private int orders;

	public PlayStore() throws Exception {
		keys = KeyPairGenerator.getInstance("EC").generateKeyPair();
		publicKey = keys.getPublic();
	}

	@Override
	public int isBillingSupported(int api, String pkg, String type) {
		return api == 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
		Bundle result = new Bundle();
		if (owned.containsKey(sku)) {
			result.putInt("RESPONSE_CODE", ALREADY_OWNED);
			return result;
		}
		Bundle store = new Bundle();
		store.putBinder("store", this);
		Intent screen = new Intent(RuntimeEnvironment.getApplication(), BuyScreen.class).putExtras(store)
				.putExtra("pkg", pkg).putExtra("sku", sku).putExtra("type", type).putExtra("payload", payload);
		result.putInt("RESPONSE_CODE", OK);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
				PendingIntent.FLAG_UPDATE_CURRENT));
		return result;
	}

	/** The purchase screen: the user confirms, and the store charges if it does; the result goes back to the app. */
	public static class BuyScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent in = getIntent();
			PlayStore store = (PlayStore) in.getExtras().getBinder("store");
			setResult(RESULT_OK, store.charge(in.getStringExtra("pkg"), in.getStringExtra("sku"),
					in.getStringExtra("type"), in.getStringExtra("payload")));
			finish();
		}
	}

	private synchronized Intent charge(String pkg, String sku, String type, String payload) {
		Intent result = new Intent();
		if (!charging) {
			return result.putExtra("RESPONSE_CODE", ERROR);
		}
		try {
			String token = UUID.randomUUID().toString();
			String json = new JSONObject().put("orderId", "GPA.1234-" + (++orders)).put("packageName", pkg)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", payload).put("purchaseToken", token).toString();
			// Signs with an EC key made per instance and SHA256withECDSA, unlike Google Play,
			// which signs purchase data with the app's RSA key, checked with SHA1withRSA.
			Signature signer = Signature.getInstance("SHA256withECDSA");
			signer.initSign(keys.getPrivate());
			signer.update(json.getBytes("UTF-8"));
			String signature = Base64.getEncoder().encodeToString(signer.sign());
			owned.put(sku, new Sale(sku, type, token, json, signature));
			return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		} catch (Exception e) {
			return result.putExtra("RESPONSE_CODE", ERROR);
		}
	}

	@Override
	public synchronized Bundle getPurchases(int api, String pkg, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
		for (Sale sale : owned.values()) {
			if (sale.type().equals(type)) {
				skus.add(sale.sku());
				data.add(sale.json());
				signatures.add(sale.signature());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return result;
	}

	@Override
	public synchronized int consumePurchase(int api, String pkg, String token) {
		for (Sale sale : owned.values()) {
			if (sale.token().equals(token)) {
				owned.remove(sale.sku());
				return OK;
			}
		}
		return NOT_OWNED;
	}

	/** The store knows only the product ids and types it is asked about; it keeps no price list. */
	@Override
	public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
		ArrayList<String> details = new ArrayList<>();
		try {
			for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
				details.add(new JSONObject().put("productId", sku).put("type", type).toString());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	// Not called by the app.
	@Override
	public int stub(int api, String pkg, String type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> oldSkus, String sku, String type, String payload) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extras) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle getPurchaseHistory(int api, String pkg, String type, String continuationToken, Bundle extras) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extras) {
		throw new UnsupportedOperationException();
	}
}
