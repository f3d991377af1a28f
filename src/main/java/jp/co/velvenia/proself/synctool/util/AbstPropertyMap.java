/*
 * Base for sources of one server's connection settings; a subclass supplies the whole map, and
 * callers read single values from it by key.
 */
package jp.co.velvenia.proself.synctool.util;

import java.util.HashMap;

/**
 * Connection settings for one server, keyed by the hiqzen.* names of UserPropertiesConstants and
 * ProxyPropertiesConstants, for example "hiqzen.server.host" or "hiqzen.client.proxy.port".
 */
public abstract class AbstPropertyMap {

	public AbstPropertyMap() {
	}

	/**
	 * @return 設定値のマップ
	 */
	public abstract HashMap<String,String> getPropertyMap();
}
