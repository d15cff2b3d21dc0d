// Stand-in for the Fyber SDK's interstitial close reasons (ad service; not served here).
package com.fyber.ads.interstitials;

public enum InterstitialAdCloseReason {
	ReasonUserClosedAd, ReasonError
}
