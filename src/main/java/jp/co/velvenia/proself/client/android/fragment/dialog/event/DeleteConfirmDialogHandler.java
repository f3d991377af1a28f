/*
 * Deletes the items selected in a resource list once the user confirms; cancel and the negative
 * button do nothing.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstDialogHandler;

/**
 * 削除確認ダイアログの選択イベントハンドラ。<br>
 *
 */
public class DeleteConfirmDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Void> {

	/**
	 * The constructor stores the caller's list reference, so changes made to that list before
	 * confirmation are what gets deleted.
	 */
	private final ArrayList<IRowItem> itemList;

	/**
	 * コンストラクタ。<br>
	 * @param fragment			対象フラグメント
	 * @param itemList			選択したアイテムリスト
	 */
    public DeleteConfirmDialogHandler(AbstTaskFragment fragment, ArrayList<IRowItem> itemList) {
		super(fragment);
		this.itemList = itemList;
	}

	@Override
	public void onCancel() {
		//NOP
	}

	@Override
	public void onNegativeClick(Void result) {
		//NOP
	}

	/**
	 * The inherited fragment must be an AbstResourceListFragment, or this cast fails.
	 */
	@Override
	public void onPositiveClick(Void result) {
		((AbstResourceListFragment) fragment).delete(itemList);
	}

}
