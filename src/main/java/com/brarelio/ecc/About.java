/*
 * Shows the how-it-works screen: onCreate only inflates activity_about, whose text the browser
 * test reads back.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.os.Bundle;

/**
 * "How does it work": a short text on how the app is used.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
	}
}
