/*
 * Checks that the app's launcher intent opens Menu and that each of Menu's three buttons starts
 * the expected screen. It reads each started screen back from Robolectric's record of started
 * activities.
 */
package com.brarelio.ecc;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTest {

	@Test
	public void launcherOpensMenuWhoseButtonsOpenTheScreens() {
		// The launch intent comes from the manifest's launcher entry, so asserting its component
		// pins Menu as the app's entry point.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Menu.class.getName(), launch.getComponent().getClassName());
		Menu menu = Robolectric.buildActivity(Menu.class, launch).setup().get();

		// getNextStartedActivity takes the oldest recorded intent off the queue, so each click is
		// checked on its own and none leaks into the next assertion.
		menu.findViewById(R.id.scanButton).performClick();
		assertEquals(ActivityCapture.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.mapButton).performClick();
		assertEquals(Map.class.getName(),
				shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

		menu.findViewById(R.id.myCardsButton).performClick();
		Intent browser = shadowOf(menu).getNextStartedActivity();
		assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
		assertEquals(Utils.ACTION_PROFILE, browser.getIntExtra("action", 0));
		assertEquals("https://www.loyalty.example/touch/default.aspx" + query(),
				browser.getStringExtra("url"));
		// Because of this separate check, the URL must carry a deviceID parameter even if query()
		// came back empty.
		assertTrue(browser.getStringExtra("url").contains("&deviceID="));
	}
}
