/*
 * Base activity for a cocos2d-x game that connects the game to Google Play in-app billing, an
 * AdMob banner, Fyber rewarded video and interstitial ads, a text share sheet, store links,
 * dialogs and alarm-based local notifications. The static entry points all reach the live activity
 * through the static field my, which onCreate sets, so none of them may run before onCreate.
 * Results go back to the game as booleans and string counts in the "Cocos2dxPrefsFile"
 * preferences, and the game reads them instead of getting callbacks. Billing setup in onCreate
 * registers the purchase broadcast receiver and queries inventory. That query stores prices,
 * consumes a leftover single item and credits sets that were owned but not yet credited. Ad
 * availability arrives in onAdAvailable and onAdNotAvailable, and ad results arrive in
 * onActivityResult.
 */
package com.galvotor.wife2;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.fyber.currency.VirtualCurrencyResponse;
import com.fyber.requesters.InterstitialRequester;
import com.fyber.requesters.RequestCallback;
import com.fyber.requesters.RequestError;
import com.fyber.requesters.RewardedVideoRequester;
import com.fyber.requesters.VirtualCurrencyCallback;
import com.fyber.requesters.VirtualCurrencyRequester;
import com.fyber.utils.FyberLogger;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.galvotor.wife2.InAppPurchaseStudy.util.IabBroadcastReceiver;
import com.galvotor.wife2.InAppPurchaseStudy.util.IabHelper;
import com.galvotor.wife2.InAppPurchaseStudy.util.IabResult;
import com.galvotor.wife2.InAppPurchaseStudy.util.Inventory;
import com.galvotor.wife2.InAppPurchaseStudy.util.Purchase;

import java.util.ArrayList;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity itself is the Fyber request callback (onAdAvailable, onAdNotAvailable,
 * onRequestError), the virtual currency callback (onSuccess, onError) and the billing broadcast
 * listener (receivedBroadcast), which is why the static methods pass my wherever a callback is
 * expected.
 */
public abstract class Cocos2dxMyActivity extends Cocos2dxActivity implements RequestCallback, VirtualCurrencyCallback, IabBroadcastReceiver.IabBroadcastListener {

	//---------------
	// Ad
	//---------------
	static final int OFFER_WALL_REQUEST_CODE = 1;
	/**
	 * These three codes are only returned by getRequestCode, one per AdFormat. The ad activities
	 * themselves are launched with the two codes below.
	 */
	static final int REWARDED_VIDEO_REQUEST_CODE = 2;
	static final int INTERSTITIAL_REQUEST_CODE = 3;

	/**
	 * Both ad activities are started with these codes, and onActivityResult tells the results
	 * apart by them. They differ from RC_REQUEST (10000) and from the share code 0, so each result
	 * reaches its own branch.
	 */
	static final int FYBER_MOVIE_ADS_REQUEST_CODE = 1234;
	static final int FYBER_INTERSTITIOAL_ADS_REQUEST_CODE = 5678;

	/**
	 * Ad unit id given to every banner AdView that callAdmobBanner creates.
	 */
	public static final String MY_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";

	/**
	 * Application context saved in onCreate, used to build the AdView and to read the purchase
	 * message string.
	 */
	private static Context sContext;

	//プレイ補填インターバル
	public static final String KEY_PLAY_MOVIE_AD_TIME = "key_play_movie_ad_time";

	//補填動画ロード済みフラグ
	public static final String KEY_IS_LOADED_PLAY_MOVIE_AD = "key_is_loaded_play_movie_ad";

	//補填動画取得コインかどうか
	public static final String KEY_IS_GET_COIN_MOVIE_AD = "key_is_get_coin_movie_ad";

	//補填動画ボタンが有効か
	public static final String KEY_IS_ENABLE_BUTTON_MOVIE_AD = "key_is_enable_button_movie_ad";

	//リニアレイアウト
	public static LinearLayout linearLayout;
	public static LinearLayout linearLayout2;

	//バナー広告
	private static AdView adView;

	private static InterstitialAd interstitial = null;

	//インタスティシャル広告
	public static Intent intentInterstitial = null;

	//動画広告
	public static Intent intentVideo = null;

