package jp.co.velvenia.proself.client.android.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.velvenia.proself.synctool.util.AbstPropertyMap;

/**
 * ドキュメントパス操作Utilityクラス
 *
 */
public class PathUtils {

	/**
	 * Example: ("新しいフォルダ", 2) gives "新しいフォルダ2".
	 */
	private static final String FOLDER_NAME_FORMAT = "%1$s%2$d";

	/**
	 * 指定の区切り文字の最後尾の文字列取得処理
	 *
	 * @param strPath 対象パス
	 * @param delimiter 区切り文字
	 */
	public static String getLastSubString(String strPath, String delimiter) {
		String retStr = "";
		if (strPath != null) {
			// The delimiter is a regular expression. split drops trailing empty pieces, so "a/b/"
			// yields "b" and "/" yields "".
			String[] strArray = strPath.split(delimiter);
			int lastIdx = strArray.length - 1;
			if (lastIdx >= 0) {
				if (!"".equals(strArray[lastIdx])) {
					retStr = strArray[lastIdx];
				} else if (lastIdx >= 1) {
					// 区切り文字がパスの最後に存在する場合、
					// 後方から１つ進んだものが文字列となる
					retStr = strArray[lastIdx - 1];
				}
			}
		}
		return retStr;
	}

	/**
	 * リソースのパス取得処理
	 *
	 * @param strPath 対象パス
	 * @return リソースのパス(末尾のリソース名部分なし区切り文字(/)を含まない)
	 */
	public static String getResourcePath(String strPath) {
		String retStr = "";
		if (strPath != null) {
			// No "/" gives "". "/a" also gives "", because the root has no parent text.
			int lastIndex = strPath.lastIndexOf("/");
			if (lastIndex >= 0) {
				retStr = strPath.substring(0, lastIndex);
			}
		}
		return retStr;
	}

	/**
	 * リソースの拡張子取得処理
	 *
	 * @param strPath 対象パス
	 * @return リソースの拡張子(小文字)
	 */
	public static String getFileExt(String strPath) {
		String retStr = "";
		if (strPath != null) {
			// ファイル名の部分を取得
			int lastIndex = strPath.lastIndexOf("/");
			if (lastIndex >= 0) {
				strPath = strPath.substring(lastIndex + 1);
			}
			// 拡張子を取得
			lastIndex = strPath.lastIndexOf(".");
			if (lastIndex >= 0) {
				// 拡張子は小文字に統一
				retStr = strPath.substring(lastIndex + 1).toLowerCase();
			}
		}
		return retStr;
	}

	/**
	 * パスの末尾の「/」をトリムする
	 *
	 * @param path 対象パス
	 * @return パスの末尾の「/」を削除したパス
	 */
	public static String removeLastSlash(String path) {
		if (path != null) {
			// 末尾の「/」を1つ削除する
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}

		return path;
	}

	/**
	 * リソース名取得処理
	 *
	 * @param strPath 対象パス
	 * @return リソース名（末尾の区切り文字以降の文字列）
	 */
	public static String getResourceName(String strPath) {
		// （末尾の区切り文字以降の文字列）
		return getLastSubString(strPath, "/");
	}

	/**
	 * リソース名同一チェック処理
	 *
	 * @param findName 検索対象リソース名
	 * @param targetNameList リソース名比較対象List
	 * @param ignoreCase 大文字小文字区別：false
	 * @return 処理結果
	 */
	public static boolean existsSameName(String findName, List<String> targetNameList, boolean ignoreCase) {
		boolean retFlag = false;
		if(targetNameList != null) {
			for(String targetName : targetNameList) {
				if(ignoreCase) {
					// findName must be non-null. A null list gives false.
					if(findName.equalsIgnoreCase(targetName)) {
						retFlag = true;
						break;
					}
				} else {
					if(findName.equals(targetName)) {
						retFlag = true;
						break;
					}
				}
			}
		}
		return retFlag;
	}

	/**
	 * パス文字列正規化処理
	 *
	 * @param value 正規化対称文字列（ドキュメントパス）
	 * @return ドキュメントパス
	 */
	public static String getNormalizedPath(String value) {
		// Examples: "a//b/" becomes "/a/b", "/" becomes "", and null becomes "".
		if (value == null) {
			value = "";
		} else {
			// 「/」が連続で存在する場合は、1つにする
			value = RegExpUtils.removeMultiSlash(value);
			if (!value.startsWith("/")) {
				// パスの先頭に「/」を付加する
				value = "/" + value;
			}
			value = removeLastSlash(value);
			if (value == null) {
				value = "";
			}
		}
		return value;
	}

