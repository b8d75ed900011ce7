/*
 * Encrypts config passwords to Base64 text and back with DES/ECB/PKCS5Padding under one fixed key.
 * The constructor initialises both ciphers, each method reuses its own, and every failure comes
 * out as DesEncrypterException.
 */
package com.torvoria.client.util;

import com.torvoria.client.comm.exception.DesEncrypterException;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Cifra e decifra as senhas guardadas no apusclient.cfg: DES, com o resultado em Base64 para
 * caber num arquivo de propriedades.
 */
public class DesEncrypter {

	private static final byte[] KEY = "ApUsCfG1".getBytes();

	private Cipher ecipher;
	private Cipher dcipher;

	public DesEncrypter() throws DesEncrypterException {
		try {
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY));
			ecipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			ecipher.init(Cipher.ENCRYPT_MODE, key);
			dcipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			dcipher.init(Cipher.DECRYPT_MODE, key);
		} catch (Exception e) {
			throw new DesEncrypterException(e);
		}
	}

	public String encrypt(String str) throws DesEncrypterException {
		try {
			// Padding fills to a multiple of 8 bytes: a 5-byte password becomes one 8-byte block,
			// which is 12 Base64 characters.
			return Base64.getEncoder().encodeToString(ecipher.doFinal(str.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new DesEncrypterException(e);
		}
	}

	public String decrypt(String str) throws DesEncrypterException {
		try {
			// Invalid Base64 and bad padding after decryption both raise exceptions, and both are
			// wrapped.
			return new String(dcipher.doFinal(Base64.getDecoder().decode(str)), "UTF-8");
		} catch (Exception e) {
			throw new DesEncrypterException(e);
		}
	}
}
