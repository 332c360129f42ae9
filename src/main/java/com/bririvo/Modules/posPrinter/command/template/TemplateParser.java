/*
 * Walks a template string with Android's pull parser and collects one TemplateElement per start
 * tag below the root, in document order, with its attributes and its text. current holds the
 * element whose text is being gathered, and any parser or reader failure is rethrown as
 * IllegalArgumentException with the original message.
 */
package com.bririvo.Modules.posPrinter.command.template;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Reads a receipt template: every element under the root, in document order. A template that is not
 * well-formed XML throws IllegalArgumentException.
 */
public class TemplateParser {
	public ArrayList<TemplateElement> elements = new ArrayList<TemplateElement>();

	public TemplateParser(String xml) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			TemplateElement current = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// Depth 1 is the root, so <r><text/></r> yields only text; nested elements are all
				// added to one flat list.
				if (event == XmlPullParser.START_TAG && parser.getDepth() > 1) {
					current = new TemplateElement(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						current.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					elements.add(current);
				} else if (event == XmlPullParser.TEXT && current != null) {
					current.content += parser.getText();
				} else if (event == XmlPullParser.END_TAG) {
					// Clearing current at every end tag drops text that follows a nested element's
					// end or lies between siblings, so in <a>x<b/>y</a> only "x" reaches a.
					current = null;
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad template: " + e.getMessage(), e);
		}
	}
}
