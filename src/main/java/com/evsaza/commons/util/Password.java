package com.evsaza.commons.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

public class Password {

	/**
	 * Recupera el password que envía el JavaScript de la página de login (Base64 de sus bytes UTF-8)
	 * 
	 * @return el password en claro, o <code>null</code> si no viene o no es Base64
	 */
	public static String decriptJavaScript(String password) {
		// Malformed Base64 raises IllegalArgumentException, which maps to null, the same as a
		// missing password.
		try {
			return password == null ? null : new String(Base64.getDecoder().decode(password), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * @return el SHA-256 de los bytes UTF-8 del texto, en hexadecimal en minúsculas
	 */
	public static String getSha256(String texto) {
		try {
			// Always 64 lower-case hex characters; a null texto throws NullPointerException.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

}
