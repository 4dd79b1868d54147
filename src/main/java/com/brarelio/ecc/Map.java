/*
 * Shows the portal's map page in a JavaScript WebView and, on List, fetches the cafe list off the
 * main thread and opens CafeList with it. Both URLs append Utils.getIdentifiers after turning its
 * first '&' into '?', so the identifiers become the query string. CafesTask returns a name-to-url
 * map or null. onPostExecute turns null into the no-internet message and otherwise passes the
 * names and the map to CafeList. onResume and onPause follow the notClosing protocol of the other
 * screens to decide when GPS stops.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Map of the cafes on the portal's map page. List fetches the portal's cafes, a "name|url" line
 * each, and opens them in CafeList.
 */
public class Map extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// The identifiers carry the location, so the map opens where the phone is
		WebView webView = (WebView) findViewById(R.id.mapWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://www.loyalty.example/touch/Map.aspx"
				+ Utils.getIdentifiers(this).replaceFirst("&", "?"));

		findViewById(R.id.listButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CafesTask().execute("http://www.loyalty.example/touch/Cafes.aspx"
						+ Utils.getIdentifiers(Map.this).replaceFirst("&", "?"));
			}
		});
	}

	@Override
	protected void onResume() {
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

	private class CafesTask extends AsyncTask<String, Void, HashMap<String, String>> {

		@Override
		protected HashMap<String, String> doInBackground(String... urls) {
			// A later line with a name already present overwrites that name's url.
			HashMap<String, String> cafes = new HashMap<String, String>();
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
				conn.setConnectTimeout(5000);
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines without exactly two fields are skipped, such as 'a|b|c' or 'name|'
					// (split drops the trailing empty field).
					String[] cafe = line.split("\\|");
					if (cafe.length == 2)
						cafes.put(cafe[0], cafe[1]);
				}
				reader.close();
				conn.disconnect();
				return cafes;
			} catch (Exception ex) {
				Log.e("Map", "cant fetch the cafes " + ex.getMessage());
				// Any failure, from connecting to reading, discards the lines read so far and
				// returns null.
				return null;
			}
		}

		@Override
		protected void onPostExecute(HashMap<String, String> cafes) {
			if (cafes == null) {
				Utils.ShowMessage(Map.this, getString(R.string.no_internet_title), getString(R.string.no_internet), false, false);
				return;
			}
			Intent intent = new Intent(Map.this, CafeList.class);
			// The names go both as an array and inside the map; the array keeps the HashMap's
			// order, which is not sorted.
			intent.putExtra("cafelist", cafes.keySet().toArray(new String[0]));
			intent.putExtra("hashmap", cafes);
			// Keeps GPS running through this screen's pause as CafeList opens.
			Utils.notClosing = true;
			startActivity(intent);
		}
	}
}
