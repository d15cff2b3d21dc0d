/*
 * Launches AppActivity against a PlayBillingStandIn and drives Cocos2dxMyActivity's static entry
 * points the way the game calls them. It then idles the main looper so that posted work runs, and
 * checks views, started activities, alarms, notifications and Cocos2dxPrefsFile. Ad results are
 * fed back through onActivityResult and the Fyber callbacks with hand-built intents.
 */
package com.galvotor.wife2;

import static com.galvotor.wife2.AppLauncher.launch;
import static com.galvotor.wife2.Cocos2dxMyActivity.FYBER_INTERSTITIOAL_ADS_REQUEST_CODE;
import static com.galvotor.wife2.Cocos2dxMyActivity.FYBER_MOVIE_ADS_REQUEST_CODE;
import static com.galvotor.wife2.Cocos2dxMyActivity.INTERSTITIAL_REQUEST_CODE;
import static com.galvotor.wife2.Cocos2dxMyActivity.OFFER_WALL_REQUEST_CODE;
import static com.galvotor.wife2.Cocos2dxMyActivity.REWARDED_VIDEO_REQUEST_CODE;
import static com.galvotor.wife2.Cocos2dxMyActivity.SHARE_TYPE_TWITTER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayBillingStandIn;
import com.fyber.ads.AdFormat;
import com.galvotor.wife2.InAppPurchaseStudy.util.IabBroadcastReceiver;
import com.fyber.ads.interstitials.InterstitialAdCloseReason;
import com.fyber.currency.VirtualCurrencyErrorResponse;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxMyActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE);

	/**
	 * Idles the main looper once after launch; unlike AppLauncher.settle, it does not wait for
	 * billing threads to finish.
	 */
	private AppActivity start() {
		AppActivity activity = launch(new PlayBillingStandIn(app)).get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static ViewGroup content(Activity activity) {
		return activity.findViewById(android.R.id.content);
	}

	/**
	 * Counts the Fyber log lines that begin with "started", one for each start the activity makes.
	 */
	private static long fyberStarts() {
		return ShadowLog.getLogsForTag("Fyber").stream().filter(log -> log.msg.startsWith("started")).count();
	}

	/**
	 * Counts registered receivers of IabBroadcastReceiver's type, which shows whether the activity
	 * registered or unregistered its billing receiver.
	 */
	private long billingReceivers() {
		return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof IabBroadcastReceiver).count();
	}

	@Test
	public void startAddsBannerAndStartsFyberUnlessAdsRemoved() {
		ActivityController<AppActivity> controller = launch(new PlayBillingStandIn(app));
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = content(controller.get());
		// The content view holds the game's FrameLayout first and the banner AdView second, placed
		// at the bottom centre.
		assertEquals(2, content.getChildCount());
		assertTrue(content.getChildAt(0) instanceof FrameLayout);
		assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) content.getChildAt(1).getLayoutParams()).gravity);
		assertTrue(content.getChildAt(1) instanceof AdView);
		// onCreate and onResume
		assertEquals(2, fyberStarts());
		// One billing receiver while the activity is alive; destroying it must unregister the
		// receiver and null mHelper.
		assertEquals(1, billingReceivers());
		controller.destroy();
		assertEquals(0, billingReceivers());
		assertNull(controller.get().mHelper);

		ShadowLog.clear();
		// commit is synchronous, so the next launch reads the remove-ads flag and then adds no
		// banner and starts no Fyber.
		prefs.edit().putBoolean("is_buy_of_remove_ads_key", true).commit();
		assertEquals(1, content(start()).getChildCount());
		assertEquals(0, fyberStarts());
	}

	@Test
	public void bannerHidesAndShows() {
		// Index 1 is the banner added at startup.
		View banner = content(start()).getChildAt(1);
		Cocos2dxMyActivity.hideAdmobBanner();
		shadowOf(Looper.getMainLooper()).idle();
		// Hiding uses INVISIBLE, so the banner keeps its place in the layout.
		assertEquals(View.INVISIBLE, banner.getVisibility());
		Cocos2dxMyActivity.showAdmobBanner();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, banner.getVisibility());
	}

	/**
	 * Builds a video result intent with the ENGAGEMENT_STATUS extra, whose value decides the
	 * reward.
	 */
	private Intent videoResult(String engagementStatus) {
		return new Intent().putExtra("ENGAGEMENT_STATUS", engagementStatus);
	}

	/** Requests a rewarded video as the game does and starts it once it is loaded. */
	private static void requestAndPlayVideo() {
		Cocos2dxMyActivity.requestRewardedVideo();
		shadowOf(Looper.getMainLooper()).idle();
		Cocos2dxMyActivity.playingVideoAd();
	}

	@Test
	public void finishedRewardedVideoGivesCoin() {
		AppActivity activity = start();
		Cocos2dxMyActivity.requestRewardedVideo();
		shadowOf(Looper.getMainLooper()).idle();
		// A loaded video sets this flag once the request's posted callback has run.
		assertTrue(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_LOADED_PLAY_MOVIE_AD, false));

		Cocos2dxMyActivity.playingVideoAd();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FYBER_MOVIE_ADS_REQUEST_CODE, started.requestCode);
		// Starting playback disables the movie button.
		assertFalse(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_ENABLE_BUTTON_MOVIE_AD, true));

		// CLOSE_FINISHED grants the coin flag, clears the loaded flag and drops the stored video
		// intent.
		activity.onActivityResult(FYBER_MOVIE_ADS_REQUEST_CODE, Activity.RESULT_OK, videoResult("CLOSE_FINISHED"));
		assertTrue(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_GET_COIN_MOVIE_AD, false));
		assertFalse(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_LOADED_PLAY_MOVIE_AD, true));
		assertNull(Cocos2dxMyActivity.intentVideo);
	}

	@Test
	public void unfinishedRewardedVideoGivesNoCoinAndEnablesButton() {
		AppActivity activity = start();
		// ERROR and CLOSE_ABORTED are each followed by a fresh request and playback; both clear
		// the loaded flag and re-enable the button.
		for (String status : new String[] {"ERROR", "CLOSE_ABORTED"}) {
			requestAndPlayVideo();
			activity.onActivityResult(FYBER_MOVIE_ADS_REQUEST_CODE, Activity.RESULT_OK, videoResult(status));
			assertFalse(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_LOADED_PLAY_MOVIE_AD, true));
			assertTrue(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_ENABLE_BUTTON_MOVIE_AD, false));
		}
		requestAndPlayVideo();
		// A cancel with no data still clears the loaded flag.
		activity.onActivityResult(FYBER_MOVIE_ADS_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_LOADED_PLAY_MOVIE_AD, true));

		// A currency server error re-enables the button and grants no coin.
		activity.onError(new VirtualCurrencyErrorResponse("server down"));
		assertTrue(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_ENABLE_BUTTON_MOVIE_AD, false));
		assertFalse(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_GET_COIN_MOVIE_AD, false));

		// When no rewarded video is available, no video intent is kept.
		activity.onAdNotAvailable(AdFormat.REWARDED_VIDEO);
		assertNull(Cocos2dxMyActivity.intentVideo);
	}

	@Test
	public void interstitialShowsAndCloses() {
		AppActivity activity = start();
		Cocos2dxMyActivity.requestInterstitial();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, false));

		// Launching uses up the loaded interstitial: its flag turns false and the stored intent is
		// dropped.
		Cocos2dxMyActivity.launchInterstitial();
		assertEquals(FYBER_INTERSTITIOAL_ADS_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
		assertFalse(prefs.getBoolean(Cocos2dxMyActivity.KEY_IS_LOADED_SHOW_INTERSTISIAL_AD, true));
		assertNull(Cocos2dxMyActivity.intentInterstitial);

		// A cancel with no data leaves the shown flag unwritten.
		activity.onActivityResult(FYBER_INTERSTITIOAL_ADS_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertFalse(prefs.contains(Cocos2dxMyActivity.IS_SHOW_INTERSTISIAL_KEY));

		// A user close marks the interstitial both shown and closed.
		activity.onActivityResult(FYBER_INTERSTITIOAL_ADS_REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("AD_STATUS", InterstitialAdCloseReason.ReasonUserClosedAd));
		assertTrue(prefs.getBoolean(Cocos2dxMyActivity.IS_SHOW_INTERSTISIAL_KEY, false));
		assertTrue(prefs.getBoolean(Cocos2dxMyActivity.IS_CLOSE_ADMOB_INTERSTISIAL_KEY, false));
	}

	@Test
	public void tweetSharesText() {
		AppActivity activity = start();
		// With a null image, tweet starts a plain ACTION_SEND carrying the text, under the request
		// code SHARE_TYPE_TWITTER.
		Cocos2dxMyActivity.tweet("hello", null, false);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SHARE_TYPE_TWITTER, started.requestCode);
		assertEquals(Intent.ACTION_SEND, started.intent.getAction());
		assertEquals("hello", started.intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void dialogsShowTextAndAppDialogOpensMarket() {
		AppActivity activity = start();
		Cocos2dxMyActivity.showDialog("Saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The second argument is a package name; the positive button opens the market details page
		// for it.
		Cocos2dxMyActivity.showAppDialog("New game", "com.example.game");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New game", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void localNotificationFiresAfterIntervalAndCancels() throws Exception {
		start();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long before = System.currentTimeMillis();
		// 3600 seconds becomes an RTC_WAKEUP alarm at about now + 3,600,000 ms; 5000 ms is allowed
		// for the time the call takes.
		Cocos2dxMyActivity.showLocalNotification("Stamina is full", 3600, 7);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertTrue(Math.abs(alarm.getTriggerAtMs() - before - 3600_000) < 5000);

		// Sending the alarm's intent delivers its broadcast; after idling, notification 7 carries
		// the message.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Stamina is full", shadowOf(shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(7)).getContentText());

		// Cancelling id 7 removes the scheduled alarm.
		Cocos2dxMyActivity.cancelLocalNotification(7);
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
	}

	@Test
	public void requestCodeAndCountRules() {
		AppActivity activity = start();
		// Each Fyber ad format maps to its own request code, and BANNER, which has no mapping,
		// gives -1.
		assertEquals(OFFER_WALL_REQUEST_CODE, activity.getRequestCode(AdFormat.OFFER_WALL));
		assertEquals(REWARDED_VIDEO_REQUEST_CODE, activity.getRequestCode(AdFormat.REWARDED_VIDEO));
		assertEquals(INTERSTITIAL_REQUEST_CODE, activity.getRequestCode(AdFormat.INTERSTITIAL));
		assertEquals(-1, activity.getRequestCode(AdFormat.BANNER));

		// The count is stored as a string and added to: 3 is stored as "3", then adding 6 gives
		// "9".
		activity.setSharedPreferencesPlusCount("of_count_key", 3);
		assertEquals("3", prefs.getString("of_count_key", null));
		activity.setSharedPreferencesPlusCount("of_count_key", 6);
		assertEquals("9", prefs.getString("of_count_key", null));
	}
}
