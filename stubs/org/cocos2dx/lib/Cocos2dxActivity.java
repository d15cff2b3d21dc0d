// Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here): an empty
// FrameLayout stands where the game's view would be.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
	private static Context sContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		setContentView(new FrameLayout(this));
	}

	public static Context getContext() {
		return sContext;
	}
}