	//インタスティシャルロード済みフラグ
	public static final String KEY_IS_LOADED_SHOW_INTERSTISIAL_AD = "key_is_loaded_show_interstisial_ad";

	//インタスティシャル広告表示フラグ
	public static final String IS_SHOW_INTERSTISIAL_KEY = "is_show_interstisial_key";

	//Admobインタスティシャル広告表示フラグ
	public static final String IS_CLOSE_ADMOB_INTERSTISIAL_KEY = "is_close_admob_interstitial_key";

	private static final String LOG_TAG = "interstitial";



	// 追加課金アイテムID
	public static final String PRODUCT_ID_OF1 = "com.galvotor.wife2.wifeplus1";
	/**
	 * The number in each id is how many units a purchase adds to "of_count_key": OF1 adds 1 and is
	 * consumed so it can be bought again, OF2/6/10/20 add 2, 6, 10 and 20, and REMOVE_ADS only
	 * sets "is_buy_of_remove_ads_key".
	 */
	public static final String PRODUCT_ID_OF2 = "com.galvotor.wife2.wifeplus2";
	public static final String PRODUCT_ID_OF6 = "com.galvotor.wife2.wifeplus6";
	public static final String PRODUCT_ID_OF10 = "com.galvotor.wife2.wifeplus10";
	public static final String PRODUCT_ID_OF20 = "com.galvotor.wife2.wifeplus20";
	public static final String PRODUCT_ID_REMOVE_ADS = "com.galvotor.wife2.removeads";

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10000;

	/**
	 * Set to null in onDestroy. Every billing listener checks for null first, so a callback
	 * arriving after disposal does nothing.
	 */
	IabHelper mHelper;

	/**
	 * Created and registered only after billing setup succeeds, so it stays null when setup fails,
	 * and onDestroy checks for that before unregistering.
	 */
	IabBroadcastReceiver mBroadcastReceiver;

	/**
	 * Shortcuts for layout sizes; the banner uses WC for both width and height.
	 */
	static final int MC = LinearLayout.LayoutParams.MATCH_PARENT;
	static final int WC = LinearLayout.LayoutParams.WRAP_CONTENT;

	/**
	 * The single activity instance that every static method works through, set in onCreate. A
	 * newly created instance replaces it.
	 */
	static Cocos2dxMyActivity my;
	boolean isGetTg = false;
	String imagePath = null;

	//---------------
	// ShareSNS
	//---------------
	// SNS タイプ
	public static final int SHARE_TYPE_TWITTER = 0;
	/**
	 * Only SHARE_TYPE_TWITTER is used, as the request code of the share intent.
	 */
	public static final int SHARE_TYPE_FACEBOOK = 1;
	public static final int SHARE_TYPE_LINE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// sContext and my are set right after super.onCreate because callAdmobBanner and
		// callFyberSDK, called at the end of this method, read my.
		super.onCreate(savedInstanceState);
		sContext = getApplicationContext();
		my = this;
		//---------------
		// 課金用設定
		//---------------
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// If setup fails the method just returns. The receiver is then never registered and no
			// inventory is queried, so no prices are stored and no owned sets are credited.
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// Dynamically register for broadcast messages about updated purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(my);
				// Play sends this broadcast when purchases change outside the app, and
				// receivedBroadcast answers it by querying the inventory again.
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				registerReceiver(mBroadcastReceiver, broadcastFilter);

				// IAB is fully set up. Now, let's get an inventory of stuff we own.

				//////////////////////////////////////////////////////

				final ArrayList<String> additionalSkuList = new ArrayList<String>();

				// All six ids are passed so the inventory also carries their SKU details (prices),
				// not just the purchases that are owned.
				additionalSkuList.add(PRODUCT_ID_OF1);
				additionalSkuList.add(PRODUCT_ID_OF2);
				additionalSkuList.add(PRODUCT_ID_OF6);
				additionalSkuList.add(PRODUCT_ID_OF10);
				additionalSkuList.add(PRODUCT_ID_OF20);
				additionalSkuList.add(PRODUCT_ID_REMOVE_ADS);

				//////////////////////////////////////////////////////

