// Stand-in for the AdMob SDK's interstitial (ad service; not served here): only its type is used.
package com.google.android.gms.ads;

public class InterstitialAd {
}
