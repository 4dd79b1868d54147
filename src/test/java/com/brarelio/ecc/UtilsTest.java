/*
 * Exercises Utils' saved state directly: the device ID and the identifier query string, the
 * numbered coupon queue, the login cookie, and code encryption with its SHA-1 nonce. Robolectric's
 * location shadow supplies the GPS fix, and every result is read back through the same Utils calls
 * that the app uses.
 */
package com.brarelio.ecc;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UtilsTest extends AppTest {

	@Test
	public void deviceIdIsKeptAndTheIdentifiersCarryItWithVersionAndLocation() {
		String udid = Utils.getUDID(app);
		// With the cached prefs field cleared, getting the same ID again shows that it outlives
		// that field and is not only held in memory.
		Utils.prefs = null;
		assertEquals(udid, Utils.getUDID(app));

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.87);
		fix.setLongitude(151.21);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		Utils.getIdentifiers(app);
		String ids = Utils.getIdentifiers(app);
		// The "|" in the ID must appear URL-encoded, so an ID of "a|b" is sent as "a%7Cb".
		assertTrue(ids, ids.contains("&deviceID=" + udid.replace("|", "%7C")));
		assertTrue(ids, ids.contains("&appVersion=1.0"));
		assertTrue(ids, ids.contains("&latitude=-33.87"));
		assertTrue(ids, ids.contains("&longitude=151.21"));
	}

	@Test
	public void savedCouponsQueueInOrderUntilDeleted() {
		Utils.initializeData(app);
		Utils.saveCoupon("nonce1|trides1", app);
		Utils.saveCoupon("nonce2|trides2", app);
		Utils.saveCoupon("nonce3|trides3", app);
		// Keys are "Coupon" plus a running number, so deleting Coupon2 leaves 1 and 3 in saved
		// order. The second getCoupons call checks that reloading does not duplicate entries.
		Utils.deleteCoupon("Coupon2");
		Utils.getCoupons(app);
		Utils.getCoupons(app);
		assertEquals(List.of("Coupon1:nonce1:trides1", "Coupon3:nonce3:trides3"), coupons());

		Utils.deleteCoupon("Coupon1");
		Utils.getCoupons(app);
		assertEquals(List.of("Coupon3:nonce3:trides3"), coupons());

		Utils.deleteCoupon("Coupon3");
		Utils.getCoupons(app);
		assertEquals(List.of(), coupons());
		// After the queue empties, the next coupon gets Coupon4 rather than Coupon1, so numbering
		// carries on instead of restarting.
		Utils.saveCoupon("nonce4|trides4", app);
		Utils.getCoupons(app);
		assertEquals(List.of("Coupon4:nonce4:trides4"), coupons());
	}

	/**
	 * Flattens couponsData into key:nonce:trides strings so that whole queues compare with one
	 * assertEquals.
	 */
	private static List<String> coupons() {
		List<String> list = new ArrayList<String>();
		for (Utils.CouponData coupon : Utils.couponsData)
			list.add(coupon.key + ":" + coupon.nonce + ":" + coupon.trides);
		return list;
	}

	@Test
	public void cookieIsSavedAndLoaded() {
		// Before any save, loadCookie gives an empty string, not null.
		assertEquals("", Utils.loadCookie(app));
		Utils.saveCookie("abc123", app);
		assertEquals("abc123", Utils.loadCookie(app));
	}

	@Test
	public void encryptedCodeDecryptsToDeviceCodeAndDateAndItsNonceIsTheirSha1() throws Exception {
		Utils.EncryptionResult result = Utils.encryptCode("C0FFEE42", "imei|android");
		// The decrypted text has the form deviceCode$code$timestamp, and the nonce is SHA-1 of
		// those three joined with no separator, for example "imei|android" + "C0FFEE42" + the
		// timestamp.
		String[] parts = Utils.decryptCode(result.trides).split("\\$");
		assertEquals("imei|android", parts[0]);
		assertEquals("C0FFEE42", parts[1]);
		assertTrue(parts[2], parts[2].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
		assertEquals(Crypto.SHA1("imei|android" + "C0FFEE42" + parts[2]), result.nonce);
		// The SHA-1 of "abc" has this well-known value, which pins Crypto.SHA1 to lowercase hex
		// output.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Crypto.SHA1("abc"));
	}
}
