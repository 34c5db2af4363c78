/*
 * Stand-in for the micro-blog share SDK's TextObject (com.sina.weibo.sdk.api): the text of a share.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

	public String text;
}
