/*
 * Implements ISecurity as plain standard Base64 decoding to UTF-8 text; malformed input makes the
 * JDK decoder throw IllegalArgumentException.
 */
package com.bellerex.util.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util implements ISecurity {

	@Override
	public String decryption(String value) {//Base64解码为UTF-8文本
		return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
	}
}
