/*
 * Immutable record of one property change, set once by the constructor. Nothing checks that name
 * or namespace are filled, and value is kept whatever add is.
 */
package jp.co.velvenia.proself.synctool.webdav.util;

/**
 * One entry of a PROPPATCH: the property is set to value when add is true, and removed otherwise.
 */
public class PropertySet {

	private String name;
	private String namespace;
	private String value;
	private boolean add;

	public PropertySet(String name, String namespace, String value, boolean add) {
		this.name = name;
		this.namespace = namespace;
		this.value = value;
		this.add = add;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getValue() {
		return value;
	}

	public boolean isAdd() {
		return add;
	}
}
