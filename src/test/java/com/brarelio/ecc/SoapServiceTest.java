/*
 * Runs the coupon upload end to end: coupons and a login cookie are saved through Utils, a Browser
 * started with ACTION_DECODED starts SoapService, and the in-process Portal records what arrives.
 * Each test gets a fresh Portal on a free port, with proxyTo pointing the app at it, and the
 * Portal is stopped afterwards. The assertions read the notification, the portal's coupon map, the
 * coupons still saved, the latest message and the WebView's last loaded URL.
 */
package com.brarelio.ecc;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoapServiceTest extends AppTest {

	private Portal portal;

	@Before
	public void startPortal() throws Exception {
		// Port 0 lets the system choose a free port, and port() reads back the one actually bound.
		portal = new Portal(0);
		proxyTo(portal.port());
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/**
	 * Set by sendFromBrowser so a test can later check whether the service stopped itself.
	 */
	private SoapService service;

	/** Browser in mode 768 starts the service */
	private Browser sendFromBrowser() throws Exception {
		Browser browser = startBrowser(browserIntent("", Utils.ACTION_DECODED));
		service = runStartedService();
		return browser;
	}

	private int savedCoupons() {
		// getCoupons is called first so that couponsData reflects the coupons still saved at this
		// point.
		Utils.getCoupons(app);
		return Utils.couponsData.size();
	}

	@Test
	public void savedCouponsReachThePortalAndBrowserLoadsTheCardPage() throws Exception {
		Utils.saveCoupon("nonce1|trides1", app);
		Utils.saveCoupon("nonce2|trides2", app);
		Utils.saveCookie("abcde", app);
		// This query string is expected to end up appended to the card page URL that the browser
		// loads, as the last URL assertion shows.
		ActivityCapture.queryString = "&nonce=nonce2";
		Browser browser = sendFromBrowser();

		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(Utils.SOAP_ID));
		// Portal stores deviceID|code for each nonce, so the saved "nonce1|trides1" must arrive as
		// nonce nonce1 mapped to the device UDID plus "|trides1".
		assertEquals(Utils.getUDID(app) + "|trides1", portal.coupons.get("nonce1"));
		assertEquals(Utils.getUDID(app) + "|trides2", portal.coupons.get("nonce2"));
		assertEquals(0, savedCoupons());
		assertEquals(app.getString(R.string.purchase_sent), latestMessage());
		assertEquals("https://www.loyalty.example/touch/default.aspx" + query() + "&nonce=nonce2",
				shadowOf((WebView) browser.findViewById(R.id.WebView)).getLastLoadedUrl());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(Utils.PROCESSING_SERVICE);
	}

	@Test
	public void couponsStaySavedUntilThePortalHoldsThem() throws Exception {
		Utils.saveCoupon("nonce1|trides1", app);
		sendFromBrowser();
		// No cookie has been saved yet, so the portal answers 4; the app then shows no_login and
		// keeps the coupon.
		assertEquals(app.getString(R.string.no_login), latestMessage());
		assertEquals(1, savedCoupons());

		Utils.saveCookie("abcde", app);
		// With the portal down the request fails, the message becomes purchase_saved, and the
		// coupon stays for a later try.
		portal.stop();
		sendFromBrowser();
		assertEquals(app.getString(R.string.purchase_saved), latestMessage());
		assertEquals(1, savedCoupons());

		// Once a connected Wi-Fi network is reported, the same failure shows inside_portal_error
		// instead, and the coupon is still kept.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		sendFromBrowser();
		assertEquals(app.getString(R.string.inside_portal_error), latestMessage());
		assertEquals(1, savedCoupons());

		// Held already: sent once before, but the answer never came back
		portal = new Portal(0);
		proxyTo(portal.port());
		// Pre-recording nonce1 makes the portal answer 6. The app treats that answer as delivered
		// and deletes the coupon. Reassigning the field lets @After stop this new portal, since
		// the old one was already stopped.
		portal.coupons.put("nonce1", "sent before");
		sendFromBrowser();
		assertEquals(app.getString(R.string.purchase_saved), latestMessage());
		assertEquals(0, savedCoupons());
	}
}
