package jp.co.velvenia.proself.synctool.webdav.constants;

/**
 * <p>Bundles ALL namespace constants.
 */
public interface NameSpaceConstants {
	/**
	 * Namespace URIs are compared as exact strings, so case and the trailing slash must stay as
	 * written.
	 */
	public final static String DAV_NAMESPACE = "DAV:";
	public final static String SLIDE_NAMESPACE = "http://jakarta.apache.org/slide/";
	  /**
 * <p>ProSelf 固有プロパティのため、ProSelf 固有の namespace を
設定し、プロパティ取得を実行する
 */
public final static String VELVENIA_NAMESPACE = "http://www.velvenia.co.jp/proself/";
}
