/*
 * XMLValue that holds the JDOM element it is given and returns that same element.
 */
package jp.co.velvenia.proself.synctool.webdav.value;

import org.jdom.Element;

/**
 * XMLValue over a JDOM element.
 */
public class ElementValue implements XMLValue {

	private Element root;

	public ElementValue(Element root) {
		this.root = root;
	}

	public Element getRootElement() {
		return root;
	}
}
