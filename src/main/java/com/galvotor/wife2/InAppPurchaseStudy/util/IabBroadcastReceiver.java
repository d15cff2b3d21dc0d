package com.galvotor.wife2.InAppPurchaseStudy.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives Google Play's broadcast that purchases were updated outside the app and tells the
 * listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
	public interface IabBroadcastListener {
		void receivedBroadcast();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener) {
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		mListener.receivedBroadcast();
	}
}
