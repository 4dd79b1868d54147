/*
 * Drives the scan screen as a user would, opening it from Menu's Scan button and feeding it a
 * synthetic preview frame that holds a QR code. One test follows a valid coupon from decoding
 * through saving, Browser and SoapService to a local Portal. The other checks that an
 * undecryptable code only shows invalidScan, and that it hides after two seconds.
 */
package com.brarelio.ecc;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import javax.crypto.Cipher;

import portal.Portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivityCaptureTest extends AppTest {

	private ActivityCapture capture;

	/** Menu's Scan button opens the capture screen */
	private void openCapture() {
		Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
		menu.findViewById(R.id.scanButton).performClick();
		// The intent Menu started builds the capture screen; setup runs onCreate through onResume,
		// so the camera is open.
		capture = Robolectric.buildActivity(ActivityCapture.class, shadowOf(menu).getNextStartedActivity())
				.setup().get();
	}

	/** The camera's part: a preview frame (its luminance plane) showing a QR code of the text */
	private void showQrCode(String text) throws Exception {
		// Reads the private camera field so the QR code matches the preview size onPreviewFrame
		// will read.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// 3/2 of width*height is the NV21 size: the luminance plane plus quarter-size interleaved
		// chroma, left zero since only luminance is decoded.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Dark modules become 0 and light ones 255 in the luminance plane.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
		// Calls onPreviewFrame synchronously with the frame.
		shadowOf(camera).invokePreviewCallback(frame);
	}

	@Test
	public void scannedCouponIsSavedAndSentToThePortalFromBrowser() throws Exception {
		Portal portal = new Portal(0);
		try {
			proxyTo(portal.port());
			// The saved login cookie goes into the envelope's cookie element.
			Utils.saveCookie("abcde", app);
			openCapture();
			// The code is encrypted as a coupon's would be, so decryptCode accepts it.
			showQrCode(Crypto.tripleDes("C0FFEE42", "CRYPTO_KEY_PLACEHOLDER", Cipher.ENCRYPT_MODE));

			Utils.getCoupons(app);
			assertEquals(1, Utils.couponsData.size());
			Utils.CouponData coupon = Utils.couponsData.get(0);
			assertEquals("&nonce=" + coupon.nonce, ActivityCapture.queryString);
			assertTrue(Utils.decryptCode(coupon.trides).startsWith(Utils.getUDID(app) + "$C0FFEE42$"));
			Intent browser = shadowOf(capture).getNextStartedActivity();
			assertEquals(Browser.class.getName(), browser.getComponent().getClassName());
			assertEquals("", browser.getStringExtra("url"));
			assertEquals(Utils.ACTION_DECODED, browser.getIntExtra("action", 0));
			assertTrue(capture.isFinishing());

			// Browser in decoded mode starts SoapService, which sends through the proxy to the
			// portal.
			startBrowser(browser);
			runStartedService();
			// The portal keeps each coupon under its nonce as the UDID, '|' and the encrypted
			// code.
			assertEquals(Utils.getUDID(app) + "|" + coupon.trides, portal.coupons.get(coupon.nonce));
		} finally {
			portal.stop();
		}
	}

	@Test
	public void codeThatDoesNotDecryptShowsInvalidScanForTwoSeconds() throws Exception {
		openCapture();
		showQrCode("not a coupon");
		assertEquals(View.VISIBLE, capture.invalidScan.getVisibility());
		Utils.getCoupons(app);
		assertEquals(0, Utils.couponsData.size());
		assertNull(shadowOf(capture).getNextStartedActivity());

		// Runs the delayed 10002 message that onDecoded posted.
		shadowOf(capture.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, capture.invalidScan.getVisibility());
	}
}
