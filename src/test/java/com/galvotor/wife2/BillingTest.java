/*
 * Launches AppActivity against a PlayBillingStandIn that has products and owned items, then checks
 * what the activity writes to Cocos2dxPrefsFile. It covers startup prices, owned purchases that
 * must not be credited, the purchase flow's request code and one-at-a-time rule, and the re-query
 * that follows Play's purchases-updated broadcast.
 */
package com.galvotor.wife2;

import static com.galvotor.wife2.AppLauncher.launch;
import static com.galvotor.wife2.AppLauncher.settle;
import static com.galvotor.wife2.Cocos2dxMyActivity.RC_REQUEST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.PlayBillingStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The key in the code is a placeholder, so no purchase verifies here: these tests show the
 * prices, the purchase flow and its refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);
	/**
	 * Volatile because IabHelper's worker thread increments it while the test thread reads it
	 * inside settle.
	 */
	private volatile int purchaseQueries;
	/**
	 * The subclass only counts getPurchases calls before passing each call on unchanged.
	 */
	private final PlayBillingStandIn billing = new PlayBillingStandIn(app) {
		@Override
		public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			purchaseQueries++;
			return super.getPurchases(apiVersion, packageName, type, continuationToken);
		}
	};

	private AppActivity startWithProducts() throws InterruptedException {
		// The six products get prices in array order: i = 0 gives "¥100" and i = 5 (remove ads)
		// gives "¥600".
		String[] skus = {Cocos2dxMyActivity.PRODUCT_ID_OF1, Cocos2dxMyActivity.PRODUCT_ID_OF2, Cocos2dxMyActivity.PRODUCT_ID_OF6,
				Cocos2dxMyActivity.PRODUCT_ID_OF10, Cocos2dxMyActivity.PRODUCT_ID_OF20, Cocos2dxMyActivity.PRODUCT_ID_REMOVE_ADS};
		for (int i = 0; i < skus.length; i++) {
			billing.addProduct(skus[i], "¥" + (i + 1) + "00");
		}
		AppActivity activity = launch(billing).get();
		// Waits, for three seconds at most, until the remove-ads price has been stored, so the
		// startup inventory query has run.
		settle(() -> prefs.contains("price_locale_item_remove_ads_key"));
		return activity;
	}

	@Test
	public void startStoresPricesAndCreditsNoUnverifiedPurchase() throws InterruptedException {
		// The owned items are added before launch so that the startup inventory query returns
		// them.
		billing.addPurchase(Cocos2dxMyActivity.PRODUCT_ID_OF1);
		billing.addPurchase(Cocos2dxMyActivity.PRODUCT_ID_OF6);
		billing.addPurchase(Cocos2dxMyActivity.PRODUCT_ID_REMOVE_ADS);
		startWithProducts();

		assertEquals("¥100", prefs.getString("price_locale_item_set_1_key", null));
		assertEquals("¥200", prefs.getString("price_locale_item_set_2_key", null));
		assertEquals("¥300", prefs.getString("price_locale_item_set_3_key", null));
		assertEquals("¥400", prefs.getString("price_locale_item_set_4_key", null));
		assertEquals("¥500", prefs.getString("price_locale_item_set_5_key", null));
		assertEquals("¥600", prefs.getString("price_locale_item_remove_ads_key", null));

		// No coin count and no bought flags: unverified owned items credit nothing.
		assertFalse(prefs.contains("of_count_key"));
		assertFalse(prefs.contains("is_buy_of_set_6_key"));
		assertFalse(prefs.contains("is_buy_of_remove_ads_key"));
		// 1個アイテムは消費されずに残る
		assertTrue(billing.getPurchases(3, app.getPackageName(), "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").contains(Cocos2dxMyActivity.PRODUCT_ID_OF1));
	}

	@Test
	public void purchaseFlowCreditsNothingUnverified() throws InterruptedException {
		AppActivity activity = startWithProducts();
		Cocos2dxMyActivity.requestPurchasing(Cocos2dxMyActivity.PRODUCT_ID_OF2);
		// The intent sender request that the activity started is the buy flow; it must use the
		// activity's RC_REQUEST code.
		ShadowActivity.IntentSenderRequest flow = shadowOf(activity).getLastIntentSenderRequest();
		assertEquals(RC_REQUEST, flow.requestCode);
		// 購入中の二重起動はしない
		Cocos2dxMyActivity.requestPurchasing(Cocos2dxMyActivity.PRODUCT_ID_OF6);
		assertSame(flow, shadowOf(activity).getLastIntentSenderRequest());

		// A cancel with no data ends the flow through handleActivityResult, which frees the helper
		// for another purchase.
		activity.onActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null);

		Cocos2dxMyActivity.requestPurchasing(Cocos2dxMyActivity.PRODUCT_ID_OF2);
		// A new request appears only because the cancel cleared the in-progress mark.
		assertNotSame(flow, shadowOf(activity).getLastIntentSenderRequest());
		// Result code OK and response 0 pass the first checks, so this result goes on to signature
		// verification.
		Intent paid = new Intent()
				.putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + Cocos2dxMyActivity.PRODUCT_ID_OF2 + "\",\"purchaseToken\":\"t\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		activity.onActivityResult(RC_REQUEST, Activity.RESULT_OK, paid);

		// Nothing is credited and no dialog is shown for the failed verification.
		assertFalse(prefs.contains("of_count_key"));
		assertFalse(prefs.contains("is_buy_of_set_2_key"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void purchasesUpdatedBroadcastQueriesInventoryAgain() throws InterruptedException {
		startWithProducts();
		assertEquals(1, purchaseQueries);
		// The broadcast reaches the activity's IabBroadcastReceiver, which starts a second
		// inventory query.
		app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		settle(() -> purchaseQueries == 2);
		assertEquals(2, purchaseQueries);
	}
}
