/*
 * Keeps auto-login entries in insertion order and finds them by linear scan, either by repository
 * index or by the path-and-user MD5 key. Each lookup returns the first match, or -1 or null when
 * nothing matches.
 */
package jp.co.velvenia.proself.client.android.lib;

import java.util.ArrayList;

/**
 * 自動ログイン中のサーバ情報の一覧.
 */
public class AutoLoginServerInfoList extends ArrayList<AutoLoginServerInfo> {

	private static final long serialVersionUID = 1L;

	/**
	 * リポジトリインデックスからサーバ情報を取得します.
	 *
	 * @param index リポジトリインデックス
	 * @return 最初に一致したサーバ情報、無い場合は null
	 */
	public AutoLoginServerInfo getServerInfoOfIndex(int index) {
		int listIndex = getArrayListIndex(index);
		return listIndex == -1 ? null : get(listIndex);
	}

	/**
	 * リポジトリインデックスから一覧内の位置を取得します.
	 *
	 * @param index リポジトリインデックス
	 * @return 一覧内の位置、無い場合は -1
	 */
	public int getArrayListIndex(int index) {
		for (int i = 0; i < size(); i++) {
			// Several entries can share a repository index, since there is one entry per folder
			// and user; only the earliest one is found here.
			if (get(i).index == index) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * MD5からサーバ情報を取得します.
	 *
	 * @param md5 フォルダパスとユーザのMD5
	 * @return 一致したサーバ情報、無い場合は null
	 */
	public AutoLoginServerInfo getServerInfoOfMd5(String md5) {
		int listIndex = getArrayListMd5(md5);
		return listIndex == -1 ? null : get(listIndex);
	}

	/**
	 * MD5から一覧内の位置を取得します.
	 *
	 * @param md5 フォルダパスとユーザのMD5
	 * @return 一覧内の位置、無い場合は -1
	 */
	public int getArrayListMd5(String md5) {
		for (int i = 0; i < size(); i++) {
			// getMd5 is never null because the constructor always sets it, so a null argument
			// simply finds nothing.
			if (get(i).getMd5().equals(md5)) {
				return i;
			}
		}
		return -1;
	}
}
