/*
 * Holds one saved connection entry in the preference file named "connect_info": an index plus user
 * name, password, path and display name strings. Each getter and setter passes through the
 * AbstPreferences helpers with the same file name and mode. Each getter/setter pair shares one
 * literal key, so renaming a key on one side alone breaks the round trip.
 */
package jp.co.velvenia.proself.client.android.pref;

import android.content.Context;

import jp.co.velvenia.proself.client.android.pref.base.AbstPreferences;
import jp.co.velvenia.proself.client.android.util.consts.AppConstants;

/**
 * 保存された接続情報ﾘｽﾄ情報を管理する。
 */
public class ConnectInfoPreferences extends AbstPreferences implements
		AppConstants {
	// ﾌﾟﾘｾﾌﾟﾄ情報ﾌｧｲﾙ名
	private static final String PREF_NAME = "connect_info";
	/**
	 * Passed together with PREF_NAME to every helper call in this class.
	 */
	private static final int MODE = 0;

	/**
	 * 接続情報のIndexを取得する。
	 * 
	 * @return ｲﾝﾃﾞｯｸｽ番号
	 */
	public static int getIndex(Context context) {
		// Uses the helper form without a default, so an absent index yields whatever
		// AbstPreferences returns in that case.
		return getInt(context, PREF_NAME, MODE, "index");
	}

	/**
	 * 接続情報のユーザー名を取得する。
	 * 
	 * @return ﾕｰｻﾞｰ名
	 */
	public static String getUser(Context context) {
		return getString(context, PREF_NAME, MODE, "user");
	}

	/**
	 * 接続情報の接続先パスワード取得する。
	 * 
	 * @return 接続先パスワード
	 */
	public static String getPassword(Context context) {
		return getString(context, PREF_NAME, MODE, "password");
	}

	/**
	 * 接続情報の接続先パスを取得する。
	 * 
	 * @return 接続先パス
	 */
	public static String getPath(Context context) {
		return getString(context, PREF_NAME, MODE, "path");
	}

	/**
	 * 接続情報の表示名を取得する。
	 * 
	 * @return 接続後ﾘﾎﾟｼﾞﾄﾘに表示する名称
	 */
	public static String getDisplayName(Context context) {
		return getString(context, PREF_NAME, MODE, "displayname");
	}

	/**
	 * 接続情報のIndexを設定する。
	 * 
	 * @param value
	 *            ｲﾝﾃﾞｯｸｽ番号
	 */

	public static boolean setIndex(Context context, int value) {
		return setInt(context, PREF_NAME, MODE, "index", value);
	}

	/**
	 * 接続情報のユーザー名を設定する。
	 * 
	 * @param value
	 *            ﾕｰｻﾞｰ名
	 */
	public static boolean setUser(Context context, String value) {
		return setString(context, PREF_NAME, MODE, "user", value);
	}

	/**
	 * 接続情報の接続先パスワードを設定する。
	 * 
	 * @param value
	 *            接続先パスワード
	 */
	public static boolean setPassword(Context context, String value) {
		// The password string is written as given; no Encryptor call is made here, unlike the
		// passcode in AppPreferences.
		return setString(context, PREF_NAME, MODE, "password", value);
	}

	/**
	 * 接続情報の接続先パスを設定する。
	 * 
	 * @param value
	 *            接続先パス
	 */
	public static boolean setPath(Context context, String value) {
		return setString(context, PREF_NAME, MODE, "path", value);
	}

	/**
	 * 接続情報の表示名を設定する。
	 * 
	 * @param value
	 *            接続後ﾘﾎﾟｼﾞﾄﾘに表示する名称
	 */
	public static boolean setDisplayName(Context context, String value) {
		return setString(context, PREF_NAME, MODE, "displayname", value);
	}
}
