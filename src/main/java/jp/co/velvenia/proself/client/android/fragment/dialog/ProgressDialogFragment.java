/*
 * Modal progress dialog built from a layout only. newInstance passes -1 for the title and message
 * ids, removes the standard buttons and marks the dialog modal. It produces no result, since
 * getResult returns null, and its view needs no setup.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * プログレス用ダイアログフラグメントクラス.
 */
public class ProgressDialogFragment extends AbstDialogFragment<Void> {
	/**
	 * インスタンスの取得.
	 * 
	 * @return インスタンス
	 */
	public static ProgressDialogFragment newInstance() {
		ProgressDialogFragment instance = new ProgressDialogFragment();
		instance.setArguments(-1, -1, R.layout.view_fragment_dialog_progress);
		// Without standard buttons, the dialog offers no way for the user to close it.
		instance.setButtonNone();
		instance.setModal();
		return instance;
	}

	@Override
	protected Void getResult(final boolean isPositive) {
		return null;
	}

	@Override
	protected void initView(final View view, final Bundle arguments, final LayoutInflater inflater) {
		/* Do nothing */
	}
}
