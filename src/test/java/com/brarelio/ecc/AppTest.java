package com.brarelio.ecc;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: Robolectric keeps the app's classes, and so their static state, from
 * one test to the next, so each test starts from the state of a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	private final List<ActivityController<Browser>> browsers = new ArrayList<ActivityController<Browser>>();

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		// Every static field the app's classes share is reset, the private connManager by
		// reflection, so no test sees another's handler, service, task, cookie or activity.
		Utils.prefs = null;
		Utils.currentLocation = null;
		Utils.mlocManager = null;
		Utils.cookie = "";
		Utils.couponsHandler = null;
		Utils.soapService = null;
		Utils.senderTask = null;
		Utils.currentActivity = null;
		Utils.PROCESSING_SERVICE = false;
		ReflectionHelpers.setStaticField(Utils.class, "connManager", null);
		Browser.urlHandler = null;
		Browser.timeoutExpired = false;
		ActivityCapture.queryString = "";
		// Clearing the proxy lets a test that never calls proxyTo connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Pausing cancels each Browser's 20 s timer, which would otherwise fire in a later test. */
	@After
	public void pauseBrowsers() {
		for (ActivityController<Browser> browser : browsers)
			browser.pause();
	}

	protected Browser startBrowser(Intent intent) {
		// setup drives create, start and resume; the controller is kept so pauseBrowsers can pause
		// it.
		ActivityController<Browser> browser = Robolectric.buildActivity(Browser.class, intent).setup();
		browsers.add(browser);
		return browser.get();
	}

	/** Points the app's http:// requests at a port on this machine, as a run does for the stand-in. */
	protected static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Points the app's http:// requests at a port where nothing listens: the portal is down. */
	protected static void portalDown() throws IOException {
		// Port 0 picks a free port, and closing the socket leaves it unused, so requests there are
		// refused at once.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		proxyTo(socket.getLocalPort());
	}

	protected static Intent browserIntent(String url, int action) {
		return new Intent(RuntimeEnvironment.getApplication(), Browser.class)
				.putExtra("url", url).putExtra("action", action);
	}

	/** Plays the system's part for the service that the app started last, until its task is done. */
	protected SoapService runStartedService() throws Exception {
		// getNextStartedService takes the intent the app started; create and startCommand(0, 1)
		// run onCreate and onStartCommand, which launches the task.
		SoapService service = Robolectric.buildService(SoapService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		// Waits up to 10 s for doInBackground; a longer run fails the test with a timeout.
		Utils.senderTask.get(10, TimeUnit.SECONDS);
		// Idling the main looper runs onPostExecute and the handler messages it posts.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	protected static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog has been shown.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The identifiers with their first '&' made '?', as the portal's pages take them. */
	protected String query() {
		// E.g. '&a=1&b=2' becomes '?a=1&b=2'.
		return Utils.getIdentifiers(app).replaceFirst("&", "?");
	}
}
