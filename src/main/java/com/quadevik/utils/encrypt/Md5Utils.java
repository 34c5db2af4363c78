package com.quadevik.utils.encrypt;

import java.security.MessageDigest;

/**
 * MD5 摘要
 */
public class Md5Utils {

	/** 字符串(UTF-8)的MD5，32位小写16进制 */
	public static String getMD5(String str) {
		try {
			byte[] digest = encodeMD5(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	/** 原始16字节摘要 */
	public static byte[] encodeMD5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			return null;
		}
	}
}
