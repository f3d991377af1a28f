package jp.co.velvenia.proself.synctool.webdav.constants;

/**
 * <p>Proxy 接続のプロパティファイル定義情報
 *
 */
public interface ProxyPropertiesConstants {
	/**
	 * <p>Proxy ホスト定義用プロパティファイル キー
	 */
	public final static String USER_PROPERTY_PROXY_HOST = "hiqzen.client.proxy.host";
	/**
	 * <p>Proxy ポート定義用プロパティファイル キー
	 */
	public final static String USER_PROPERTY_PROXY_PORT = "hiqzen.client.proxy.port";
	/**
	 * <p>Proxy ユーザ定義用プロパティファイル キー
	 */
	public final static String USER_PROPERTY_PROXY_USER = "hiqzen.client.proxy.user";
	/**
	 * <p>Proxyパスワード定義用プロパティファイル キー
	 */
	public final static String USER_PROPERTY_PROXY_PASSWORD = "hiqzen.client.proxy.password";
}
