/*
 * A singleton enum that hashes text with MD5 and writes each digest byte as two hex digits.
 */
package com.talrivel.biduzzapp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public enum Crypto {
	INSTANCE;

	/** Lower-case hex MD5 of the UTF-8 text. */
	public String getMD5(String texto) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(texto.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask gives an int from 0 to 255, so a byte of -1 becomes 255 and prints
				// "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
