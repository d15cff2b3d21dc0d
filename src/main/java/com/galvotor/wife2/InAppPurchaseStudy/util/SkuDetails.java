package com.galvotor.wife2.InAppPurchaseStudy.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play gives them; the price is already formatted for the user's
 * locale.
 */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
