/*
 * Encrypts text into one array made of a fresh random 16-byte IV followed by AES/CBC/PKCS5 cipher
 * text under a fixed key, and decrypts that layout back. Each call builds its own Cipher, so no
 * cipher state is shared between calls.
 */
package com.norsano.livecams;

import android.util.Log;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {

	/**
	 * Sixteen ASCII characters give a 16-byte key, which selects AES-128.
	 */
	private static final byte[] KEY = "LiveCamsNorsano1".getBytes();
	private static final int IV_LENGTH = 16;

	private static Cipher cipher(int mode, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	// The answer is the 16-byte IV followed by the cipher text; null when it doesn't decrypt.
	public static String decryptString(byte[] data) {
		try {
			// Input under 16 bytes gives a negative length, so doFinal throws and the catch
			// returns null.
			Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
		} catch (Exception e) {
			Log.e(AES.class.getName(), "decryptString " + e);
			return null;
		}
	}

	public static byte[] encryptString(String text) throws Exception {
		byte[] iv = new byte[IV_LENGTH];
		new SecureRandom().nextBytes(iv);
		// PKCS5 always pads, so 5 text bytes give 16 cipher bytes and 16 give 32, and the array
		// comes out 32 or 48 bytes long.
		byte[] body = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes("UTF-8"));
		byte[] data = Arrays.copyOf(iv, IV_LENGTH + body.length);
		System.arraycopy(body, 0, data, IV_LENGTH, body.length);
		return data;
	}
}
