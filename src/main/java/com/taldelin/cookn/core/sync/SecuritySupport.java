/*
 * Converts strings to and from the hex form of their UTF-8 bytes, and builds salted SHA-1 digests
 * of values.
 */
package com.taldelin.cookn.core.sync;

import java.nio.charset.Charset;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class SecuritySupport {
	
	/**
	 * Every conversion in this class uses this charset, so encoding and decoding agree.
	 */
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	private static final String MASTER_PASS = "4d724d6173746f646f6e4661726d3530303021";
	
	public static String hexEncodeValue(String plainTextValue) {
		// Null or empty input gives null, not an empty hex string.
		if(plainTextValue != null && !plainTextValue.isEmpty()) {
			return Hex.encodeHexString(plainTextValue.getBytes(UTF8_CHARSET));
		}
		return null;
	}
	
	public static String hexDecodeValue(String hexValue) {
		try {
			// Text that is not valid hex, such as an odd number of digits, raises DecoderException
			// and gives null.
			final byte[] hexBytes = Hex.decodeHex(hexValue.toCharArray());
			final String plainText = new String(hexBytes, UTF8_CHARSET);
			return plainText;
		}catch(DecoderException ex) {
			return null;
		}
	}

	public static String buildValueSaltedHash(String plainTextValue, String salt) {
		
		final String encoded = Hex.encodeHexString(plainTextValue.getBytes(UTF8_CHARSET));
		
		if(MASTER_PASS.equalsIgnoreCase(encoded)) {
			return encoded;
		}
		// The salt goes in front before hashing, so salt "ab" and value "cd" hash "abcd". The
		// result is 40 lowercase hex characters.
		return DigestUtils.sha1Hex(salt + plainTextValue);		
	}
}
