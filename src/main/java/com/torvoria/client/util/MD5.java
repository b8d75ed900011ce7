package com.torvoria.client.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Calculo incremental do MD5, sobre o MessageDigest do JDK.
 */
public class MD5 {

	private MessageDigest digest;

	public MD5() throws NoSuchAlgorithmException {
		digest = MessageDigest.getInstance("MD5");
	}

	public void update(byte[] buffer, int offset, int length) {
		digest.update(buffer, offset, length);
	}

	/**
	 * Termina o calculo e grava os 16 bytes do digest em out.
	 */
	public void md5final(byte[] out) {
		// digest() resets the MessageDigest, so the object can start a new calculation. out needs
		// at least 16 bytes or arraycopy throws.
		System.arraycopy(digest.digest(), 0, out, 0, 16);
	}

	/**
	 * Texto hexadecimal (minusculo) dos bytes.
	 */
	public static String dumpBytes(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble comes first, and & 0xF drops the sign extension of negative bytes.
			// Byte 0xAB gives "ab".
			sb.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16));
			sb.append(Character.forDigit(bytes[i] & 0xF, 16));
		}
		return sb.toString();
	}
}
