/*
 * Wraps Environment's external storage so that the root, cache and local-path getters return null
 * when storage is not mounted. The app's local folder is built from the normalized storage root
 * plus the folder name from AppPreferences, shared by createProselfDir and getLocalPath. FileUtils
 * uses getSDRootPath to resolve shared-storage URLs.
 */
package jp.co.velvenia.proself.client.android.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import jp.co.velvenia.proself.client.android.pref.AppPreferences;

/**
 * 共有領域関連Utilityクラス
 *
 */
public class SDCardUtils {

	/**
	 * SDカード状態取得処理
	 *
	 * @return SDカード状態文字列
	 */
	public static String getSDCardState() {
		return Environment.getExternalStorageState();
	}

	/**
	 * SDカードマウント判定処理
	 *
	 * @return 判定結果
	 */
	public static boolean isSDCardMounted() {
		// A read-only mount has a different state string and counts as not mounted.
		return Environment.MEDIA_MOUNTED.equals(getSDCardState()) ? true
				: false;
	}

	/**
	 * ＳＤカードRootパス取得処理
	 *
	 * @return SDカードRootパス
	 */
	public static File getSDCardRootDir() {
		return isSDCardMounted() ? Environment.getExternalStorageDirectory() : null;
	}

	/**
	 * ＳＤカードキャッシュ領域取得処理
	 *
	 * @param context アプリケーションコンテキスト
	 *
	 * @return キャッシュ領域のパス
	 */
	public static File getSDCardCacheDir(Context context) {
		return isSDCardMounted() ? context.getExternalCacheDir() : null;
	}

	/**
	 * 端末共有領域キャッシュファイル削除
	 *
	 * @param context アプリケーションコンテキスト
	 *
	 */
	public static void clearSDCardChacheDirFiles(Context context) {
		if (isSDCardMounted() && context != null) {
			// Only the entries inside the .filestorage subfolder are deleted, each through
			// FileUtils.deleteRecursive; the subfolder itself is created if missing and kept.
			String cacheDirname = context.getExternalCacheDir() + "/.filestorage";
			File cacheDir = new File(cacheDirname);
			if (!cacheDir.exists()) {
				cacheDir.mkdir();
			}

			File[] filelist = cacheDir.listFiles();
			for (int i = 0; i < filelist.length; i++) {
				FileUtils.deleteRecursive(filelist[i]);
			}
		}
	}

	/**
	 *
	 * SDカードにアプリ用のローカルディレクトリを生成
	 *
	 * @param context アプリケーションコンテキスト
	 * @return 実行結果
	 */
	public static boolean createProselfDir(Context context) {
		// With storage unmounted the root is null, which getNormalizedPath turns into "", so the
		// folder path is the preference name alone. mkdirs also creates missing parents, and an
		// existing path returns true.
		File dir = new File(PathUtils.getNormalizedPath(getSDRootPath()) + AppPreferences.getCreateLocalDirName(context));
		if (!dir.exists()) {
			return dir.mkdirs();
		}
		return true;
	}

	/**
	 * SDカードRootパス取得処理
	 *
	 * @return SDカードRootパス
	 */
	public static String getSDRootPath() {
		File sdRoot = getSDCardRootDir();
		return (sdRoot != null) ? sdRoot.getAbsolutePath() : null;
	}

	/**
	 * ローカル領域パス取得処理
	 *
	 * @param context アプリケーションコンテキスト
	 * @return ローカル領域のパス（末尾は「/」を含まない）
	 */
	public static String getLocalPath(Context context) {
		return getLocalPath(null, context);
	}

	/**
	 * ローカル領域指定のリソースパス取得処理
	 *
	 * @param resource ローカル領域指定のリソースパス
	 * @param context アプリケーションコンテキスト
	 * @return ローカル領域指定のリソースパス
	 */
	public static String getLocalPath(String resource, Context context) {
		String localPath = null;
		String sdRoot = getSDRootPath();
		if (sdRoot != null) {
			// The root is normalized to a leading slash with no repeated or trailing slash before
			// the folder name is appended; a null resource gives the folder itself.
			localPath = PathUtils.getNormalizedPath(sdRoot) + AppPreferences.getCreateLocalDirName(context);
			if (resource != null) {
				localPath += "/" + PathUtils.getNormalizedPath(resource);
			}
		}
		return localPath;
	}

	/**
	 * ローカル領域リソース配下リスト取得処理
	 *
	 * @return ローカル領域リソース配下リスト
	 */
	public static String[] getLocalResourceList() {
		// With a null path the overload below always returns an empty array.
		return getLocalResourceList(null);
	}

	/**
	 * ローカル領域指定のリソース配下リスト取得処理
	 *
	 * @param path ローカル領域指定のリソースパス
	 * @return ローカル領域指定のリソースパス配下リスト
	 */
	public static String[] getLocalResourceList(String path) {
		String[] resourceList = new String[0];
		if (path != null) {
			String localPath = PathUtils.getNormalizedPath(path) + "/";
		    File dir = new File(localPath);
		    // Gives absolute paths of the direct children in listFiles order; a missing or
		    // non-directory path, or a failed listing, gives an empty array.
		    if (dir.isDirectory()) {
		    	File[] localList = dir.listFiles();
		    	if (localList != null) {
		    		resourceList = new String[localList.length];
			    	for (int i = 0; i < localList.length; i++) {
			    		resourceList[i] = localList[i].getAbsolutePath();
			    	}
		    	}
		    }
		}
		return resourceList;
	}

}
