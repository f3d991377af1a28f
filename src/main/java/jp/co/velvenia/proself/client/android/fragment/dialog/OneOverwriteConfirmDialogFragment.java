/*
 * Two-way overwrite confirmation that uses the file name as its message under a "confirm" title,
 * with no custom layout. getResult maps a positive answer to R.id.yes and anything else to
 * R.id.no.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * 上書き確認ダイアログフラグメントクラス.
 */
public class OneOverwriteConfirmDialogFragment extends AbstDialogFragment<Integer> {
	/**
	 * インスタンスの取得.
	 * @param filename ファイル名
	 * @return インスタンス
	 */
	public static OneOverwriteConfirmDialogFragment newInstance(final String filename) {
		final OneOverwriteConfirmDialogFragment instance = new OneOverwriteConfirmDialogFragment();
		final Bundle arguments = new Bundle();
		arguments.putInt("title_id", R.string.confirm);
		// The file name goes under "message" as a string, not as a "message_id" resource.
		arguments.putString("message", filename);
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	protected void initView(final View view, final Bundle savedInstanceState, final LayoutInflater inflater) {
		/* Do nothing */
	}
	
	@Override
	protected Integer getResult(final boolean isPositive) {
		if (isPositive) {
			// The result values are view ids, the same ones that OverwriteConfirmDialogFragment
			// reports for its yes and no buttons.
			return R.id.yes;
		} else {
			return R.id.no;
		}
	}
}
