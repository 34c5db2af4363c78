/*
 * Stand-in for the micro-blog share SDK's utils.Util (com.sina.weibo.sdk.utils): ids of shared objects.
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Util {

	public static String generateId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
