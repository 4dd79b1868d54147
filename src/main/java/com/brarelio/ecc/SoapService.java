/*
 * Runs the coupon upload as a started service. onStartCommand shows the ongoing notification and
 * launches CouponsSenderTask, whose doInBackground loads the saved coupons, checks the network and
 * posts one SOAP request per coupon. onPostExecute then reports to the main-thread handlers. The
 * service and its task are published in Utils.soapService and Utils.senderTask, and onDestroy
 * removes the notification and clears soapService.
 */
package com.brarelio.ecc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
* Sends the saved coupons to the portal's SOAP service while an ongoing notification shows.
* The result goes to Utils.couponsHandler as message 10001: 1 sent, 3 portal not reached,
* 4 not logged in, 5 wifi login page, 6 already held by the portal; 2 stops this service.
* On 1 the card page the portal answers with goes to Browser.urlHandler as message 10003.
*/
public class SoapService extends Service {

	/**
	 * The four %s take, in order, the device UDID, the encrypted code, the nonce and the saved
	 * login cookie.
	 */
	private static final String ENVELOPE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
			+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
			+ "<SendCoupon xmlns=\"http://www.loyalty.example/\"><deviceID>%s</deviceID><code>%s</code>"
			+ "<nonce>%s</nonce><cookie>%s</cookie></SendCoupon></soap:Body></soap:Envelope>";

	public NotificationManager mNM;

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.soapService = this;
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Utils.PROCESSING_SERVICE = true;
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.launcher_icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.sending))
				.setOngoing(true)
				.build();
		mNM.notify(Utils.SOAP_ID, notification);

		Utils.senderTask = new CouponsSenderTask();
		Utils.senderTask.execute();
		// Not sticky: if the process is killed, the system doesn't restart the service, and unsent
		// coupons wait for a later start.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		mNM.cancel(Utils.SOAP_ID);
		Utils.soapService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class CouponsSenderTask extends AsyncTask<Void, Void, Integer> {

		private String pageUrl;

		@Override
		protected Integer doInBackground(Void... params) {
			// Fills Utils.couponsData and Utils.COUPON_SAVED; with nothing saved, only the stop
			// message follows.
			Utils.getCoupons(SoapService.this);
			if (!Utils.COUPON_SAVED)
				return 2;

			// With no reply to the ping url, an available wifi connection points to a login page
			// (5) and anything else to no network (3).
			if (!Utils.isInternetAvailable(getString(R.string.ping_url))) {
				if (Utils.currentActivity != null && Utils.isWifiAvailable(Utils.currentActivity))
					return 5;
				return 3;
			}

			// Starts at 3 so an empty list reports the portal as not reached; otherwise the last
			// coupon's answer is returned. E.g. A answers 1 and B 6: 6 is returned, so no page url
			// goes to Browser though pageUrl is set.
			int result = 3;
			for (Utils.CouponData coupon : Utils.couponsData) {
				try {
					String answer = send(coupon);
					result = Integer.parseInt(element(answer, "result"));
					if (result == 1)
						pageUrl = element(answer, "url");
				} catch (Exception ex) {
					Log.e("SoapService", "cant send coupon " + ex.getMessage());
					// A failed request or an answer without a numeric result stops the loop at
					// once; this and later coupons stay saved.
					return 3;
				}
				// 1 and 6: the portal holds the coupon; 4: no login, the rest waits for one
				if (result == 1 || result == 6)
					Utils.deleteCoupon(coupon.key);
				else if (result == 4)
					break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (result == 1 && Browser.urlHandler != null) {
				Message msg = Browser.urlHandler.obtainMessage(10003, 1, 0);
				Bundle bundle = new Bundle();
				bundle.putString("url", pageUrl);
				msg.setData(bundle);
				msg.sendToTarget();
			}
			if (result != 2)
				Utils.couponsHandler.obtainMessage(10001, result, 0).sendToTarget();
			// Sent after the result so couponsHandler sees the outcome before the stop; e.g.
			// result 4 posts 10001/4, then 10001/2.
			Utils.couponsHandler.obtainMessage(10001, 2, 0).sendToTarget();
		}

		private String send(Utils.CouponData coupon) throws IOException {
			HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.soap_url)).openConnection();
			try {
				conn.setConnectTimeout(5000);
				// setDoOutput makes HttpURLConnection send a POST with the envelope as its body.
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
				conn.setRequestProperty("SOAPAction", "\"http://www.loyalty.example/SendCoupon\"");
				String envelope = String.format(ENVELOPE, Utils.getUDID(SoapService.this),
						coupon.trides, coupon.nonce, Utils.cookie);
				OutputStream out = conn.getOutputStream();
				out.write(envelope.getBytes("UTF-8"));
				out.close();
				// The \A delimiter makes the whole reply one token; an empty reply throws, which
				// the loop turns into 3.
				return new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			} finally {
				conn.disconnect();
			}
		}

		private String element(String xml, String name) {
			// Skips past '<name>': for '<result>1</result>' the start is 0 + 6 + 2 = 8 and the
			// close tag is at 9, giving '1'. Only the first occurrence counts, and the tag must
			// appear exactly as '<name>', with no prefix or attributes.
			int start = xml.indexOf("<" + name + ">") + name.length() + 2;
			return xml.substring(start, xml.indexOf("</" + name + ">", start));
		}
	}
}
