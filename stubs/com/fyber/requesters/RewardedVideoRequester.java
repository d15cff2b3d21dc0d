// Stand-in for the Fyber SDK's rewarded video requester (ad service; not served here): every
// request is answered with an available video.
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;

import com.fyber.ads.AdFormat;

public class RewardedVideoRequester {
	private final RequestCallback callback;

	private RewardedVideoRequester(RequestCallback callback) {
		this.callback = callback;
	}

	public static RewardedVideoRequester create(RequestCallback callback) {
		return new RewardedVideoRequester(callback);
	}

	public RewardedVideoRequester withVirtualCurrencyRequester(VirtualCurrencyRequester requester) {
		return this;
	}

	public RewardedVideoRequester notifyUserOnCompletion(boolean notifyUserOnCompletion) {
		return this;
	}

	public void request(Context context) {
		callback.onAdAvailable(new Intent().putExtra(AdFormat.class.getName(), AdFormat.REWARDED_VIDEO));
	}
}
