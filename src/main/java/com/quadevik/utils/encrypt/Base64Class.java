package com.quadevik.utils.encrypt;

import android.util.Base64;

/**
 * Base64 编解码，转交 android.util.Base64
 */
public class Base64Class {

	public static byte[] encode(byte[] input, int flags) {
		return Base64.encode(input, flags);
	}

	public static String encodeToString(byte[] input, int flags) {
		return Base64.encodeToString(input, flags);
	}

	public static byte[] decode(byte[] input, int flags) {
		return Base64.decode(input, flags);
	}

	public static byte[] decode(String input, int flags) {
		return Base64.decode(input, flags);
	}
}
