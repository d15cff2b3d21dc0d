// Stand-in for the Fyber SDK's ad formats (ad service; not served here).
package com.fyber.ads;

import android.content.Intent;

public enum AdFormat {
	OFFER_WALL, REWARDED_VIDEO, INTERSTITIAL, BANNER;

	public static AdFormat fromIntent(Intent intent) {
		return (AdFormat) intent.getSerializableExtra(AdFormat.class.getName());
	}
}
