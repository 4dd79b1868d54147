/*
 * Tests the map screen as opened from Menu: the WebView url, and the List fetch against a local
 * Portal with its hand-over to CafeList and on to Browser. It also checks the no-internet message
 * when nothing listens on the proxy port.
 */
package com.brarelio.ecc;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTest {

	private Map map;

	/** Menu's Map button opens the map */
	private void openMap() {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		menu.findViewById(R.id.mapButton).performClick();
		// The intent Menu started builds the map, and setup runs it to onResume.
		map = Robolectric.buildActivity(Map.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/** Taps List and lets the fetch run to its end */
	private void tapList() {
		// Running AsyncTasks inline makes doInBackground run during the click; idling then
		// delivers onPostExecute.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		map.findViewById(R.id.listButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mapShowsThePortalsCafesSortedAndATapOpensThatCafesPage() throws Exception {
		Portal portal = new Portal(0);
		try {
			proxyTo(portal.port());
			openMap();
			assertEquals("https://www.loyalty.example/touch/Map.aspx" + query(),
					shadowOf((WebView) map.findViewById(R.id.mapWebView)).getLastLoadedUrl());
			tapList();
		} finally {
			// The portal can stop before the checks, since the fetch has already finished.
			portal.stop();
		}
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(CafeList.class.getName(), intent.getComponent().getClassName());
		// The map in the intent takes a cafe's name to its page url.
		assertEquals("https://www.loyalty.example/touch/Cafe.aspx?id=2",
				((HashMap<?, ?>) intent.getSerializableExtra("hashmap")).get("Bean There"));

		CafeList cafes = Robolectric.buildActivity(CafeList.class, intent).setup().get();
		ListView list = cafes.getListView();
		// CafeList shows the three names sorted, whatever the HashMap's order.
		assertEquals(3, list.getCount());
		assertEquals("Bean There", list.getAdapter().getItem(0));
		assertEquals("Harbour Roasters", list.getAdapter().getItem(1));
		assertEquals("Zest Espresso", list.getAdapter().getItem(2));

		// Position 2, Zest Espresso, opens its page in Browser in profile mode, with the
		// identifiers added after '&' since the url has a query.
		shadowOf(list).performItemClick(2);
		Intent browser = shadowOf(cafes).getNextStartedActivity();
		assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
		assertEquals(Utils.ACTION_PROFILE, browser.getIntExtra("action", 0));
		assertEquals("https://www.loyalty.example/touch/Cafe.aspx?id=1" + Utils.getIdentifiers(app),
				browser.getStringExtra("url"));
	}

	@Test
	public void listWithThePortalDownShowsNoInternet() throws Exception {
		portalDown();
		openMap();
		tapList();
		// A refused connection makes CafesTask return null, which shows no_internet and starts
		// nothing.
		assertEquals(app.getString(R.string.no_internet), latestMessage());
		assertNull(shadowOf(map).getNextStartedActivity());
	}
}
