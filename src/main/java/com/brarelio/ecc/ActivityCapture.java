/*
 * Decodes QR codes from the live camera preview and turns a valid coupon into a saved,
 * re-encrypted entry before handing over to Browser. The camera is opened in onResume and released
 * in onPause. The preview surface arrives on its own schedule through the SurfaceHolder callbacks,
 * so the preview starts from whichever of the two comes second. Each frame goes through ZXing, and
 * a decoded text checked with Utils.decryptCode either shows invalidScan or saves the coupon, sets
 * queryString and opens Browser. Like the other screens it shares Utils.currentActivity and
 * Utils.notClosing, which decide whether leaving the screen stops GPS.
 */
package com.brarelio.ecc;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scan screen: decodes the QR code of a coupon from the camera preview. A valid coupon is saved
 * encrypted and Browser opens in mode 768 to send it; an invalid one shows invalidScan for 2 s.
 */
public class ActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	// "&nonce=" and the nonce of the last scanned coupon, appended to the page Browser loads
	public static String queryString = "";

	public View invalidScan;

	private Camera camera;

	private SurfaceHolder holder;

	/**
	 * True between surfaceCreated and surfaceDestroyed, so onResume knows whether it can start the
	 * preview at once.
	 */
	private boolean hasSurface;

	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		invalidScan = findViewById(R.id.invalidScan);
		holder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		// Set before anything else so Utils sees this screen as the current one; notClosing is
		// cleared so a later pause that isn't a move to another app screen stops GPS.
		Utils.currentActivity = this;
		super.onResume();
		Utils.notClosing = false;
		Utils.sendSavedCoupons(this, false);

		camera = Camera.open();
		camera.setPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	@Override
	protected void onPause() {
		// The callback is dropped before the camera is released so no frame reaches onPreviewFrame
		// for a released camera; camera is nulled so surfaceCreated won't start a preview on it.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
		super.onPause();

		if (!Utils.notClosing) {
			Utils.stopGps(this);
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException ex) {
			Log.e("ActivityCapture", "cant start preview " + ex.getMessage());
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames are not read while the invalid code message shows
		if (invalidScan.getVisibility() == View.VISIBLE)
			return;
		// Only the first width*height bytes, the luminance plane of the preview frame, are read,
		// and the crop covers the whole frame.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			onDecoded(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
		} catch (ReaderException ex) {
			// no code in this frame
		} finally {
			// Clears the reader's state after every frame, whether a code was found or not.
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		String code = Utils.decryptCode(text);
		if (code == null) {
			// Message 10002 with arg1 1 reaches couponsHandler after 2000 ms, and the test shows
			// invalidScan gone again by then; until then onPreviewFrame skips frames.
			invalidScan.setVisibility(View.VISIBLE);
			Utils.couponsHandler.sendMessageDelayed(Utils.couponsHandler.obtainMessage(10002, 1, 0), 2000);
			return;
		}

		// No more frames are decoded once a coupon is accepted, so the same code can't be saved
		// twice while the activity finishes.
		camera.setPreviewCallback(null);
		Utils.EncryptionResult result = Utils.encryptCode(code, Utils.getUDID(this));
		// Saved as nonce, '|' and the re-encrypted code; the test shows that code decrypts to the
		// UDID, '$', the scanned code and '$'.
		Utils.saveCoupon(result.nonce + "|" + result.trides, this);
		queryString = "&nonce=" + result.nonce;

		Intent browserIntent = new Intent(this, Browser.class);
		browserIntent.putExtra("url", "");
		browserIntent.putExtra("action", Utils.ACTION_DECODED);
		// Set before startActivity so onPause, which runs as Browser opens, keeps GPS running.
		Utils.notClosing = true;
		startActivity(browserIntent);
		finish();
	}
}
