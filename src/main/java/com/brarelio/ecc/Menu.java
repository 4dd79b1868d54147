/*
 * Main screen whose three buttons open the scan screen, the map and the card page in Browser. Each
 * click sets Utils.notClosing before startActivity, so the onPause that follows keeps GPS.
 * onResume clears it again, so pausing for any other reason stops GPS.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Main screen and launcher: Scan opens ActivityCapture, Map opens Map and My Cards opens the
 * portal's card page in Browser in mode 769.
 */
public class Menu extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		findViewById(R.id.scanButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.notClosing = true;
				startActivity(new Intent(Menu.this, ActivityCapture.class));
			}
		});

		findViewById(R.id.mapButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.notClosing = true;
				startActivity(new Intent(Menu.this, Map.class));
			}
		});

		findViewById(R.id.myCardsButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The identifiers with their first '&' made '?' become the page's query string.
				String urlString = Utils.getIdentifiers(Menu.this).replaceFirst("&", "?");
				Intent browserIntent = new Intent(Menu.this, Browser.class);
				browserIntent.putExtra("url", "https://www.loyalty.example/touch/default.aspx" + urlString);
				// ACTION_PROFILE makes Browser load the given url at once, with no back button,
				// returning RES_MENU on the back key.
				browserIntent.putExtra("action", Utils.ACTION_PROFILE);
				Utils.notClosing = true;
				startActivity(browserIntent);
			}
		});
	}

	@Override
	protected void onResume() {
		// Set before super.onResume, as on every screen, so Utils' checks see this screen as
		// current.
		Utils.currentActivity = this;
		super.onResume();
		Utils.notClosing = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Utils.notClosing) {
			Utils.stopGps(this);
		}
	}
}
