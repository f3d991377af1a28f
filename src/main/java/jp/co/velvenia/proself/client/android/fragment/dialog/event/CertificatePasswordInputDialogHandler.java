/*
 * Checks a client certificate password from an input dialog by trying to open the certificate file
 * with it, then either hands the password to the preference fragment or shows an error dialog.
 * Closing that error dialog by OK or cancel reopens the password input dialog. This loops until a
 * password opens the file or the input dialog itself is dismissed without confirming.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import android.os.Handler;

import java.security.KeyStore;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryPreferenceFragment;
import jp.co.velvenia.proself.client.android.util.CertificateUtils;

/**
 * 証明書パスワード入力ダイアログの選択イベントハンドラ。<br>
 *
 */
public class CertificatePasswordInputDialogHandler implements AbstDialogFragment.DialogListener<String> {

	private final RepositoryPreferenceFragment fragment;
	private final String filePath;

	public CertificatePasswordInputDialogHandler(RepositoryPreferenceFragment fragment, String filePath) {
		this.fragment = fragment;
		this.filePath = filePath;
	}

	@Override
	public void onCancel() {
		//NOP
	}

	@Override
	public void onNegativeClick(String result) {
		//NOP
	}

	@Override
	public void onPositiveClick(String password) {
		// A null result counts as an invalid password, and the file is not read.
		if (password == null) {
			//不正なパスワード
			onInvalidResult(R.string.invalid_password);
		} else {
			//有効ならOKイベントを呼び出す
			int result = validate(password);
			if (result == 0) {
				onValidResult(password);
			} else {
				//無効ならダイアログを再表示
				onInvalidResult(result);
			}
		}
	}

	/**
	 * クライアント証明書のパスワード検証。<br>
	 * @param password		パスワード
	 * @return				0以外：エラーメッセージID
	 */
	private int validate(String password) {
		// Returns 0 when CertificateUtils.getKeyStore yields a KeyStore for filePath; any null
		// result, whatever its cause, maps to the import_failure message ID.
		int messageId = 0;
		KeyStore keyStore = CertificateUtils.getKeyStore(filePath, password);
		if (keyStore == null) {
			messageId = R.string.import_failure;
		}
		return messageId;
	}

	/**
	 * 有効なパスワードだった場合の処理。<br>
	 */
	protected void onValidResult(String password) {
		fragment.onInputPassword(password);
	}

	/**
	 * 無効なパスワードだった場合の処理。<br>
	 */
	protected void onInvalidResult(int messageId) {
		fragment.showErrorDialog(messageId,
				new ReInputCertificatePasswordHandler(), "error_dialog");
	}

	/**
	 * 不正なパスワード入力の場合のエラーダイアログ選択
	 *
	 */
	class ReInputCertificatePasswordHandler implements AbstDialogFragment.DialogListener<Void> {

		@Override
		public void onPositiveClick(Void result) {
			//パスワード入力ダイアログ再表示
			onClose();
		}

		@Override
		public void onCancel() {
			onClose();
		}

		@Override
		public void onNegativeClick(Void result) {
			//NOP
		}


		/**
		 * Posting the reopen lets the error dialog finish closing before the input dialog appears
		 * again.
		 */
		private void onClose() {
			//パスワード入力ダイアログ再表示（閉じた後に実行させるためPostする）
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					fragment.showCertificatePasswordInputDialog();
				}
			});
		}
	}

}
