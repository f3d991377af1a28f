/*
 * Four-way overwrite prompt (yes, no, overwrite all, cancel) whose buttons come from a layout
 * rather than the standard dialog buttons. Each layout button reports its own view id through
 * listener.onPositiveClick and then dismisses. getResult always answers R.id.cancel.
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
public class OverwriteConfirmDialogFragment extends AbstDialogFragment<Integer> {
	/**
	 * インスタンスの取得.
	 * @param filename ファイル名
	 * @return インスタンス
	 */
	public static OverwriteConfirmDialogFragment newInstance(final String filename) {
		final OverwriteConfirmDialogFragment instance = new OverwriteConfirmDialogFragment();
		final Bundle arguments = new Bundle();
		arguments.putInt("view_id", R.layout.view_fragment_dialog_overwrite_confirm);
		arguments.putInt("title_id", R.string.confirm);
		arguments.putString("message", filename);
		// setButtonNone means the choices come only from the four buttons in the layout.
		instance.setButtonNone();
		instance.setArguments(arguments);
		return instance;
	}

	@Override
	protected void initView(final View view, final Bundle savedInstanceState, final LayoutInflater inflater) {
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a click neither reports nor dismisses, so the dialog stays
				// open.
				if (listener != null) {
					// Even "no" and "cancel" go through onPositiveClick; the caller tells the
					// buttons apart by id, so tapping "overwrite all" passes R.id.overwrite_all.
					listener.onPositiveClick(v.getId());
					dismiss();
				}
			}
		};
		view.findViewById(R.id.yes).setOnClickListener(clickListener);
		view.findViewById(R.id.no).setOnClickListener(clickListener);
		view.findViewById(R.id.overwrite_all).setOnClickListener(clickListener);
		view.findViewById(R.id.cancel).setOnClickListener(clickListener);
	}
	
	@Override
	protected Integer getResult(final boolean isPositive) {
		// The result is fixed regardless of isPositive.
		return R.id.cancel;
	}
}
