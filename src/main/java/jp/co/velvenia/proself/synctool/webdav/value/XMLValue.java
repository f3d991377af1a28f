package jp.co.velvenia.proself.synctool.webdav.value;

import org.jdom.Element;

/**
 * A property value kept as XML.
 */
public interface XMLValue {

	/**
	 * @return the property element; its children are the value's entries
	 */
	public Element getRootElement();
}
