/*
 * Sets up the same title, message and auth-info layout as the credential dialog and returns {user,
 * password}, or {null, null} when not confirmed. Unlike AuthInfoInputDialogFragment, it leaves the
 * fields empty and listens for no broadcasts.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * 認証情報入力用ダイアログフラグメントクラス.
 */
public class ConfirmDialogFragment extends AbstDialogFragment<String[]> {
	/**
	 * インスタンスの取得.
	 * 
	 * @return インスタンス
	 */
	public static ConfirmDialogFragment newInstance() {
		final ConfirmDialogFragment instance = new ConfirmDialogFragment();
		instance.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_auth_info_input);
		return instance;
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState, LayoutInflater inflater) {
	}

	@Override
	protected String[] getResult(boolean isPositive) {
		// Index 0 holds the user field and index 1 holds the password field; both stay null on a
		// negative answer.
		String[] result = {null, null};
		if (isPositive) {
			result[0] = getStringFromEditText(R.id.user);
			result[1] = getStringFromEditText(R.id.password);
		}
		return result;
	}
}
