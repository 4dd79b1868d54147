/*
 * Shows a web page in a WebView while a "Verifying" or "Loading" overlay with cycling dots covers
 * it, then fades the overlay out once a page finishes. onResume reads the "url" extra, arms a
 * one-shot timer and calls initialize, which clears the static flags and starts the load. The
 * WebViewClient callbacks, the timeout handler and the static urlHandler coordinate only through
 * timeoutExpired and cancelWeb, so whichever acts first wins and the others stand down. Each
 * completed page has its session value pulled from the site cookie and saved through
 * Utils.saveCookie. The buttons, the menu launches and the dialog OK handlers set Utils.notClosing
 * before leaving, so onPause keeps GPS running for them.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.Timer;
import java.util.TimerTask;

public final class Browser extends SherlockActivity {

	private WebView webView;

	/**
	 * One dialog is rebuilt on each resume and reused for every timeout and network message; each
	 * use resets its title, message, button and icon before showing it.
	 */
	private AlertDialog alertDialog;
	AlertDialog dialog;
	Timer dotsTimer;

	boolean firstUrl;

	ProgressBar progressBar;
	ImageView verifyingImage;
	TextView verifyingDots;
	TextView verifyingText;
	RelativeLayout verifyingLayout;
	ImageButton menuButton;
	ImageButton backButton;
	/**
	 * Holds 0 to 3, the number of dots currently shown; reset on every resume.
	 */
	int dotsCounter = 0;

	private Timer timeoutTimer;

	private Handler timeoutHandler;

	/**
	 * Set true once a page finishes, fails or is blocked, or once the timer fires; the timeout
	 * handler acts only while it is false. Static, so it is shared by every instance and readable
	 * by other classes.
	 */
	public static boolean timeoutExpired;

	public static boolean cancelTimeout;

	/**
	 * Set on an error, a timeout or a blocked navigation; while it is true, onPageFinished does no
	 * cookie or overlay work. Only initialize clears it.
	 */
	public static boolean cancelWeb;

	/**
	 * URL for the next load; static, and overwritten both from the intent and by urlHandler.
	 */
	private static String eUrl;

	private Handler handler;

	String webErrorMessage;

	/**
	 * Last WebView error code, reset to 0 on each resume; 0 means no error has been seen.
	 */
	int webError = 0;

	/**
	 * True from a pause or a back-key exit until the next resume; it stops the dots loop and the
	 * overlay work in onPageFinished.
	 */
	boolean isClosing = false;

	int pagesCount = 0;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// The extra is read here only to bail out early; onResume reads it again for the actual
		// load. A missing URL kills the whole app process, not just this activity.
		eUrl = getIntent().getStringExtra("url");
		if (eUrl == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		setContentView(R.layout.browser);
		webView = (WebView) findViewById(R.id.WebView);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBar01);
		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollBarEnabled(false);
		// Returning true consumes the long press, so the WebView's own long-press handling never
		// runs.
		webView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				Log.d("Debug", "On Long Press Web View");
				return true;
			}
		});

		// Page alert() and confirm() calls become native dialogs; returning true marks them
		// handled, and the page waits until result.confirm or result.cancel is called.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The alert cannot be dismissed except through OK, so its JsResult is always
				// confirmed.
				new AlertDialog.Builder(Browser.this)
						.setTitle(getString(R.string.alert_title))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url,
					String message, final JsResult result) {
				new AlertDialog.Builder(Browser.this)
						.setTitle(getString(R.string.alert_title))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							// Dismissing with back counts as Cancel, so the page's confirm() still
							// gets an answer.
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).create().show();
				return true;
			}
		});

		progressBar.setVisibility(View.VISIBLE);
		verifyingImage = (ImageView) findViewById(R.id.verifyingImage);
		verifyingDots = (TextView) findViewById(R.id.verifyingDots);
		verifyingText = (TextView) findViewById(R.id.verifyingText);
		verifyingLayout = (RelativeLayout) findViewById(R.id.verifyingLayout);
		menuButton = (ImageButton) findViewById(R.id.menuButton);
		backButton = (ImageButton) findViewById(R.id.backButton);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Profile-flow exits report RES_MENU and others RESULT_CANCELED, the same choice
				// as the back-key path in onKeyDown.
				if (getIntent().getIntExtra("action", 0) == Utils.ACTION_PROFILE) {
					setResult(Utils.RES_MENU);
				} else {
					setResult(Activity.RESULT_CANCELED);
				}
				// Set before finish so that onPause treats this as a deliberate exit and keeps GPS
				// running.
				Utils.notClosing = true;
				finish();
			}
		});

		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Utils.RES_MENU);
				Utils.notClosing = true;
				finish();
			}
		});

	}

	/** Builds the options menu with its "More" submenu */
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		SubMenu subMenu = menu.addSubMenu("More");
		subMenu.add(0, R.id.loginButton, 0, "Login");
		subMenu.add(0, R.id.profileButton, 1, "Profile");
		subMenu.add(0, R.id.historyButton, 2, "Purchase History");
		subMenu.add(0, R.id.viewdemoButton, 3, "How does it work");
		subMenu.add(0, R.id.referFriendButton, 4, "Refer A Friend");
		subMenu.add(0, R.id.referCafeButton, 5, "Refer A Cafe");
		subMenu.add(0, R.id.contactUsButton, 6, "Contact Us");
		subMenu.add(0, R.id.termsAndConditionsButton, 7,
				"Terms & Conditions");

		MenuItem subMenuItem = subMenu.getItem();
		subMenuItem
				.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark);
		// Puts the More overflow on the action bar with both its icon and its text.
		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	/** When menu button option is selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		String urlString, url;
		// Scan, map and demo open other activities; each other handled item reloads this WebView
		// with a site page plus the device identifiers.
		switch (item.getItemId()) {
		case R.id.scanButton:
			 intent = new Intent(this, ActivityCapture.class);
			Utils.notClosing = true;
			startActivity(intent);
			break;
		case R.id.mapButton: // show map
			intent = new Intent(this, Map.class);
			Utils.notClosing = true;
			startActivity(intent);
			overridePendingTransition(R.anim.mainfadein, R.anim.splashfadeout);
			break;

		case R.id.myCardsButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/default.aspx";
			// The first '&' of the identifiers becomes '?' to start the query; for example,
			// identifiers '&a=1&b=2' give 'default.aspx?a=1&b=2'.
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;
		case R.id.historyButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/SearchHistory.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;
		case R.id.viewdemoButton:
			intent = new Intent(this, About.class);
			// NO_HISTORY keeps About off the back stack once it is left.
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			Utils.notClosing = true;
			startActivity(intent);
			break;

		case R.id.profileButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/Profile.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;

		case R.id.referCafeButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/Refer.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;

		case R.id.referFriendButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/ReferFriend.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;

		case R.id.contactUsButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/IM.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;

		case R.id.termsAndConditionsButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/TC.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;

		case R.id.loginButton:
			urlString = Utils.getIdentifiers(this);
			url = "https://www.loyalty.example/touch/Login.aspx";
			urlString = urlString.replaceFirst("&", "?");
			webView.loadUrl(url + urlString);
			break;

		}
		return true;
	}

	/**
	 * Starts the query with '?' only when the URL has none yet: with identifiers '&a=1', 'x.aspx'
	 * becomes 'x.aspx?a=1' and 'x.aspx?c=2' becomes 'x.aspx?c=2&a=1'. A null url throws at
	 * contains.
	 */
	private String addToUrl(String url) {
		String urlString = Utils.getIdentifiers(this);
		if (!url.contains("?"))
			urlString = urlString.replaceFirst("&", "?");
		return url + urlString;
	}

	@Override
	protected void onResume() {
		Utils.currentActivity = this;
		super.onResume();
		// A fresh dialog on each resume; the timeout, error and navigation handlers all reuse it.
		alertDialog = new AlertDialog.Builder(this).create();
		Utils.notClosing = false;

		isClosing = false;

		dialog = null;

		webError = 0;

		// Lets other code reload this page: a message with what 10003 and arg1 1 carries a "url"
		// in its bundle. The identifiers and ActivityCapture.queryString are appended before
		// initialize reloads. It is recreated on each resume, so it targets the current instance.
		urlHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 10003) {
					if (msg.arg1 == 1) {
						Bundle bundle = msg.getData();
						String s = (bundle == null ? null : bundle
								.getString("url"));
						String url = addToUrl(s);
						eUrl = url + ActivityCapture.queryString;
						Log.i("Inside handler", "initialize called");
						initialize();
					}
				}
			}
		};

		// Runs on the main thread when the timer fires, and does nothing if a page already
		// finished or failed. Otherwise it stops the load, marks it cancelled and shows a message
		// whose OK closes the activity. The profile flow gets the home slow-internet wording;
		// other flows get the browser-timeout wording.
		timeoutHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!timeoutExpired) {
					timeoutExpired = true;
					cancelWeb = true;
					webView.stopLoading();
					if (getIntent().getIntExtra("action", 0) == Utils.ACTION_PROFILE) {
						alertDialog
								.setTitle(getString(R.string.home_internet_slow_title));
						alertDialog
								.setMessage(getString(R.string.home_internet_slow));
						alertDialog.setButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										setResult(Activity.RESULT_CANCELED);
										Utils.notClosing = true;
										finish();
									}
								});
						alertDialog.setIcon(R.drawable.launcher_icon);
						alertDialog.show();
					} else {
						alertDialog
								.setTitle(getString(R.string.browser_timeout_title));
						alertDialog
								.setMessage(getString(R.string.browser_timeout));
						alertDialog.setButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										setResult(Activity.RESULT_CANCELED);
										Utils.notClosing = true;
										finish();
									}
								});
						alertDialog.setIcon(R.drawable.launcher_icon);
						alertDialog.show();
					}

				}
			}
		};
		// Utils.BROWSER_TIMEOUT (20 s) counted from this resume, not from each load; a reload
		// through urlHandler re-arms the flags but not the timer.
		timeoutTimer = new Timer();
		timeoutTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timeoutHandler.sendEmptyMessage(-1);
			}
		}, Utils.BROWSER_TIMEOUT);

		// createInstance must run before the getInstance calls made here, in onPause and in
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

		// Decoded-scan flow: shows "Verifying" with a back button and resends saved coupons.
		// Profile flow: hides back and presets RES_MENU as the result unless a later exit replaces
		// it.
		if (getIntent().getIntExtra("action", 0) == Utils.ACTION_DECODED) {
			verifyingText.setText("Verifying");
			backButton.setVisibility(View.VISIBLE);
			Utils.PROCESSING_SERVICE = false;
			Utils.sendSavedCoupons(this, true);
		}		
		else if (getIntent().getIntExtra("action", 0) == Utils.ACTION_PROFILE) {
			verifyingText.setText("Loading");
			backButton.setVisibility(View.GONE);
			setResult(Utils.RES_MENU);
		}
		verifyingImage.setVisibility(View.VISIBLE);
		verifyingLayout.setVisibility(View.VISIBLE);
		dotsCounter = 0;
		// Starts the dots loop after 100 ms; updateDots then reposts itself every 300 ms until
		// isClosing is set.
		dotsHandler.postDelayed(updateDots, 100);
		// The extra is removed after it is read, so a later resume of this same activity finds
		// null and finishes with RESULT_CANCELED instead of reloading.
		eUrl = getIntent().getStringExtra("url");
		if (eUrl != null) {
			getIntent().removeExtra("url");
			firstUrl = true;
			pagesCount = 0;
			Log.i("URL", eUrl);
			// An empty URL starts no load, so the overlay stays until the timeout fires.
			if (!eUrl.equals("")) {
				Log.i("Outside handler", "initialize called");
				initialize();
			}
		} else {
			setResult(Activity.RESULT_CANCELED);
			Utils.notClosing = true;
			finish();
		}

	}

	/**
	 * Clears the three static flags before loading so the timeout, onPageFinished and error paths
	 * all treat the new load as live.
	 */
	private void initialize() {
		timeoutExpired = false;
		cancelTimeout = false;
		cancelWeb = false;

		Log.i("initialize eUrl", eUrl);
		webView.loadUrl(eUrl);
	}

	/* Handler for Dots */

	private Handler dotsHandler = new Handler();
	/**
	 * Dots change only while their view is visible, but the loop keeps rescheduling itself until
	 * isClosing.
	 */
	private Runnable updateDots = new Runnable() {
		public void run() {
			if (!isClosing) {
				if (verifyingDots != null
						&& verifyingDots.getVisibility() == View.VISIBLE) {
					dotsCounter++;
					// Example: a counter of 2 becomes 3 and shows '...'; then 3 wraps to 0 and
					// shows nothing.
					dotsCounter = dotsCounter % 4;
					String dotString = "..........";
					if (dotsCounter == 0) {
						dotString = "";
					} else {
						dotString = dotString.substring(0, dotsCounter);
					}
					verifyingDots.setText(dotString);
					verifyingDots.invalidate();
				}
				dotsHandler.postDelayed(updateDots, 300);
			}
		}
	};

	@Override
	protected void onPause() {
		// Stops the dots loop, the load and cookie syncing, and cancels the timer so no timeout
		// dialog appears while paused.
		if (dialog != null) {
			dialog.dismiss();
		}
		isClosing = true;
		webView.stopLoading();

		dotsHandler.removeCallbacks(updateDots);

		CookieSyncManager.getInstance().stopSync();

		try {
			timeoutTimer.cancel();
		} catch (Exception e) {
		}
		super.onPause();

		// GPS is stopped only when the pause was not one of this code's deliberate exits.
		if (!Utils.notClosing) {
			Utils.stopGps(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Steps back in the WebView history first; only with no history does back close the
		// activity and return a result.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			isClosing = true;
			Utils.notClosing = true;
			if (getIntent().getIntExtra("action", 0) == Utils.ACTION_PROFILE) {
				setResult(Utils.RES_MENU);
			} else {
				setResult(Activity.RESULT_CANCELED);
			}
			Utils.notClosing = true;
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/* Web View Client */

	private class MyWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("WebViewClient::onPageFinished", url);
			// Skips everything after an error, a timeout or a blocked navigation. Setting
			// timeoutExpired here stops the pending timer from showing its dialog.
			if (!cancelWeb) {
				timeoutExpired = true;
				CookieSyncManager.getInstance().sync();
				String s = CookieManager.getInstance().getCookie(
						"http://www.loyalty.example");
				if (s != null) {
					String wholeCookie = getString(R.string.cookie_name) + "="
							+ getString(R.string.cookie_value) + "=";
					// The match ignores case and uses "name=value=" from resources. With name N
					// and value V, in 'N=V=12345&z' the match ends at index 4 and '&' sits at 9;
					// since 9 > 8, '12345' is saved.
					int cookiePos = s.toUpperCase().indexOf(
							wholeCookie.toUpperCase());
					if (cookiePos >= 0) {
						int cookieEnd;
						cookiePos += wholeCookie.length();
						cookieEnd = s.indexOf("&", cookiePos);
						// Only five or more characters before the next '&' are saved: '1234&'
						// gives 8, not above 8, so nothing is saved. A missing '&' (-1) also saves
						// nothing.
						if (cookieEnd > cookiePos + 4) {
							s = s.substring(cookiePos, cookieEnd);
							if (s != null) {
								Utils.saveCookie(s,
										getApplicationContext());
							}
						}
					}
				}

				if (!isClosing) {
					progressBar.setVisibility(View.GONE);
					// History is cleared on every completed page, so the back key usually closes
					// the activity instead of stepping back.
					webView.clearHistory();
					firstUrl = false;
					dotsHandler.removeCallbacks(updateDots);
					if (webError == 0 && verifyingImage.getVisibility() == View.VISIBLE) {
						AlphaAnimation animation = new AlphaAnimation(1f, 0f);
						animation.setDuration(300);
						// fillAfter keeps both views transparent until onAnimationEnd sets them
						// GONE.
						animation.setFillAfter(true);
						verifyingImage.startAnimation(animation);
						verifyingLayout.startAnimation(animation);
						animation.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {

							}

							@Override
							public void onAnimationRepeat(Animation animation) {

							}

							@Override
							public void onAnimationEnd(Animation animation) {
								verifyingImage.setVisibility(View.GONE);
								verifyingLayout.setVisibility(View.GONE);
							}
						});
					} else if (webError != 0) {
						// With a nonzero webError, only the decoded-scan flow shows the
						// slow-internet message.
						if(getIntent().getIntExtra("action", 0) == Utils.ACTION_DECODED) {
							Utils.ShowMessage(Browser.this, getString(R.string.internet_slow_title), getString(R.string.internet_slow), true, false);
						}
					}
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("WebViewClient::onPageStarted", url);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Recording the code and setting both flags stops the timeout and onPageFinished from
			// acting on this load.
			webError = errorCode;
			webErrorMessage = description;
			timeoutExpired = true;
			cancelWeb = true;
			Log.i("WebViewClient::onReceivedError", errorCode
					+ " "
					+ description);
			// A timeout is reported as slow internet; every other code as no internet.
			if (errorCode == ERROR_TIMEOUT) {
				alertDialog
						.setTitle(getString(R.string.internet_slow_title));
				alertDialog.setMessage(getString(R.string.internet_slow));
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setResult(Activity.RESULT_CANCELED);
								Utils.notClosing = true;
								finish();
							}
						});
				alertDialog.setIcon(R.drawable.launcher_icon);
				alertDialog.show();
			} else {
				alertDialog
						.setTitle(getString(R.string.no_internet_title));
				alertDialog.setMessage(getString(R.string.no_internet));
				alertDialog.setButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								setResult(Activity.RESULT_CANCELED);
								Utils.notClosing = true;
								finish();
							}
						});
				alertDialog.setIcon(R.drawable.launcher_icon);
				alertDialog.show();
			}
		}

		// Market links open externally; without internet the load is blocked
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				String url) {

			Intent intent;

			boolean ret;
			if (url.contains("market://")) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				ret = true;
			} else if (!Utils.isInternetAvailable(getString(R.string.ping_url))) {
				ret = true;
				cancelWeb = true;
				timeoutExpired = true;
				// Wi-Fi connected but the ping failing gets the portal message; no Wi-Fi gets the
				// no-internet message. Both OK buttons close the activity.
				if (Utils.isWifiAvailable(Browser.this)) {
					Log.i("shouldOverrideUrlLoading", "Inside portal");
					alertDialog
							.setTitle(getString(R.string.inside_portal_home_profile_error_title));
					alertDialog
							.setMessage(getString(R.string.inside_portal_home_profile_error));
					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(Activity.RESULT_CANCELED);
									Utils.notClosing = true;
									finish();
								}
							});
					alertDialog.setIcon(R.drawable.launcher_icon);
					alertDialog.show();
				} else {
					Log.i("shouldOverrideUrlLoading", "Internet unavailable");
					alertDialog
							.setTitle(getString(R.string.no_internet_title));
					alertDialog.setMessage(getString(R.string.no_internet));

					alertDialog.setButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									setResult(Activity.RESULT_CANCELED);
									Utils.notClosing = true;
									finish();
								}
							});
					alertDialog.setIcon(R.drawable.launcher_icon);
					alertDialog.show();
				}
			} else {
				Log.i("shouldOverrideUrlLoading", "Internet available");
				// Returning false lets the WebView load the URL itself.
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Static so other classes can post to it; null until the first resume, then replaced on each
	 * onResume with a handler bound to the current instance.
	 */
	public static Handler urlHandler;

}
