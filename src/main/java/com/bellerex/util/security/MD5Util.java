/*
 * Hashes the UTF-8 bytes of a string with MD5 into 32 lowercase hex characters; a null value
 * throws NullPointerException.
 */
package com.bellerex.util.security;

import java.nio.charset.StandardCharsets;

import org.springframework.util.DigestUtils;

public final class MD5Util {

	private MD5Util() {
		throw new IllegalAccessError("Utility class");
	}

	public static String getCrypt(String value) {//小写十六进制MD5
		return DigestUtils.md5DigestAsHex(value.getBytes(StandardCharsets.UTF_8));
	}
}
