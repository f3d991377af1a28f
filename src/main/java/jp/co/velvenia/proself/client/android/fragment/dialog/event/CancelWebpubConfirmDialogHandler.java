/*
 * Handles the answer to the dialog that confirms stopping web publication. Only the positive
 * button acts: it asks the resource list fragment to cancel publication for the resource captured
 * at construction.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import jp.co.velvenia.proself.client.android.data.RepositoryResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstDialogHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;

/**
 * 公開停止確認ダイアログの選択イベントハンドラ。<br>
 *
 */
public class CancelWebpubConfirmDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Void> {

	/**
	 * Held until confirmation, then cast to RepositoryResource for its path and public address.
	 */
	private final IResource resource;

	/**
	 * コンストラクタ。<br>
	 * @param fragment		対象フラグメント
	 * @param resource		公開停止対象のファイル
	 */
	public CancelWebpubConfirmDialogHandler(AbstTaskFragment fragment, IResource resource) {
		super(fragment);
		this.resource = resource;
	}

	@Override
	public void onCancel() {
		//NOP
	}

	@Override
	public void onNegativeClick(Void result) {
		//NOP
	}

	@Override
	public void onPositiveClick(Void result) {
		// Both casts assume a RepositoryResourceListFragment and a RepositoryResource; anything
		// else throws ClassCastException here.
		RepositoryResourceListFragment f = (RepositoryResourceListFragment) fragment;
		RepositoryResource r = (RepositoryResource) resource;
		f.cancelWebpub(r.getPath(), r.getPublicAddress());
	}

}
