/*
 * Parses one product's store JSON into its id, price, title and description, keeping the raw JSON
 * and item type for toString. Only getSku is read back, as the lookup key.
 */
package com.lorrario.core.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the store describes them, parsed from the store's JSON.
 */
public class SkuDetails {
	private final String itemType;
	private final String json;
	private final String sku;
	private final String price;
	private final String title;
	private final String description;

	public SkuDetails(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.itemType = itemType;
		this.json = json;
		// optString returns an empty string for a missing key, so a product without productId
		// never matches a non-empty requested sku.
		sku = o.optString("productId");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() { return sku; }

	@Override
	public String toString() {
		return "SkuDetails(type:" + itemType + " " + sku + " " + price + " " + title + " " + description + "):" + json;
	}
}
