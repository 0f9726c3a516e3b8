/*
 * Contract for turning an encoded string back into readable text.
 */
package com.bellerex.util.security;

public interface ISecurity {

	String decryption(String value);
}
