/*
 * Encrypts with AES-GCM under a fresh 12-byte random nonce and returns nonce, then ciphertext with
 * its 16-byte tag; decrypt reads the nonce back from the front. A 5-byte input becomes 12 + 5 + 16
 * = 33 bytes.
 */
package com.galnovio.aring.util;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a 16-byte key (an MD5 digest). The random nonce leads the output, and the tag makes
 * data under a wrong key fail to decrypt.
 */
public class Crypter {
	private static final int NONCE_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom sRandom = new SecureRandom();

	public byte[] encrypt(byte[] data, byte[] key) {
		try {
			byte[] nonce = new byte[NONCE_LENGTH];
			// A new nonce per call makes the same data encrypt differently each time.
			sRandom.nextBytes(nonce);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
			byte[] enc = cipher.doFinal(data);
			byte[] out = new byte[NONCE_LENGTH + enc.length];
			System.arraycopy(nonce, 0, out, 0, NONCE_LENGTH);
			System.arraycopy(enc, 0, out, NONCE_LENGTH, enc.length);
			return out;
		} catch (GeneralSecurityException e) {
			// Cipher errors surface as unchecked exceptions.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns null when the data is too short or does not decrypt with this key.
	 */
	public byte[] decrypt(byte[] data, byte[] key) {
		// 28 bytes is a nonce plus a tag with no data; anything shorter cannot decrypt.
		if (data == null || data.length < NONCE_LENGTH + TAG_BITS / 8) {
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// The first 12 bytes are the nonce; the rest, tag included, go to doFinal.
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, NONCE_LENGTH));
			return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
