/*
 * Provides the primitives coupon handling rests on: triple DES keyed by a string, producing or
 * reading Base64, and lower-case hex digests.
 */
package com.brarelio.ecc;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
* Digests and the triple DES encoding of the coupon codes exchanged with the portal.
*/
public final class Crypto {

	/**
	* Encrypts or decrypts with DESede/ECB/PKCS5Padding. The 24 byte key is the MD5 of the
	* key string followed by its first 8 bytes again.
	* @param text The plain text to encrypt, or the Base64 text to decrypt
	* @param key The key string
	* @param mode Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE
	* @return The Base64 cipher text, the plain text, or null when the text can't be handled
	*/
	public static String tripleDes(String text, String key, int mode){
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			byte[] keyBytes = new byte[24];
			// The 16 MD5 bytes fill the first two DES keys and the copy of the first 8 fills the
			// third, so the third key equals the first.
			System.arraycopy(md5, 0, keyBytes, 0, 16);
			System.arraycopy(md5, 0, keyBytes, 16, 8);

			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(keyBytes, "DESede"));
			// NO_WRAP keeps the Base64 on one line, as a QR code or a SOAP element needs;
			// decryption takes DEFAULT, which also accepts line breaks.
			if(mode == Cipher.ENCRYPT_MODE)
				return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
			return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), "UTF-8");
		}
		catch(Exception ex){
			// A wrong key, bad padding or malformed Base64 all end here, so null stands for any
			// text that doesn't decrypt.
			Log.i("Crypto.tripleDes", "cant handle text " + ex.getMessage());
			return null;
		}
	}

	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return digest("SHA-1", text);
	}

	private static String digest(String algorithm, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		// Masking with 0xff gives 0..255, so a byte of -1 prints as 'ff'; each byte gives two
		// digits, 40 in all for SHA-1.
		for(byte b : hash)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
