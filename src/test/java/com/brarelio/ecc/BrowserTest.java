/*
 * Tests Browser from the outside. Each test starts it with an intent naming a url and a mode. The
 * test then plays the parts of the WebView, the sender service and the timer by calling the
 * WebView's clients, posting handler messages and clicking dialogs and menu items. The shadow
 * WebView records the urls it is asked to load instead of fetching them, so assertions read
 * getLastLoadedUrl. ACTION_PROFILE loads the given url at once, while ACTION_DECODED starts
 * SoapService and waits for the page url message.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BrowserTest extends AppTest {

	private static final String PROFILE = "https://www.loyalty.example/touch/Profile.aspx";

	private Browser browser;

	private Browser start(String url, int action) {
		// Each call builds a new Browser and makes it the one the helpers below act on; earlier
		// ones stay registered for the @After pause.
		browser = startBrowser(browserIntent(url, action));
		return browser;
	}

	private ShadowWebView web() {
		return shadowOf((WebView) browser.findViewById(R.id.WebView));
	}

	private void idle() {
		// One second of main looper time runs posted messages and those delayed by up to 1 s.
		shadowOf(browser.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private void pageFinished() {
		// Calls the client's onPageFinished directly with the last url loaded, as the end of a
		// real load would.
		web().getWebViewClient().onPageFinished((WebView) browser.findViewById(R.id.WebView), web().getLastLoadedUrl());
	}

	private void clickOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void profileModeLoadsFadesTheOverlayAndBackReturnsToMenu() {
		start(PROFILE, Utils.ACTION_PROFILE);
		// Profile mode shows 'Loading', hides the back button and loads the url at once.
		assertEquals("Loading", ((TextView) browser.findViewById(R.id.verifyingText)).getText().toString());
		assertEquals(View.GONE, browser.findViewById(R.id.backButton).getVisibility());
		assertEquals(PROFILE, web().getLastLoadedUrl());

		// Finishing the page and 1 s of time clear the overlay's progress bar, image and layout.
		pageFinished();
		idle();
		assertEquals(View.GONE, browser.findViewById(R.id.ProgressBar01).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.verifyingImage).getVisibility());
		assertEquals(View.GONE, browser.findViewById(R.id.verifyingLayout).getVisibility());

		// The back key finishes with RES_MENU in this mode.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(browser.isFinishing());
		assertEquals(Utils.RES_MENU, shadowOf(browser).getResultCode());
	}

	@Test
	public void decodedModeSendsCouponsAndWaitsForThePageUrl() {
		start("", Utils.ACTION_DECODED);
		// Decoded mode shows 'Verifying' and a back button, starts SoapService and loads nothing
		// until the url arrives.
		assertEquals("Verifying", ((TextView) browser.findViewById(R.id.verifyingText)).getText().toString());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.backButton).getVisibility());
		assertEquals(SoapService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(web().getLastLoadedUrl());

		// The page url gets the identifiers after a '?' or, when it has a query, after a '&'
		ActivityCapture.queryString = "&nonce=abc";
		sendPageUrl("https://www.loyalty.example/touch/Card.aspx");
		assertEquals("https://www.loyalty.example/touch/Card.aspx" + query() + "&nonce=abc",
				web().getLastLoadedUrl());
		// With a query already present, the identifiers keep their leading '&'; queryString always
		// goes last.
		sendPageUrl("https://www.loyalty.example/touch/Card.aspx?id=2");
		assertEquals("https://www.loyalty.example/touch/Card.aspx?id=2" + Utils.getIdentifiers(app)
				+ "&nonce=abc", web().getLastLoadedUrl());

		browser.findViewById(R.id.backButton).performClick();
		assertTrue(browser.isFinishing());
		// The back button finishes with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
	}

	private void sendPageUrl(String url) {
		// Mirrors SoapService's onPostExecute: message 10003, arg1 1, and the url in the bundle.
		Message msg = Browser.urlHandler.obtainMessage(10003, 1, 0);
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		msg.setData(bundle);
		msg.sendToTarget();
		idle();
	}

	@Test
	public void menuLoadsPortalPagesAndOpensTheScreens() {
		start(PROFILE, Utils.ACTION_PROFILE);
		// clickMenuItem returns true once the item is handled; History loads the search history
		// page with the identifiers as query.
		assertTrue(shadowOf(browser).clickMenuItem(R.id.historyButton));
		assertEquals("https://www.loyalty.example/touch/SearchHistory.aspx" + query(), web().getLastLoadedUrl());

		shadowOf(browser).clickMenuItem(R.id.scanButton);
		assertEquals(ActivityCapture.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		shadowOf(browser).clickMenuItem(R.id.mapButton);
		assertEquals(Map.class.getName(),
				shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
		// The demo item opens About.
		shadowOf(browser).clickMenuItem(R.id.viewdemoButton);
		Intent about = shadowOf(browser).getNextStartedActivity();
		assertEquals(About.class.getName(), about.getComponent().getClassName());

		ViewGroup content = Robolectric.buildActivity(About.class, about).setup().get()
				.findViewById(android.R.id.content);
		// About's content view shows about_text.
		assertEquals(app.getString(R.string.about_text), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void javascriptDialogsSettleTheirResults() {
		start(PROFILE, Utils.ACTION_PROFILE);
		WebChromeClient chrome = web().getWebChromeClient();
		final List<Boolean> confirmed = new ArrayList<Boolean>();
		JsResult alert = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				confirmed.add(result.getResult());
			}
		});
		// onJsAlert returns true, taking over the dialog; pressing OK confirms the result, so the
		// receiver records true.
		assertTrue(chrome.onJsAlert(null, PROFILE, "Stamp added", alert));
		assertEquals("Stamp added", latestMessage());
		clickOk();
		assertEquals(List.of(true), confirmed);

		JsResult confirm = new JsResult(null);
		assertTrue(chrome.onJsConfirm(null, PROFILE, "Log out?", confirm));
		assertEquals("Log out?", latestMessage());
		// The negative button cancels a confirm.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(shadowOf(confirm).wasCancelled());

		JsResult dismissed = new JsResult(null);
		chrome.onJsConfirm(null, PROFILE, "Log out?", dismissed);
		// Dismissing the dialog also cancels, so the page is never left waiting on a result.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle();
		assertTrue(shadowOf(dismissed).wasCancelled());
	}

	@Test
	public void loadErrorsAndTheTimeoutShowTheirMessagesAndOkCloses() {
		start("", Utils.ACTION_DECODED);
		// In decoded mode the timer's message shows browser_timeout.
		timeout();
		assertEquals(app.getString(R.string.browser_timeout), latestMessage());

		start(PROFILE, Utils.ACTION_PROFILE);
		WebViewClient client = web().getWebViewClient();
		// -8 is WebViewClient.ERROR_TIMEOUT and shows internet_slow; -2 is ERROR_HOST_LOOKUP and
		// shows no_internet.
		client.onReceivedError(null, -8, "timeout", PROFILE);
		assertEquals(app.getString(R.string.internet_slow), latestMessage());
		client.onReceivedError(null, -2, "host lookup", PROFILE);
		assertEquals(app.getString(R.string.no_internet), latestMessage());

		// A new profile-mode Browser gets home_internet_slow for the timeout, and its OK finishes
		// with RESULT_CANCELED.
		start(PROFILE, Utils.ACTION_PROFILE);
		timeout();
		assertEquals(app.getString(R.string.home_internet_slow), latestMessage());
		clickOk();
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(browser).getResultCode());
	}

	/** What the 20 s timer hands to the main thread */
	private void timeout() {
		((Handler) ReflectionHelpers.getField(browser, "timeoutHandler")).sendEmptyMessage(-1);
		// The handler runs on the main looper, so idling delivers the -1 message.
		idle();
	}

	@Test
	public void marketLinksOpenOutsideAndNoInternetBlocksTheLoad() throws Exception {
		start(PROFILE, Utils.ACTION_PROFILE);
		WebViewClient client = web().getWebViewClient();
		// A market: link goes to another app as ACTION_VIEW with the same data; returning true
		// keeps it out of the WebView.
		assertTrue(client.shouldOverrideUrlLoading(null, "market://details?id=cafe"));
		Intent market = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=cafe", market.getDataString());

		// With the proxy pointing at a closed port, a portal url is also kept out and no_internet
		// shows.
		portalDown();
		assertTrue(client.shouldOverrideUrlLoading(null, PROFILE));
		assertEquals(app.getString(R.string.no_internet), latestMessage());
	}

	@Test
	public void finishedPageSavesTheLoginCookieOfFiveCharactersOrMore() {
		start(PROFILE, Utils.ACTION_PROFILE);
		// Only the Key value of the LoyaltyCard cookie counts; 'abcd' has four characters and
		// isn't saved, so loadCookie stays empty.
		CookieManager.getInstance().setCookie("http://www.loyalty.example", "LoyaltyCard=Key=abcd&lang=en");
		pageFinished();
		assertEquals("", Utils.loadCookie(app));

		// Cleared first so the new cookie is the only LoyaltyCard one; 'abcde' has five characters
		// and is saved.
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().setCookie("http://www.loyalty.example", "LoyaltyCard=Key=abcde&lang=en");
		pageFinished();
		assertEquals("abcde", Utils.loadCookie(app));
	}
}
