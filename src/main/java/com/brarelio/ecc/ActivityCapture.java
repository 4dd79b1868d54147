package com.brarelio.ecc;

import android.app.Activity;
import android.view.View;

public class ActivityCapture extends Activity {

	public static String queryString = "";

	public View invalidScan;
}
