/*
 * Reacts to the SD card description dialog. OK asks the fragment to request SD card access through
 * SDPermissionChecker; the negative button and cancel do nothing further.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog.event;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.select.fragment.dialog.event.base.AbstSelectDialogHandler;

/**
 * SDカード書き込み権限に関するメッセージダイアロ表示し記入ボタンをクリックした場合の設定処理
 */
public class SelectSdcardDescriptionDialogHandler extends AbstSelectDialogHandler implements AbstDialogFragment.DialogListener<Boolean> {

	/**
	 * Set only when the fragment implements SDPermissionChecker and null otherwise, so
	 * onPositiveClick requires a fragment that implements it.
	 */
	SDPermissionChecker checkerFragment;

	/**
	 * Implemented by the fragment that starts the SD card access request when OK is clicked.
	 */
	public interface SDPermissionChecker {

		void requestSdcardAccessPermission();
	}
    /**
     * コンストラクター<br>
     * @param fragment フラグメント
     */
    public SelectSdcardDescriptionDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);

		if (fragment instanceof SDPermissionChecker)
		{
			checkerFragment = (SDPermissionChecker)fragment;
		}
    }
    
    /**
     * ダイアログ起動後の「OK」ボタン押下時の処理
     */
    @Override
    public void onPositiveClick(Boolean result) {
		// 権限設定画面の起動
		checkerFragment.requestSdcardAccessPermission();
	}

    /**
     * ダイアログ起動後の「キャンセル」ボタンクリック時の処理
     */
    @Override
    public void onNegativeClick(Boolean result) {
    	// Routed to onCancel, which is empty, so declining performs no action.
    	onCancel();
    }
    
    /**
     * ダイアログのキャンセル時処理
     */
    @Override
    public void onCancel() {
    }
}
