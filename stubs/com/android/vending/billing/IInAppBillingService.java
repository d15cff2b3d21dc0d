// Stand-in for Google Play's in-app billing service interface, version 3 (Play is a host, not
// rebuilt here): the calls IabHelper makes, with Play's Bundle keys. Only a local binder
// (PlayBillingStandIn) answers it; there is no cross-process proxy.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** skusBundle: "ITEM_ID_LIST". Answers "RESPONSE_CODE" and "DETAILS_LIST" (JSON). */
	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	/** Answers "RESPONSE_CODE" and "BUY_INTENT" (a PendingIntent). */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	/** Answers "RESPONSE_CODE", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN". */
	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
