/*
 * Every public method catches its own failures, logs them and returns null, so callers test for
 * null instead of catching. Both key-store paths leave each private key under an empty entry
 * password. getTrustStore(path, password) reads and converts the file again through getKeyStore
 * and keeps only the chain of the first key entry.
 */
package jp.co.velvenia.proself.client.android.util;

import android.app.Activity;
import android.content.Context;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * クライアント証明書に関するユーティリティクラス
 *
 * Key stores come either from a PKCS#12 file with its password, or from the system key chain
 * by alias. The trust store holds the certificate chain of the same client certificate. The
 * key chain calls block, so they must run off the UI thread.
 */
public class CertificateUtils {

	private static final String KEYSTORE_TYPE_PKCS12 = "PKCS12";

	/**
	 * システムの証明書選択画面を表示する
	 *
	 * @param activity 呼び出し元Activity
	 * @param callback 選択された別名を受け取るコールバック
	 */
	public static void getCertificateAlias(Activity activity, KeyChainAliasCallback callback) {
		// Null key types, issuers, host and alias, together with port -1, put no filter or
		// preselection on the system picker; the callback gets the chosen alias, or null when the
		// user cancels.
		KeyChain.choosePrivateKeyAlias(activity, callback, null, null, null, -1, null);
	}

	/**
	 * PKCS#12ファイルからキーストアを取得する
	 *
	 * @param path 証明書ファイルのパス
	 * @param password 証明書のパスワード
	 * @return キーストア（鍵は空のパスワードで格納）. 読み込めない場合は null
	 */
	public static KeyStore getKeyStore(String path, String password) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
			// A null password throws here and, like a missing file or a wrong password, ends in
			// the catch with null.
			keyStore.load(in, password.toCharArray());
			// ClientAuthenticationSSLSocketFactory reads the keys with an empty password, as the
			// key chain's store has them, so each key is put back under an empty password.
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				if (keyStore.isKeyEntry(alias)) {
					// setKeyEntry on the same alias replaces the entry: the key is read with the
					// file password and stored again with an empty one.
					keyStore.setKeyEntry(alias, keyStore.getKey(alias, password.toCharArray()), new char[0],
							keyStore.getCertificateChain(alias));
				}
			}
			return keyStore;
		} catch (Exception e) {
			Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			return null;
		} finally {
			// The stream is closed on success and on failure alike, and an error from close is
			// ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * システムのキーチェーンからキーストアを取得する
	 *
	 * The private key and its chain are put under the alias, with an empty entry password.
	 *
	 * @param context コンテキスト
	 * @param alias 証明書の別名
	 * @return キーストア. 別名が無い場合や取得できない場合は null
	 */
	public static KeyStore getKeyStore(Context context, String alias) {
		// A null alias returns null before any key chain call is made.
		if (alias == null) {
			return null;
		}
		try {
			PrivateKey privateKey = KeyChain.getPrivateKey(context, alias);
			X509Certificate[] chain = KeyChain.getCertificateChain(context, alias);
			KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE_PKCS12);
			// load(null, null) creates an empty store; setKeyEntry would fail on a store that was
			// never loaded.
			keyStore.load(null, null);
			keyStore.setKeyEntry(alias, privateKey, new char[0], chain);
			return keyStore;
		} catch (Exception e) {
			Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			return null;
		}
	}

	/**
	 * PKCS#12ファイルの証明書チェーンからトラストストアを取得する
	 *
	 * @param path 証明書ファイルのパス
	 * @param password 証明書のパスワード
	 * @return トラストストア. 読み込めない場合は null
	 */
	public static KeyStore getTrustStore(String path, String password) {
		KeyStore keyStore = getKeyStore(path, password);
		if (keyStore == null) {
			return null;
		}
		try {
			Enumeration<String> aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// Only the chain of the first key entry is used; a file with no key entry gives
				// null.
				if (keyStore.isKeyEntry(alias)) {
					return createTrustStore(keyStore.getCertificateChain(alias));
				}
			}
		} catch (Exception e) {
			Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
		}
		return null;
	}

	/**
	 * システムのキーチェーンの証明書チェーンからトラストストアを取得する
	 *
	 * @param context コンテキスト
	 * @param alias 証明書の別名
	 * @return トラストストア. 別名が無い場合や取得できない場合は null
	 */
	public static KeyStore getTrustStore(Context context, String alias) {
		if (alias == null) {
			return null;
		}
		try {
			// If the key chain returns no chain, createTrustStore fails on it and the catch
			// returns null.
			return createTrustStore(KeyChain.getCertificateChain(context, alias));
		} catch (Exception e) {
			Log.w(CertificateUtils.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
			return null;
		}
	}

	/**
	 * 証明書チェーンの各証明書を信頼済みとして登録したトラストストアを作成する
	 */
	private static KeyStore createTrustStore(Certificate[] chain) throws Exception {
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		for (int i = 0; i < chain.length; i++) {
			// Entries are named cert0, cert1 and so on in chain order, so a three-certificate
			// chain gives cert0 to cert2.
			trustStore.setCertificateEntry("cert" + i, chain[i]);
		}
		return trustStore;
	}
}
