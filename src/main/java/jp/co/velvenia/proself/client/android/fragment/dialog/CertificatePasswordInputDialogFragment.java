/*
 * Asks only for a certificate password and returns the text of the password field on a positive
 * answer, or null otherwise. newInstance supplies just a layout id, the title comes from
 * initTitle, and initMessage is overridden so that no message is shown.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * 証明書パスワード入力用ダイアログフラグメントクラス.
 */
public class CertificatePasswordInputDialogFragment extends AbstDialogFragment<String> {
	/**
	 * インスタンスの取得.
	 * 
	 * @return インスタンス
	 */
	public static CertificatePasswordInputDialogFragment newInstance() {
		CertificatePasswordInputDialogFragment instance = new CertificatePasswordInputDialogFragment();
		Bundle arguments = new Bundle();
		// Only "view_id" goes into the bundle; the title is set directly in initTitle instead of
		// through an id in the arguments.
		arguments.putInt("view_id", R.layout.view_fragment_dialog_certificate_password_input);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	protected void initView(View view, Bundle savedInstanceState, LayoutInflater inflater) {
		/* Do nothing */
	}

	@Override
	protected String getResult(boolean isPositive) {
		return isPositive ? getStringFromEditText(R.id.password) : null;
	}

	@Override
	protected void initMessage(AlertDialog.Builder builder, Bundle arguments) {
		/* Override and do nothing */
	}
	
	@Override
	protected void initTitle(AlertDialog.Builder builder, Bundle arguments) {
		builder.setTitle(R.string.input_password_of_certificate);
	}
}
