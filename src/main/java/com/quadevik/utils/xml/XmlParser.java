package com.quadevik.utils.xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.quadevik.utils.GlobalInfo;

/**
 * 解析应答报文，结果放入 GlobalInfo.xmlParserData 并同步回调 owner.parseFinish
 * 根节点属性、各一级节点的文字进入map；list 下每个 item 成为一个 HashMap，组成新的 ArrayList 放在 "list" 下。
 * 无法解析(含空报文、未结束的报文)时回调 parseFinish(null)。
 */
public class XmlParser {

	public XmlParser(String xml, IParser owner) {
		HashMap<String, Object> data = GlobalInfo.xmlParserData;
		data.clear();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			ArrayList<HashMap<String, Object>> list = null;
			HashMap<String, Object> item = null;
			int depth = 0;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					depth++;
					String name = parser.getName();
					if (depth == 1) {
						for (int i = 0; i < parser.getAttributeCount(); i++)
							data.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					} else if (depth == 2 && name.equals("list")) {
						list = new ArrayList<HashMap<String, Object>>();
						data.put("list", list);
					} else if (depth == 3 && list != null) {
						item = new HashMap<String, Object>();
						list.add(item);
					} else if (depth == 4 && item != null) {
						item.put(name, parser.nextText());
						depth--;
					} else if (depth == 2) {
						data.put(name, parser.nextText());
						depth--;
					}
				} else if (event == XmlPullParser.END_TAG) {
					depth--;
				}
				event = parser.next();
			}
			if (depth != 0 || data.isEmpty())
				throw new Exception("reply is empty or ends inside an element");
		} catch (Exception e) {
			e.printStackTrace();
			data.clear();
			data = null;
		}
		if (owner != null)
			owner.parseFinish(data);
	}
}