	/**
	 * 自階層パス判別処理
	 *
	 * @param path 比較パス
	 * @param targetPath 比較対象パス
	 * @return 判別結果
	 */
	public static boolean isSelfPath(String path, String targetPath) {
		boolean rtnFlag = false;
		// path must be non-null. It matches targetPath with or without one trailing slash.
		if (path.equals(targetPath + "/")
				|| path.equals(targetPath)) {
			// 該当パスが自階層
			rtnFlag = true;
		}
		return rtnFlag;
	}

	/**
	 * フォルダ名取得処理
	 * ・同じ名前のフォルダがある場合、名前に連番を付ける
	 * 例：
	 * 「新しいフォルダ」が既に存在する場合
	 * 「新しいフォルダ」→「新しいフォルダ2」を返す
	 * 「新しいフォルダ2」も存在する場合
	 * 「新しいフォルダ」→「新しいフォルダ3」を返す
	 *
	 * @param orgFolderName 元のフォルダ名
	 * @param existsFolderList フォルダ存在チェック対象フォルダリスト
	 * @return フォルダ名
	 */
	public static String getNewFolderName(String orgFolderName, ArrayList<String> existsFolderList) {
		String newFolderName = orgFolderName;
		int num = 2; // フォルダ名につける数字
		boolean existsCheckFlg = true; // フォルダ存在チェックフラグ
		// The comparison ignores case, so "FOLDER" blocks "folder". num keeps rising until a free
		// name is found.
		while (existsCheckFlg) {
			// フォルダ名を連番つきに変更し、作成する
			if (PathUtils.existsSameName(newFolderName, existsFolderList, true)) {
				newFolderName = String.format(Locale.JAPAN,
						FOLDER_NAME_FORMAT, orgFolderName, num);
				num++;
			} else {
				existsCheckFlg = false;
			}
		}
		return newFolderName;
	}

	/**
	 * ドメインへの内部パス変換処理
	 *
	 * @param domain 除去するドメイン
	 * @param path 該当パス
	 * @return 該当パス
	 */
	public static String removeDomain(String domain, String path) {
		if (domain == null) {
			domain = "";
		}
		if (path == null) {
			path = "";
		}
		if (path.startsWith(domain)) {
			// 先頭部がドメインの場合は除去する
			path = path.substring(domain.length());
		}
		if (!path.startsWith("/")) {
			// プレフィックスが「/」ではない場合は、付加する
			path = "/" + path;
		}
		return path;
	}

	/**
	 * URLプレフィックス生成処理
	 *
	 * @param prop プロパティ情報インスタンス
	 * @param serverPath サーバーURL
	 * @return URLプレフィックス
	 */
	public static String getUrlPrefix(AbstPropertyMap prop, String serverPath) {
		StringBuilder sb = new StringBuilder();
		HashMap<String, String> propMap = prop.getPropertyMap();
		if (serverPath == null || serverPath.equals("")) {
			sb.append(propMap.get("hiqzen.server.protocol"));
			sb.append("://");
			sb.append(propMap.get("hiqzen.server.host"));
			String port = propMap.get("hiqzen.server.port");
			// Port 80 or 443 is omitted whatever the protocol is.
			if(!"80".equals(port) && !"443".equals(port)) {
				sb.append(":");
				sb.append(port);
			}
		} else {
			// A serverPath without a scheme gets the configured protocol prepended. Otherwise it
			// is used exactly as given.
			if (serverPath.startsWith("http://") == false
					&& serverPath.startsWith("https://") == false) {
				sb.append(propMap.get("hiqzen.server.protocol"));
				sb.append("://");
			}
			sb.append(serverPath);
		}
		return sb.toString();
	}

	/**
	 * 共有URLプレフィックス生成処理
	 *
	 * @param prop プロパティ情報インスタンス
	 * @param serverPath サーバーURL
	 * @return 共有URLプレフィックス
	 */
	public static String getPublicUrlPrefix(AbstPropertyMap prop, String serverPath) {
		return getUrlPrefix(prop, serverPath) + "/public/";
	}
}
