/*
 * Shows a dialog built from the auth-info input layout and returns what was typed as a two-element
 * String array, with the user ID first and the password second.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * ユーザ入力ダイアログを表示する
 */
public class SelectAuthInfoInputDialogFragment extends AbstDialogFragment<String[]> {

	/**
	 * コンストラクター
	 */
	public SelectAuthInfoInputDialogFragment(){
	}

	/**
	 * インスタンス取得
	 */
	public static SelectAuthInfoInputDialogFragment newInstance() {
		SelectAuthInfoInputDialogFragment fragment = new SelectAuthInfoInputDialogFragment();
		// Passes two string resources and the auth-info input layout. The proxy variant uses the
		// same layout, so both depend on it having the user and password fields.
		fragment.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_auth_info_input);

		return fragment;
	}

	/**
	 * UI初期化
	 * @param inflater レイアウトinflater
	 */
	@Override
	protected void initView(View view, Bundle savedInstanceState, LayoutInflater inflater) {
		setStringToEditText(R.id.user);
	}
	
	/**
	 * 入力をString型の配列として返す
	 * @param ok ok(true)/cancel(false) が押されたかを表す値
	 * @return ユーザID、パスワードのString型の配列
	 */
	@Override
	protected String[] getResult(boolean ok) {
		// Starts as {null, null}, so a cancel yields an array of two nulls rather than null
		// itself.
		String[] strArray = {null, null};
		if (ok) {
			strArray[0] = getStringFromEditText(R.id.user);
			strArray[1] = getStringFromEditText(R.id.password);
		}
		return strArray;
	}
}
