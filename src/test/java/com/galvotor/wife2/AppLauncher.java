package com.galvotor.wife2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command: Robolectric plays Android, Google Play's billing is the stand-in, and
 * AppActivity is launched as the launcher would. Run it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/**
	 * Registers the billing stand-in for Play's bind intent, then creates, starts and resumes
	 * AppActivity.
	 */
	static ActivityController<AppActivity> launch(PlayBillingStandIn billing) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				bind, new ComponentName("com.android.vending", "InAppBillingService"), billing);
		return Robolectric.buildActivity(AppActivity.class).setup();
	}

	/**
	 * Runs the main looper while the billing threads work, until done holds or three seconds pass.
	 */
	static void settle(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
	}

	@Test
	public void start() throws InterruptedException {
		AppActivity activity = launch(new PlayBillingStandIn(RuntimeEnvironment.getApplication())).get();
		settle(() -> false);

		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("Views over the game view:");
		for (int i = 1; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);
			System.out.println("  " + view.getClass().getName() + (view.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
		}
		Map<String, ?> prefs = activity.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).getAll();
		System.out.println("Cocos2dxPrefsFile: " + (prefs.isEmpty() ? "no entries" : prefs));
	}
}
