/*
 * Holds one server entry's name and URL for display as a row. Both fields start null and are set
 * only through the setters, which store any value without checking it.
 */
package jp.co.velvenia.proself.client.android.data;

import jp.co.velvenia.proself.client.android.adapter.row.RowContent;

/**
 * サーバ一覧の行.
 * Holds the server name and URL read from the repository preferences.
 */
public class RepositoryListItemContent extends RowContent {

	private String name;	// サーバ名
	private String url;		// URL

	/**
	 * サーバ名を取得します.
	 *
	 * @return サーバ名
	 */
	public String getName() {
		return name;
	}

	/**
	 * サーバ名を指定します.
	 *
	 * @param name サーバ名
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * URLを取得します.
	 *
	 * @return URL
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * URLを指定します.
	 *
	 * @param url URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
