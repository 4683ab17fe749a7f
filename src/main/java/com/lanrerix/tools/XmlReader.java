/*
 * A thin wrapper over the platform pull parser. next, getName and require pass straight through,
 * with require ignoring namespaces, and readText consumes a text event.
 */
package com.lanrerix.tools;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * 基于系统 XmlPullParser 的读取器，事件值与 XmlPullParser 相同：1 文档结束，2 开始标签，3 结束标签，4 文本
 */
public class XmlReader {
	private XmlPullParser parser;

	public XmlReader(Reader reader) throws XmlPullParserException {
		parser = Xml.newPullParser();
		parser.setInput(reader);
	}

	public int next() throws XmlPullParserException, IOException {
		return parser.next();
	}

	public String getName() {
		return parser.getName();
	}

	public void require(int type, String name) throws XmlPullParserException, IOException {
		// A null namespace matches any namespace, and a null name matches any name, as the
		// END_DOCUMENT check in ChongzhiActivity relies on.
		parser.require(type, null, name);
	}

	/**
	 * 当前是文本时返回文本并前进到下一事件，否则返回""
	 */
	public String readText() throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.TEXT) {
			return "";
		}
		String text = parser.getText();
		// The caller is left on the event after the text, which is typically the element's end
		// tag.
		parser.next();
		return text;
	}
}
