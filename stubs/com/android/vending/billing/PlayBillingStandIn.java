// Stand-in for Google Play's billing service (Play is a host, not rebuilt here): a local Binder
// that answers from memory. It knows the products and prices that whoever registers it gives, and
// owns nothing unless a test's own call adds a purchase. It cannot sign as Play does, so its
// purchases carry no signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayBillingStandIn extends Binder implements IInAppBillingService {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context context;
	private final Map<String, String> prices = new LinkedHashMap<String, String>();
	private final Map<String, String> purchaseTokens = new LinkedHashMap<String, String>();

	public PlayBillingStandIn(Context context) {
		this.context = context;
		attachInterface(this, DESCRIPTOR);
	}

	public synchronized void addProduct(String sku, String price) {
		prices.put(sku, price);
	}

	public synchronized void addPurchase(String sku) {
		purchaseTokens.put(sku, "token." + sku);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only type "inapp" counts as supported here, while Play at API 3 also reports "subs" as
		// supported where subscriptions are available.
		return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (prices.containsKey(sku)) {
				details.add(json("productId", sku, "price", prices.get(sku)));
			}
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		// Checks only that the product is known: an owned sku still gets a buy intent, where Play
		// answers RESULT_ITEM_ALREADY_OWNED (7).
		if (!prices.containsKey(sku)) {
			return response(RESULT_ITEM_UNAVAILABLE);
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle answer = response(RESULT_OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuationToken are ignored; every purchase comes back in one answer.
		ArrayList<String> items = new ArrayList<String>(purchaseTokens.keySet());
		ArrayList<String> data = new ArrayList<String>();
		for (Map.Entry<String, String> purchase : purchaseTokens.entrySet()) {
			data.add(json("productId", purchase.getKey(), "purchaseToken", purchase.getValue()));
		}
		Bundle answer = response(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Collections.nCopies(data.size(), "")));
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return purchaseTokens.values().remove(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", code);
		return answer;
	}

	private static String json(String key1, String value1, String key2, String value2) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put(key1, value1);
		fields.put(key2, value2);
		return new JSONObject(fields).toString();
	}
}
