/*
 * Validates a new folder name through the shared name-input handler base and, when the name is
 * valid, asks the resource list fragment to create the directory. An invalid name opens an error
 * dialog whose OK or cancel reopens the folder name dialog, so the user can retry.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import android.os.Handler;

import java.util.List;

import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstResourceNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.util.PathUtils;

/**
 * 新規フォルダ名入力ダイアログの選択イベントハンドラ。<br>
 *
 */
public class NewFolderNameInputDialogHandler extends AbstResourceNameInputDialogHandler {

	public NewFolderNameInputDialogHandler(AbstTaskFragment fragment) {
		// A new folder has no original name, so null is passed as the base name.
		super(fragment, null);
	}

	/**
	 * Defers directly to PathUtils, with no exception for any existing name.
	 */
	@Override
	protected boolean existsSameName(String newName, List<String> allNames, boolean isDirectory) {
		return PathUtils.existsSameName(newName, allNames, isDirectory);
	}

	@Override
	protected void onValidResult(String newName) {
		((AbstResourceListFragment) fragment).makeDirectory(newName);
	}

	@Override
	protected void onInvalidResult(int messageId) {
		// Uses the tag invalid_name_dialog, the same tag the rename handler uses.
		fragment.showErrorDialog(messageId,
				new ReInputNewFolderNameHandler(), "invalid_name_dialog");
	}

	/**
	 * 不正なフォルダ名入力の場合のエラーダイアログ選択
	 *
	 */
	class ReInputNewFolderNameHandler implements AbstDialogFragment.DialogListener<Void> {

		@Override
		public void onPositiveClick(Void result) {
			//フォルダ作成ダイアログ再表示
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
		 * Posting the reopen lets the error dialog close before the folder name dialog is shown
		 * again.
		 */
		private void onClose() {
			//フォルダ作成ダイアログ再表示（閉じた後に実行させるためPostする）
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					((AbstResourceListFragment) fragment).showNewFolderNameInputDialog();
				}
			});
		}
	}

}
