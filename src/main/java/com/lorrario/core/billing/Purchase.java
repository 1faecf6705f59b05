package com.lorrario.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One store purchase, parsed from the purchase JSON the store returned; the JSON and its signature
 * are kept as given so they can be sent to the verification server unchanged.
 */
public class Purchase {
	private final String itemType;
	private final String originalJson;
	private final String signature;
	private final String orderId;
	private final String sku;
	private final String developerPayload;
	private final String token;

	/**
	 * Throws JSONException when json does not parse; absent keys come back from optString as empty
	 * strings, not null.
	 */
	public Purchase(String itemType, String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.itemType = itemType;
		// Kept as the given string because the signature covers it; re-serialising o could reorder
		// or reformat the fields.
		this.originalJson = json;
		this.signature = signature;
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
	}

	public String getItemType() { return itemType; }
	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }

	@Override
	public String toString() {
		return "Purchase(type:" + itemType + "):" + originalJson;
	}
}
