// Stand-in for the Fyber SDK's entry point (ad service; not served here): start() only logs.
package com.fyber;

import android.app.Activity;
import android.util.Log;

public class Fyber {
	private final String appId;

	private Fyber(String appId) {
		this.appId = appId;
	}

	public static Fyber with(String appId, Activity activity) {
		return new Fyber(appId);
	}

	public Fyber withSecurityToken(String securityToken) {
		return this;
	}

	public void start() {
		Log.d("Fyber", "started " + appId);
	}
}
