/*
 * Holds a string-to-string map, starting empty; setPropertyMap stores the caller's map reference
 * itself, so later changes to it show through getPropertyMap.
 */
package jp.co.velvenia.proself.client.android.data;

import java.util.HashMap;

import jp.co.velvenia.proself.synctool.util.AbstPropertyMap;

public class PropertyMap extends AbstPropertyMap {

	private HashMap<String, String> map = new HashMap<String, String>();

	public PropertyMap() { }

	public void setPropertyMap(HashMap<String, String> map) {
		this.map = map;
	}

	@Override
	public HashMap<String, String> getPropertyMap() {
		return this.map;
	}
}
