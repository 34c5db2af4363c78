/*
 * Reads an XML stream with Android's pull parser and copies the text of each channelsrc element,
 * matched case-insensitively, into GlobalInfo.channelSrc, so a later match overwrites an earlier
 * one; the constructor runs this parse.
 */
package com.quadevik.utils;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserUtil {
	private XmlPullParser xmlParser = null;

	public XmlParserUtil(InputStream is) {
		xmlParser = Xml.newPullParser();
		parse(is);
	}

	public void parse(InputStream is) {
		try {
			xmlParser.setInput(is, "utf-8"); //为Pull解释器设置要解析的XML数据
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_TAG:
					String tag = xmlParser.getName();
					if (tag.equalsIgnoreCase("channelsrc")) {
						// nextText leaves the parser on this element's END_TAG, so the next()
						// below continues after it.
						String channelSrc = xmlParser.nextText();
						if (channelSrc != null) {
							GlobalInfo.channelSrc = channelSrc;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			// Errors are only printed, so GlobalInfo keeps whatever value it already had.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream is closed even when parsing fails.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}

	}
}
