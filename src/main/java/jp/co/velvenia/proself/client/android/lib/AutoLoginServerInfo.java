/*
 * Holds one auto-login session: repository index, credentials, proxy credentials, expiry, the
 * RepositoryLogin object and an optional SSO ticket, plus a key hashed from the folder path and
 * the user. AutoLoginServerInfoList stores these entries and finds them either by index or by that
 * key, so the key has to stay the same while an entry is in a list.
 */
package jp.co.velvenia.proself.client.android.lib;

import jp.co.velvenia.proself.client.android.util.login.RepositoryLogin;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * 自動ログイン中のサーバ情報.
 * One entry per logged-in folder and user; md5 (of folder path and user) tells entries apart.
 */
public class AutoLoginServerInfo {

	/** リポジトリインデックス */
	public int index;
	/** ユーザ */
	public String user;
	/** パスワード */
	public String password;
	/** プロキシユーザ */
	public String proxyUser;
	/** プロキシパスワード */
	public String proxyPassword;
	/** 自動ログイン有効期限(ミリ秒) */
	public long autoLoginTime;
	/** ログイン情報 */
	public RepositoryLogin repositoryLogin;
	/** シングルサインオンのチケット(SSO以外は null) */
	public String ssotoken;

	/** フォルダパスとユーザのMD5(16進) */
	private String md5;

	/**
	 * コンストラクタ.
	 *
	 * @param index リポジトリインデックス
	 * @param user ユーザ
	 * @param password パスワード
	 * @param proxyUser プロキシユーザ
	 * @param proxyPassword プロキシパスワード
	 * @param autoLoginTime 自動ログイン有効期限
	 * @param repositoryLogin ログイン情報
	 * @param path フォルダパス
	 * @param ssotoken シングルサインオンのチケット
	 */
	public AutoLoginServerInfo(int index, String user, String password, String proxyUser,
			String proxyPassword, long autoLoginTime, RepositoryLogin repositoryLogin, String path,
			String ssotoken) {
		this.index = index;
		this.user = user;
		this.password = password;
		this.proxyUser = proxyUser;
		this.proxyPassword = proxyPassword;
		this.autoLoginTime = autoLoginTime;
		this.repositoryLogin = repositoryLogin;
		this.ssotoken = ssotoken;
		// The same key RepositoryLogin builds to look for an earlier entry.
		this.md5 = new String(Hex.encodeHex(DigestUtils.md5(path + user)));
	}

	/**
	 * フォルダパスとユーザのMD5を取得します.
	 *
	 * @return MD5(16進)
	 */
	public String getMd5() {
		// Set only in the constructor, from the MD5 digest of the path followed directly by the
		// user, as 32 lowercase hex characters. The path itself is not kept, and assigning the
		// public user field later does not change this key.
		return md5;
	}
}
