// Stand-in for the Fyber SDK's interstitial requester (ad service; not served here): every
// request is answered with an available interstitial.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.ads.AdFormat;

public class InterstitialRequester {
	private final RequestCallback callback;

	private InterstitialRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static InterstitialRequester create(RequestCallback callback) {
		return new InterstitialRequester(callback);
	}

	public void request(Context context) {
		callback.onAdAvailable(new Intent().putExtra(AdFormat.class.getName(), AdFormat.INTERSTITIAL));
	}
}
