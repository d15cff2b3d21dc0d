// Stand-in for the Fyber SDK's virtual currency requester (ad service; not served here).
package com.fyber.requesters;

public class VirtualCurrencyRequester {
	private VirtualCurrencyRequester() {
	}

	public static VirtualCurrencyRequester create(VirtualCurrencyCallback callback) {
		return new VirtualCurrencyRequester();
	}

	public VirtualCurrencyRequester notifyUserOnReward(boolean notifyUserOnReward) {
		return this;
	}
}
