package com.brarelio.ecc;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

public class SoapService extends Service {

	public NotificationManager mNM;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class CouponsSenderTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return 2;
		}
	}
}
