/*
 * Computes a file's MD5 as a hex string by reading it in 2048-byte chunks into an MD5 digest, and
 * logs the path and result. Directories and missing files yield null, and a read failure becomes
 * MD5Exception.
 */
package com.torvoria.client.util;

import com.torvoria.client.comm.exception.MD5Exception;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MD5Helper {

	public static String calculate(File arquivo) throws MD5Exception {
		Logger.addTimestampedMessage("DEBUG\tMD5 calculate(" + arquivo.getAbsolutePath() + ")");
		MD5 digest = null;
		FileInputStream fis = null;
		byte[] dataBuffer = new byte[2048];
		byte[] out;
		String hex = null;
		int retorno;
		boolean continua;
		long totalBytesRead = 0;

		// An IOException from closing the stream lands in the empty catch below, so the method
		// then returns null instead of throwing.
		try {
			digest = new MD5();

			if (arquivo.isDirectory()) {
				hex = null;
			} else if (!arquivo.exists()) {
				hex = null;
			} else {
				try {
					fis = new FileInputStream(arquivo);
					continua = true;

					do {
						retorno = fis.read(dataBuffer);
						totalBytesRead += retorno;

						// Only the bytes read feed the digest; a read of -1 ends the loop.
						if (retorno > -1) {
							digest.update(dataBuffer, 0, retorno);
						} else {
							continua = false;
						}
					} while (continua);
				} catch (IOException ioex) {
					throw new MD5Exception(ioex);
				} finally {
					if (fis != null) {
						fis.close();
					}
				}

				out = new byte[16];
				digest.md5final(out);

				hex = MD5.dumpBytes(out);
			}
		} catch (IOException ioE) {

		} catch (Exception exc) {
			throw new MD5Exception(exc);
		} finally {
			Logger.addTimestampedMessage("DEBUG\tMD5 = " + hex + " totalBytesRead=" + totalBytesRead);
		}

		return hex;
	}

	/**
	 * Prepends content until the string reaches qtd characters, treating null as empty; lpad("7",
	 * "0", 3) gives "007".
	 */
	private static String lpad(String strToFill, String content, int qtd) {
		if (strToFill == null)
			strToFill = "";

		while (strToFill.length() < qtd) {
			strToFill = content + strToFill;
		}

		return strToFill;
	}
}
