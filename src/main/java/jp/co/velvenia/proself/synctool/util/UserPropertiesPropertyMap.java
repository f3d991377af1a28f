/*
 * Provides a new, empty property map on each call, so every key lookup returns null.
 */
package jp.co.velvenia.proself.synctool.util;

import java.util.HashMap;

public class UserPropertiesPropertyMap extends AbstPropertyMap {

	/**
	 * 空のプロパティマップを返します
	 */
	@Override
	public HashMap<String,String> getPropertyMap() {
		HashMap<String,String> propertyMap = new HashMap<String,String>();
		return propertyMap;
	}

}
