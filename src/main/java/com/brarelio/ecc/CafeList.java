/*
 * Lists the cafe names from the "cafelist" extra, sorted alphabetically, and opens the tapped
 * cafe's page in Browser. The "hashmap" extra maps each displayed name to its page URL. The device
 * identifiers from Utils.getIdentifiers are appended, and Browser is started for a result in the
 * profile flow.
 */
package com.brarelio.ecc;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

public class CafeList extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cafe_list);
		ListView listview = (ListView) findViewById(android.R.id.list);
		Intent intent = getIntent();
		final HashMap<String, String> hashMap = (HashMap<String, String>) intent
				.getSerializableExtra("hashmap");
		String[] values = intent.getStringArrayExtra("cafelist");
		// A missing "cafelist" extra leaves values null, and the sort throws.
		Arrays.sort(values);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, values);
		setListAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String urlString = Utils.getIdentifiers(CafeList.this);
				// The lookup uses the row's displayed text, so names must match the map keys
				// exactly.
				String url = hashMap.get(((TextView) view).getText());

				launchBrowser(url + urlString, Utils.ACTION_PROFILE);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cafe_list, menu);
		return true;
	}

	/**
	 * NO_HISTORY drops Browser from the back stack once it is left. Utils.notClosing is set as in
	 * the other launch paths, and request code 512 tags the returned result.
	 */
	public void launchBrowser(String url, int action) {

		Intent browserIntent = new Intent(this, Browser.class);
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
				| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		System.out.println(url);
		browserIntent.putExtra("url", url);
		browserIntent.putExtra("action", action);
		Utils.notClosing = true;
		startActivityForResult(browserIntent,
				512);
	}

}
