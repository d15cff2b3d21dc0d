/*
 * Billing starts with startSetup, which binds to Play's billing service; the connection callback
 * fills mService and reports whether version 3 in-app billing is supported. After that,
 * launchPurchaseFlow, queryInventoryAsync and consumeAsync use mService. Each of the three marks
 * itself in mAsyncOperation through flagStartAsync, and flagEndAsync clears it, so a second call
 * made meanwhile throws IabAsyncInProgressException. A purchase stays marked until the activity
 * passes its onActivityResult arguments to handleActivityResult. disposeWhenFinished unbinds
 * either at once or at the next flagEndAsync.
 */
package com.galvotor.wife2.InAppPurchaseStudy.util;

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
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API version 3): setup, inventory, purchase and
 * consumption. One asynchronous operation runs at a time; it runs off the main thread and ends
 * before its listener is called on the main thread. A purchase flow lasts until
 * handleActivityResult. A purchase counts only when its signature verifies against the public key.
 */
public class IabHelper {
	/**
	 * The first three codes match ones Play's billing service returns. The negative codes are
	 * raised by this class for failures that Play gives no code for, and IabResult counts only 0
	 * as success.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Every call that takes an item type passes version 3 and "inapp", so subscriptions are never
	 * asked for.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/**
	 * Thrown by flagStartAsync, before any work starts, when another operation is still marked.
	 */
	public static class IabAsyncInProgressException extends Exception {
		public IabAsyncInProgressException(String message) {
			super(message);
		}
	}

	private final Context mContext;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null until onServiceConnected sets it, and null again after a disconnect or dispose;
	 * launchPurchaseFlow checks it before starting.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * Null means idle; otherwise it holds the name of the running operation, which is used only in
	 * the exception message.
	 */
	private String mAsyncOperation;
	/**
	 * Set by disposeWhenFinished while an operation runs, so that flagEndAsync unbinds once that
	 * operation ends.
	 */
	private boolean mDisposeAfterAsync;

	/**
	 * A non-null mPurchaseListener means a purchase flow is waiting for handleActivityResult,
	 * under mRequestCode.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Binding is asynchronous: the listener is normally called from onServiceConnected, but it is
	 * called before this method returns when bindService refuses.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// queryLocalInterface gives a usable object only when the binder carries an
				// IInAppBillingService for that descriptor; a null binder or a null result reports
				// billing unavailable.
				mService = service == null ? null : (IInAppBillingService) service.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
					return;
				}
				try {
					// Any code other than 0 is passed to the listener unchanged, so the caller
					// sees Play's own reason.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "In-app billing version 3 not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the Play Store app instead of any app that
		// answers this action.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that never bound.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Unbinds now, or when the operation in progress ends.
	 */
	public void disposeWhenFinished() {
		if (mAsyncOperation != null) {
			mDisposeAfterAsync = true;
		} else {
			dispose();
		}
	}

	/**
	 * Dropping the purchase listener makes a later handleActivityResult return false instead of
	 * reporting to a disposed caller.
	 */
	private void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
			throws IabAsyncInProgressException {
		// This failure is reported synchronously and nothing is marked, so the caller may retry at
		// once.
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."), null);
			return;
		}
		// Marked before the remote call, so every failure path below must call flagEndAsync
		// itself.
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			// A bundle without RESPONSE_CODE is read as 0, meaning success.
			int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the flow starts, because the result arrives later in
			// handleActivityResult. The mark stays set until then, so queries and consumes also
			// throw in the meantime.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException | RemoteException e) {
			flagEndAsync();
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Hands the result of a purchase flow to its listener. Returns false when the request code is
	 * not the flow's, or no flow is waiting.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle request codes that are not the purchase's.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		// The listener is taken and the mark ended before the callback runs, so the callback may
		// start a new operation.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		flagEndAsync();

		IabResult result;
		Purchase purchase = null;
		if (data == null) {
			// With no data, RESULT_CANCELED gives code 1 (user canceled); any other result code
			// gives -1002.
			result = new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
		} else {
			int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// Play's code wins when it is non-zero. For example, RESULT_OK with response 7 reports
			// 7, while RESULT_CANCELED with response 0 reports 1.
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed.");
			} else if (!verifyPurchase(purchaseData, signature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Owned purchases only.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		// A null product list makes the query skip the product details.
		queryInventoryAsync(null, listener);
	}

	/**
	 * Owned purchases, and the details of the given products.
	 */
	public void queryInventoryAsync(final List<String> skus, final QueryInventoryFinishedListener listener)
			throws IabAsyncInProgressException {
		// The check and the mark happen on the caller's thread, so a busy helper throws before any
		// thread is created.
		flagStartAsync("queryInventory");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// Product details are asked for only when the purchase query succeeded;
					// otherwise its failure code is kept.
					if (result.isSuccess() && skus != null) {
						result = querySkuDetails(skus, inventory);
					}
				} catch (RemoteException | JSONException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory.");
				}
				final IabResult finalResult = result;
				// The mark is cleared on the main thread just before the listener runs, so the
				// listener can start the next operation.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
			throws IabAsyncInProgressException {
		flagStartAsync("consume");
		new Thread(new Runnable() {
			@Override
			public void run() {
				int response;
				try {
					response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// The result carries Play's consume response, or -1001 when the remote call threw.
				final IabResult result = new IabResult(response, "Consume " + purchase.getSku() + ".");
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			// Play returns owned items in pages. A null token asks for the first page, and each
			// INAPP_CONTINUATION_TOKEN asks for the next one.
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are paired by index.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// 署名を検証できない購入は在庫に含めない
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					inventory.addPurchase(new Purchase(purchaseDataList.get(i)));
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(List<String> skus, Inventory inventory) throws RemoteException, JSONException {
		Bundle query = new Bundle();
		// Copied because putStringArrayList takes an ArrayList, whatever List type the caller
		// passed.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			// Details are keyed by productId, so a repeated product keeps only the last entry.
			inventory.addSkuDetails(new SkuDetails(json));
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * SHA1withRSA over the purchase data, with the X.509 public key given in base64. A key that
	 * cannot be read verifies nothing.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// Empty data or signature fails without touching the key.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The public key is decoded again on every verification.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			return false;
		}
	}

	private void flagStartAsync(String operation) throws IabAsyncInProgressException {
		if (mAsyncOperation != null) {
			throw new IabAsyncInProgressException("Can't start async operation (" + operation
					+ ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
	}

	private void flagEndAsync() {
		mAsyncOperation = null;
		// Runs the dispose that disposeWhenFinished deferred, now that no operation is marked.
		if (mDisposeAfterAsync) {
			dispose();
		}
	}
}