				try {
					// If another billing call is running, the exception is only printed and this
					// startup query is skipped.
					mHelper.queryInventoryAsync(additionalSkuList, mGotInventoryListener);
				} catch(IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				}
			}
		});

		//広告読み込み
		callAdmobBanner();

		//動画のSDKを読み込む
		callFyberSDK();
	}

	//----------------------
	// 動画SDK
	//----------------------
	/**
	 * Start SDK with valid credentials
	 * Please, make sure you replace these values with your own
	 */
	static boolean callFyberSDK() {
		// Returns true only when remove-ads has not been bought and Fyber start did not throw. It
		// runs in onCreate, in onResume and before every ad request, so start is called
		// repeatedly, and buying remove-ads makes every later ad request stop here.
		boolean ret = false;
		// 広告除去していない場合、
		// 動画広告 SDK を読み込む。
		if (!my.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getBoolean("is_buy_of_remove_ads_key", false)) {
			try {
				Fyber.with("YOUR_FYBER_APP_ID", my)
						.withSecurityToken("YOUR_FYBER_SECURITY_TOKEN")
						.start();
				ret = true;
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException from start leaves ret false, so the requester
				// methods then skip their request.
				Log.d("Fyber", e.getLocalizedMessage());
			}
		}

		return ret;
	}

	/**
	 * Start Rewarded video flow
	 */
	public static void requestRewardedVideo() {
		// The result comes back later, not as a return value: through onAdAvailable,
		// onAdNotAvailable or onRequestError on my.
		Log.d("Fyber", "requestRewardedVideo()");
		if (callFyberSDK()) {
			try {
				my.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Attaching a virtual currency requester makes the reward check report to
						// onSuccess or onError. With notifyUserOnCompletion false, Fyber shows no
						// message of its own.
						RewardedVideoRequester.create(my)
								.withVirtualCurrencyRequester(my.getVirtualCurrencyRequester())
								.notifyUserOnCompletion(false)
								.request(my);
					}
				});
			} catch (ExceptionInInitializerError err) {
				Log.e("Fyber", "RewardedVideoRequesterError");
				Throwable thr = err.getCause();
				thr.printStackTrace();
			} catch (Exception e) {
				// 処理対象外
			}
		}
	}

	/**
	 * Start Rewarded video playing
	 */
	public static void playingVideoAd() {
		// Plays the video that onAdAvailable cached and disables the game's button until
		// onActivityResult answers. With nothing cached, it clears the loaded flag and re-enables
		// the button so the game stops waiting.
		if (intentVideo != null) {
			// this Intent was provided during onAdAvailable(Intent)
			my.startActivityForResult(intentVideo, FYBER_MOVIE_ADS_REQUEST_CODE);
			my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, false);
		} else {
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
			my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
		}
	}

	@Override
	public void onRequestError(RequestError requestError) {
		// request failed
		Log.e("Fyber", "onRequestError");
		// Only logs, so the loaded flags keep whatever value they had before this request.
		Log.e("Fyber", "request error: " + requestError.getDescription());
	}

	@Override
	public void onSuccess(VirtualCurrencyResponse virtualCurrencyResponse) {
		// virtual currency callback success
		Log.d("Fyber", "onSuccess");
	}

	@Override
	public void onError(VirtualCurrencyErrorResponse virtualCurrencyErrorResponse) {
		// virtual currency callback error
		Log.e("Fyber", "onError");
		String errMsg = "Virtual Currency Server error received - " + virtualCurrencyErrorResponse.getErrorMessage();
		Log.d("", errMsg);

		// A reward-server error is treated like a failed video: the loaded flag drops and the
		// button is enabled again.
		my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
		my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);

	}

	/**
	 * return a new instance of VirtualCurrencyRequester
	 */
	private VirtualCurrencyRequester getVirtualCurrencyRequester() {
		// A new requester is made for each video request. notifyUserOnReward(false) suppresses
		// Fyber's reward message; the game learns of the reward from KEY_IS_GET_COIN_MOVIE_AD
		// instead.
		return VirtualCurrencyRequester.create(this)
				.notifyUserOnReward(false);
	}

	/**
	 * Start Interstitial video flow
	 */
	public static void requestInterstitial() {
		// Same flow as requestRewardedVideo, but without a currency requester; availability
		// arrives in onAdAvailable with the INTERSTITIAL format.
		Log.d("Fyber", "requestInterstitial()");
		if (callFyberSDK()) {
			try {
				my.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						InterstitialRequester.create(my)
								.request(my);
					}
				});
			} catch (Exception e) {
				// 処理対象外
			}
		}
	}

	/**
	 * Start Interstitial video playing
	 */
	public static void launchInterstitial() {
		Log.d("Fyber", "launchInterstitial()");
		// The cached intent is used only once: it is nulled after launch, so a second call without
		// a new onAdAvailable only clears the loaded flag.
		if (intentInterstitial != null) {
			// this Intent was provided during onAdAvailable(Intent)
			my.startActivityForResult(intentInterstitial, FYBER_INTERSTITIOAL_ADS_REQUEST_CODE);
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
			intentInterstitial = null;
		} else {
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
		}
	}

	@Override
	public void onAdAvailable(Intent intent) {
		// Caches the launch intent per format and raises the loaded flag the game polls. Any other
		// format is ignored.
		AdFormat adFormat = AdFormat.fromIntent(intent);
		switch (adFormat) {
			case REWARDED_VIDEO:
				// rewardedVideo is now available.
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, true);
				intentVideo = intent;
				Log.d("Fyber", "onAdAvailable rewardedVideo");
				break;

			case INTERSTITIAL:
				// interstitial is now available.
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, true);
				intentInterstitial = intent;
				Log.d("Fyber", "onAdAvailable intentInterstitial");
				break;

			default:
				break;

		}
	}

	@Override
	public void onAdNotAvailable(AdFormat adFormat) {
		Log.e("Fyber", "onAdNotAvailable");
		Log.e("Fyber", "No ads available for the ad format: " + adFormat);
		// The opposite of onAdAvailable: it drops the cached intent and the loaded flag for that
		// format, so a later play or launch takes its nothing-cached path.
		switch (adFormat) {

			case REWARDED_VIDEO:
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
				intentVideo = null;
				break;
			case INTERSTITIAL:
				my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
				intentInterstitial = null;
				break;
			default:
				break;
		}
	}

	/**
	 * OFFER_WALL gives 1, REWARDED_VIDEO 2 and INTERSTITIAL 3; any other format gives -1.
	 */
	public int getRequestCode(AdFormat adFormat) {
		switch (adFormat) {
			case OFFER_WALL:
				return OFFER_WALL_REQUEST_CODE;
			case REWARDED_VIDEO:
				return REWARDED_VIDEO_REQUEST_CODE;
			case INTERSTITIAL:
				return INTERSTITIAL_REQUEST_CODE;
			default:
				return -1;
		}
	}

	/**
	 * Runs on the UI thread because views can only be added there. When ads are removed, no AdView
	 * is created and adView stays null, which showAdmobBanner and hideAdmobBanner check.
	 */
	public static void callAdmobBanner() {
		my.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 広告除去していない場合、広告を読み込む。
				if (!my.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getBoolean("is_buy_of_remove_ads_key", false)) {
					adView = new AdView(sContext);
					adView.setAdSize(AdSize.BANNER);
					adView.setAdUnitId(MY_AD_UNIT_ID);
					// The banner is layered over the game view at the bottom, centred
					// horizontally, at its own wrapped size.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WC, WC);
					params.gravity =  Gravity.BOTTOM | Gravity.CENTER;

					AdRequest adRequest = new AdRequest.Builder()
							.build();

					adView.loadAd(adRequest);
					// A transparent background lets the game show around the banner until the ad
					// fills it.
					adView.setBackgroundColor(Color.TRANSPARENT);
					my.addContentView(adView, params);
				}
			}
		});
	}

	/**
	 * Checks the remove-ads flag again, so a banner created before that purchase stays hidden
	 * after it.
	 */
	public static void showAdmobBanner() {
		my.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 広告を読み込み済み、かつ、広告除去していない場合のみ広告を表示する。
				if (adView != null && !my.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getBoolean("is_buy_of_remove_ads_key", false)) {
					adView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Only makes the banner invisible; the view stays in the layout and can be shown again.
	 */
	public static void hideAdmobBanner() {
		my.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 広告を読み込み済みの場合のみ広告を非表示にする。
				if (adView != null) {
					adView.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	//--------------------------
	//
	// Interstitial
	//
	//--------------------------
	//
	public static void callAdmobInterstitial() {
	}

	public static void showAdmobInterstitial() {
	}

	/**
	 * Turns the four AdRequest error codes into short text. Any other code leaves the reason
	 * empty.
	 */
	private static String getErrorReason(int errorCode) {
		String errorReason = "";
		switch(errorCode) {
			case AdRequest.ERROR_CODE_INTERNAL_ERROR:
				errorReason = "Internal error";
				break;
			case AdRequest.ERROR_CODE_INVALID_REQUEST:
				errorReason = "Invalid request";
				break;
			case AdRequest.ERROR_CODE_NETWORK_ERROR:
				errorReason = "Network Error";
				break;
			case AdRequest.ERROR_CODE_NO_FILL:
				errorReason = "No fill";
				break;
		}
		return errorReason;
	}

	/**
	 * Runs when the purchase broadcast arrives. If a billing call is already in progress, the
	 * exception is swallowed and this broadcast leads to no query.
	 */
	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch(IabHelper.IabAsyncInProgressException e) {

		}
	}

	public void buyOfDialog() {
		// Uses the cocos2d-x activity context because a dialog needs an activity context, not the
		// application context in sContext. The OK button only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
		builder.setMessage(sContext.getString(R.string.get_of))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				})
				.show();
	}

	// Callback for when the inventory query is finished
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Runs three stages in order: store the localized prices, consume a leftover single item,
		// then credit owned sets that were never credited. A failed query changes nothing.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			// 価格情報を読み込む
			SharedPreferences prefPrice = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
			SharedPreferences.Editor editorPrice = prefPrice.edit();
			if (inventory != null) {
				if (inventory.getSkuDetails(PRODUCT_ID_OF1) != null) {
					// The key number is the item's position, not its count: OF1 goes to set_1, OF2
					// to set_2, OF6 to set_3, OF10 to set_4 and OF20 to set_5.
					editorPrice.putString("price_locale_item_set_1_key", inventory.getSkuDetails(PRODUCT_ID_OF1).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_OF2) != null) {
					editorPrice.putString("price_locale_item_set_2_key", inventory.getSkuDetails(PRODUCT_ID_OF2).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_OF6) != null) {
					editorPrice.putString("price_locale_item_set_3_key", inventory.getSkuDetails(PRODUCT_ID_OF6).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_OF10) != null) {
					editorPrice.putString("price_locale_item_set_4_key", inventory.getSkuDetails(PRODUCT_ID_OF10).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_OF20) != null) {
					editorPrice.putString("price_locale_item_set_5_key", inventory.getSkuDetails(PRODUCT_ID_OF20).getPrice());
				}
				if (inventory.getSkuDetails(PRODUCT_ID_REMOVE_ADS) != null) {
					editorPrice.putString("price_locale_item_remove_ads_key", inventory.getSkuDetails(PRODUCT_ID_REMOVE_ADS).getPrice());
				}
				// A single commit writes every price found. An id without details keeps its
				// earlier price.
				editorPrice.commit();
			}

			// 消費できなかった1個アイテムをここで消費する
			Purchase purchase = inventory.getPurchase(PRODUCT_ID_OF1);
			// A single item that is still owned means an earlier consume did not finish. It is
			// consumed here without adding to the count, because the purchase listener already
			// added 1. If the consume cannot start, the method returns and the set restore below
			// waits for the next query.
			if (purchase != null) {
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					return;
				}
			}

			// 未反映の購入済みセットを反映する
			SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);

			// A set is credited only when it is owned and neither the flag keyed by its product id
			// nor its is_buy flag is set. The is_buy flag is then set at once, so later queries do
			// not credit it again. Example: OF6 owned with both flags false turns a count of "3"
			// into "9".
			if ((inventory.getPurchase(PRODUCT_ID_OF2) != null)
					&& (!pref.getBoolean(PRODUCT_ID_OF2, false))
					&& (!pref.getBoolean("is_buy_of_set_2_key", false))) {
				setSharedPreferencesPlusCount("of_count_key", 2);
				setSharedPreferencesIsBool("is_buy_of_set_2_key", true);
			}

			if ((inventory.getPurchase(PRODUCT_ID_OF6) != null)
					&& (!pref.getBoolean(PRODUCT_ID_OF6, false))
					&& (!pref.getBoolean("is_buy_of_set_6_key", false))) {
				setSharedPreferencesPlusCount("of_count_key", 6);
				setSharedPreferencesIsBool("is_buy_of_set_6_key", true);
			}

			if ((inventory.getPurchase(PRODUCT_ID_OF10) != null)
					&& (!pref.getBoolean(PRODUCT_ID_OF10, false))
					&& (!pref.getBoolean("is_buy_of_set_10_key", false))) {
				setSharedPreferencesPlusCount("of_count_key", 10);
				setSharedPreferencesIsBool("is_buy_of_set_10_key", true);
			}

			if ((inventory.getPurchase(PRODUCT_ID_OF20) != null)
					&& (!pref.getBoolean(PRODUCT_ID_OF20, false))
					&& (!pref.getBoolean("is_buy_of_set_20_key", false))) {
				setSharedPreferencesPlusCount("of_count_key", 20);
				setSharedPreferencesIsBool("is_buy_of_set_20_key", true);
			}

			// Only the flag keyed by the product id is checked here, so every query that sees this
			// purchase writes the remove-ads flag and hides the banner again.
			if ((inventory.getPurchase(PRODUCT_ID_REMOVE_ADS) != null) && (!pref.getBoolean(PRODUCT_ID_REMOVE_ADS, false))) {
				setSharedPreferencesIsBool("is_buy_of_remove_ads_key", true);
				// 広告除去処理
				hideAdmobBanner();
			}
		}
	};


	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void onDestroy() {
		// Unregisters the receiver and disposes of the helper. Setting mHelper to null makes
		// billing callbacks that are still pending return early.
		super.onDestroy();

		// very important:
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		// very important:
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Reached through mHelper.handleActivityResult in onActivityResult. On failure nothing is
		// credited and no dialog is shown.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isFailure()) {
				return;
			}

			// The count is saved before the consume starts. If the consume cannot start, the
			// return skips the dialog, but the unit is already counted, and the next inventory
			// query consumes the item without counting it again.
			if (purchase.getSku().equals(PRODUCT_ID_OF1)) {
				setSharedPreferencesPlusCount("of_count_key", 1);

				// 消費型アイテムの場合ここで複数回購入できるように設定する
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				} catch(IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					return;
				}

				// メッセージを出力する
				buyOfDialog();

			} else if (purchase.getSku().equals(PRODUCT_ID_OF2)) {

				// Sets are not consumed, so they stay owned. The flag set here is what stops the
				// inventory restore from adding the same set again.
				setSharedPreferencesPlusCount("of_count_key", 2);
				setSharedPreferencesIsBool("is_buy_of_set_2_key", true);

				// メッセージを出力する
				buyOfDialog();

			} else if (purchase.getSku().equals(PRODUCT_ID_OF6)) {

				setSharedPreferencesPlusCount("of_count_key", 6);
				setSharedPreferencesIsBool("is_buy_of_set_6_key", true);

				// メッセージを出力する
				buyOfDialog();

			} else if (purchase.getSku().equals(PRODUCT_ID_OF10)) {

				setSharedPreferencesPlusCount("of_count_key", 10);
				setSharedPreferencesIsBool("is_buy_of_set_10_key", true);

				// メッセージを出力する
				buyOfDialog();

			} else if (purchase.getSku().equals(PRODUCT_ID_OF20)) {

				setSharedPreferencesPlusCount("of_count_key", 20);
				setSharedPreferencesIsBool("is_buy_of_set_20_key", true);

				// メッセージを出力する
				buyOfDialog();

			} else if (purchase.getSku().equals(PRODUCT_ID_REMOVE_ADS)) {

				// Banner creation, banner showing and the Fyber start all read this flag; the banner
				// on screen is hidden now, as the inventory restore does.
				setSharedPreferencesIsBool("is_buy_of_remove_ads_key", true);
				// 広告除去処理
				hideAdmobBanner();

			}
		}

	};

	/**
	 * The consume result is not acted on. A failed consume leaves the single item owned, and the
	 * next inventory query tries again.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			result.isSuccess();
		}
	};

	/**
	 * Does nothing once the helper is disposed. If another billing call is running, the exception
	 * is only printed and no purchase screen opens.
	 */
	protected void requestBilling(String productID) {
		try {
			if (mHelper != null)
				mHelper.launchPurchaseFlow(this, productID,  RC_REQUEST, mPurchaseFinishedListener);
		} catch(IabHelper.IabAsyncInProgressException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static bridge so the game can start a purchase. The result arrives through onActivityResult
	 * and mPurchaseFinishedListener.
	 */
	public static void requestPurchasing(String productID) {
		my.requestBilling(productID);
	}

	/**
	 * Opens the system share chooser with only the message as plain text. It uses request code 0,
	 * which onActivityResult handles in its last branch by clearing the movie loaded flag.
	 */
	public static void tweet(String $msg, String $imagePath, boolean isGetTg) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");

		//messege
		intent.putExtra(Intent.EXTRA_TEXT, $msg);

		// Android標準Intent "Share" を起動する
		my.startActivityForResult(intent, SHARE_TYPE_TWITTER);
	}

	public static void facebook(String $msg, String $imagePath, boolean isGetTg) {

	}

	public static void line(String $msg) {

	}

	/**
	 * Posted to the UI thread so the game can call it from its own thread. The OK button only
	 * closes the dialog.
	 */
	public static void showDialog(String text) {
		my.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
				builder.setMessage(text)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						})
						.show();
			}
		});
	}

	/**
	 * Same as showDialog, but pressing OK opens the store page for appUrl.
	 */
	public static void showAppDialog(String text, final String appUrl) {
		my.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxActivity.getContext());
				builder.setMessage(text)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								openMarket(appUrl);
							}
						})
						.show();
			}
		});
	}

	static void openMarket(String appUrl) {
		// appUrl is used as the package id in a market details link, opened with ACTION_VIEW.
		Uri uri = Uri.parse("market://details?id=" + appUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		my.startActivity(intent);
	}

	/**
	 * Schedules a one-shot wake-up alarm interval seconds from now, so 3600 fires an hour later. A
	 * PendingIntent that matches replaces an earlier alarm with the same tag.
	 */
	public static void showLocalNotification(String message, int interval, int tag) {
		PendingIntent sender = getPendingIntent(message, tag);

		// 現在から interval 秒後の時刻
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, interval);

		AlarmManager am = (AlarmManager)my.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}

	public static void cancelLocalNotification(int tag) {
		// Builds the same PendingIntent as the schedule call. Intent extras do not count when
		// matching, so the null message still matches the alarm set for this tag.
		PendingIntent sender = getPendingIntent(null, tag);
		AlarmManager am = (AlarmManager)my.getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	private static PendingIntent getPendingIntent(String message, int tag) {
		// LocalNotificationReceiver gets the tag as "notification_id" and the text as "message".
		Intent i = new Intent(my.getApplicationContext(),  LocalNotificationReceiver.class);
		i.putExtra("notification_id", tag);
		i.putExtra("message", message);


		// The tag is the request code, which keeps one PendingIntent per tag. FLAG_UPDATE_CURRENT
		// puts the newest message into an existing one.
		PendingIntent sender = PendingIntent.getBroadcast(my, tag, i, PendingIntent.FLAG_UPDATE_CURRENT);
		return sender;
	}


	public void setSharedPreferencesPlayStaminaAll() {
	}

	/**
	 * Counts are stored as decimal strings. A missing key counts as "0", so adding 6 to "12"
	 * stores "18". A stored value that is not a number makes parseInt throw.
	 */
	public void setSharedPreferencesPlusCount(String key, int plusCount) {
		// Cocos2dxPrefsFile から SharedPreferences を取得する。読み書き可能にする。
		SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);

		// パラメータを文字列から int に変換する
		int currentCount = Integer.parseInt(pref.getString(key, "0"));

		// 加算する
		currentCount += plusCount;

		// データを書き込む
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, String.valueOf(currentCount));
		editor.commit();
	}

	/**
	 * commit writes synchronously, so the new value is on disk before the method returns.
	 */
	public void setSharedPreferencesIsBool(String key, boolean isFlg) {
		// Cocos2dxPrefsFile から SharedPreferences を取得する。読み書き可能にする。
		SharedPreferences pref = getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);

		// データを書き込む
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(key, isFlg);
		editor.commit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Starts Fyber again on every resume, unless remove-ads has been bought.
		callFyberSDK();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing results go to the helper, which calls mPurchaseFinishedListener. When the helper
		// does not handle the result, super is called a second time.
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_REQUEST) {
			// if we have no mHelper, we're dead
			if (mHelper == null) {
				return;
			}

			// 結果を入手したあと mPurchaseFinishedListener に通知する
			if (!mHelper.handleActivityResult(requestCode,
					resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		// Fyberのインタースティシャル広告の結果処理
		if (resultCode == RESULT_OK && requestCode == FYBER_INTERSTITIOAL_ADS_REQUEST_CODE) {
			// The close status comes from the "AD_STATUS" extra. Any OK close, even one with an
			// error, sets both shown flags and clears the loaded flag.
			InterstitialAdCloseReason adStatus = (InterstitialAdCloseReason) data.getSerializableExtra("AD_STATUS");
			Log.d("Fyber", "Interstitial closed with status - " + adStatus);
			if (adStatus.equals(InterstitialAdCloseReason.ReasonError)) {
				String error = data.getStringExtra("ERROR_MESSAGE");
				Log.e("Fyber", "Interstitial closed and error - " + error);
			}

			my.setSharedPreferencesIsBool(IS_SHOW_INTERSTISIAL_KEY, true);
			my.setSharedPreferencesIsBool(IS_CLOSE_ADMOB_INTERSTISIAL_KEY, true);
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
		} else if (resultCode != RESULT_OK && requestCode == FYBER_INTERSTITIOAL_ADS_REQUEST_CODE) {
			Log.d("Fyber", "Interstitial closed and error - ");
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false);
		} else if (resultCode == RESULT_OK && requestCode == FYBER_MOVIE_ADS_REQUEST_CODE) {
			// Only CLOSE_FINISHED sets the coin flag, and it leaves the button disabled. ERROR,
			// CLOSE_ABORTED and unknown statuses clear the loaded flag and enable the button
			// again.
			final String engagementStatus = data.getStringExtra("ENGAGEMENT_STATUS");
			switch (engagementStatus) {

				case "ERROR":
					FyberLogger.i("Fyber", "The video was interrupted or failed to play due to an error.");
					Log.e("Fyber", "REQUEST_STATUS_PARAMETER_ERROR");

					my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
					my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);

					break;

				case "CLOSE_ABORTED":
					//engagement aborted
					FyberLogger.i("Fyber", "The video has finished before completing. The user might have aborted it, either explicitly (by tapping the close button) or implicitly (by switching to another app) or it was interrupted by an asynchronous event like an incoming phone call.");
					Log.e("Fyber", "REQUEST_STATUS_PARAMETER_ABORTED_VALUE");

					my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
					my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);

					break;

				case "CLOSE_FINISHED":
					//engagement successfully finished
					FyberLogger.i("Fyber", "The video has finished after completing. The user will be rewarded.");
					Log.d("Fyber", "REQUEST_STATUS_PARAMETER_FINISHED_VALUE");
					my.setSharedPreferencesIsBool(KEY_IS_GET_COIN_MOVIE_AD, true);

					my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);

					break;

				default:
					my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
					my.setSharedPreferencesIsBool(KEY_IS_ENABLE_BUTTON_MOVIE_AD, true);
					break;
			}

			// After any OK result the cached video is used up, so the next play needs a new
			// onAdAvailable.
			intentVideo = null;
		} else if (resultCode != RESULT_OK && requestCode == FYBER_MOVIE_ADS_REQUEST_CODE) {
			// Only the loaded flag is cleared here. The button flag stays false, as playingVideoAd
			// left it.
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
		} else {
			// Every other request code, including the billing and share codes, also clears the
			// movie loaded flag.
			my.setSharedPreferencesIsBool(KEY_IS_LOADED_PLAY_MOVIE_AD, false);
		}

	}

}
