package com.bririvo.Modules.posPrinter.command.template;

import java.util.HashMap;
import java.util.Map;

/**
 * One element of a receipt template: its tag, its attributes and its text.
 */
public class TemplateElement {
	public String tagName;
	public String content = "";
	final Map<String, String> attributes = new HashMap<String, String>();

	TemplateElement(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * Returns null when the attribute is absent.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
