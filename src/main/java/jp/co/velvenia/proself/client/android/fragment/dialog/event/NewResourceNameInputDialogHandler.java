/*
 * Validates a rename of an existing resource through the shared name-input handler base and, when
 * the name is valid, asks the resource list fragment to rename the resource. The original name is
 * passed to the base, which lets a local file change only the case of its name. An invalid name
 * shows an error dialog and then reopens the rename dialog for the same resource.
 */
package jp.co.velvenia.proself.client.android.fragment.dialog.event;

import android.os.Handler;

import java.util.List;

import jp.co.velvenia.proself.client.android.data.LocalResource;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.event.base.AbstResourceNameInputDialogHandler;
import jp.co.velvenia.proself.client.android.util.PathUtils;

/**
 * 新規名入力ダイアログの選択イベントハンドラ。<br>
 *
 */
public class NewResourceNameInputDialogHandler extends AbstResourceNameInputDialogHandler {

	private final IResource resource;

	public NewResourceNameInputDialogHandler(AbstTaskFragment fragment, IResource resource) {
		// resource is dereferenced here, so it must not be null.
		super(fragment, resource.getName());
		this.resource = resource;
	}

	@Override
	protected boolean existsSameName(String newName, List<String> allNames, boolean isDirectory) {
		// Example: for a LocalResource named Report.txt, the new name report.txt returns false at
		// once and never reaches the PathUtils check.
		if (resource instanceof LocalResource) {
			//ローカルは元の名前と大文字小文字の違いのみの場合は同名チェックをしない
			if (newName.equalsIgnoreCase(baseName)) {
				return false;
			}
		}
		// Non-local resources, and local names that differ by more than case, use the plain
		// PathUtils check.
		return PathUtils.existsSameName(newName, allNames, isDirectory);
	}

	@Override
	protected void onValidResult(String newName) {
		((AbstResourceListFragment) fragment).rename(resource, newName);
	}

	@Override
	protected void onInvalidResult(int messageId) {
		// The nested handler reuses the folder-handler name, but it reopens the rename dialog for
		// this resource.
		fragment.showErrorDialog(messageId,
				new ReInputNewFolderNameHandler(), "invalid_name_dialog");
	}

	/**
	 * 不正な名前入力の場合のエラーダイアログ選択
	 *
	 */
	class ReInputNewFolderNameHandler implements AbstDialogFragment.DialogListener<Void> {

		@Override
		public void onPositiveClick(Void result) {
			//名前入力ダイアログ再表示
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
		 * Posting defers the reopen until the error dialog has closed, and passing the same
		 * resource keeps the rename aimed at the original item.
		 */
		private void onClose() {
			//名前入力ダイアログ再表示（閉じた後に実行させるためPostする）
			new Handler().post(new Runnable() {

				@Override
				public void run() {
					((AbstResourceListFragment) fragment).showNewResourceNameInputDialog(resource);
				}
			});
		}
	}

}
