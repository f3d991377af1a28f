/*
 * Handles the result of the new-folder name dialog. A name that passes the base class's check is
 * passed to makeDirectory on the fragment. A rejected name shows an error dialog whose OK or
 * cancel reopens the name input, so each rejected name leads back to the input dialog.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog.event;

import android.os.Handler;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.base.AbstSelectResourceNameInputDialogHandler;

/**
 * ユーザ入力ダイアログからのイベントを処理する。
 * 今回のインスタンス生成時にはパラメータ（ファイル名など）はない
 */
public class SelectNewFolderNameInputDialogHandler extends AbstSelectResourceNameInputDialogHandler {

	/**
	 * コンストラクター
	 * @param fragment ダイアログを表示したフラグメント
	 */
	public SelectNewFolderNameInputDialogHandler(AbstSelectTaskFragment fragment){
		// No initial name is passed. The callbacks cast the fragment to
		// AbstSelectResourceListFragment, so it must be one.
		super(fragment, null);
	}
	
	/**
	 * 入力フォルダ名チェックOK時処理
	 * @param newFolderName 作成するフォルダ名
	 */
	@Override
	protected void onValidResult(String newFolderName){
		((AbstSelectResourceListFragment) fragment).makeDirectory(newFolderName);
	}
	
	/**
	 * 入力フォルダ名チェックNG時処理
	 * @param messageResId エラーメッセージリソースID
	 */
	@Override
	protected void onInvalidResult(int messageResId) {
		// The error dialog is shown with the tag "invalid_name_dialog" and the inner listener
		// below, which reopens the name input.
		fragment.showErrorDialog(messageResId, new ReInputNewFolderNameHandler(), "invalid_name_dialog");
	}
	
	/**
	 * 新規フォルダ入力ダイアログに戻る処理
	 */
	class ReInputNewFolderNameHandler implements AbstDialogFragment.DialogListener<Void> {

		/**
		 * OKボタン時処理<br>
		 */
		@Override
		public void onPositiveClick(Void result) {
			// Reopening is posted through a new Handler, so showNewFolderNameInputDialog runs in a
			// later message on the current thread's looper, after this callback has returned.
			onClose();
		}
		
		/**
		 * キャンセルボタン時処理<br>
		 */
		@Override
		public void onCancel(){
			onClose();
		}
		
		/**
		 * フォルダ名入力ダイアログに戻す
		 */
		private void onClose() {
			(new Handler()).post(new Runnable() {
				/**
				 * 実行処理
				 */
				@Override
				public void run() {
					((AbstSelectResourceListFragment) fragment).showNewFolderNameInputDialog();	
				}
			});
		}
		
		/**
		 * NG値時処理
		 */
		@Override
		public void onNegativeClick(Void result) {}
	}
}
