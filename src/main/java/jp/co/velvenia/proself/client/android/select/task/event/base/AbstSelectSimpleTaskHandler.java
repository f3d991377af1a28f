/*
 * Handles the Boolean result of a finished task: it closes the fragment's progress dialog, then
 * shows a success dialog or takes one of three failure paths. Messages come from the
 * was_successful, was_failed and was_failed_with_http_response templates, with the stored resId as
 * an argument. The base class's dialog-message hooks are routed to these builder methods, so a
 * subclass changes the wording by overriding a builder. The dialog click and cancel callbacks do
 * nothing here.
 */
package jp.co.velvenia.proself.client.android.select.task.event.base;

import java.net.SocketTimeoutException;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * タスクを実行するイベント処理抽象基底クラス
 */
public abstract class AbstSelectSimpleTaskHandler extends AbstSelectSimpleTaskFragmentHandler implements
		AbstProselfTask.OnTaskExecutedListener<Boolean>{
	/** 文字列参照ID */
	protected int resId = -1;

	/**
	 * コンストラクタ。
	 * @param fragment 結果表示を行う表示フラグメント
	 * @param resId 文字列参照ID
	 */
	public AbstSelectSimpleTaskHandler(AbstSelectResourceListFragment fragment,
			final int resId){
		super(fragment);
		// Stored once so that every message built by the no-argument builders uses the same id.
		this.resId = resId;
	}

	/**
	 * タスクの実行終了時にコールされる。
	 * @param task	終了したタスク
	 * @param result 実行結果(true=成功)
	 */
	public void onTaskExecuted(AbstProselfTask task, Boolean result) {
		((AbstSelectResourceListFragment)fragment).dismissProgressDialog();

		// A failure is classified in this order. A login failure whose cause is a
		// SocketTimeoutException goes to onFailed. Next, a non-null status list with an error
		// status other than -1 gives a message containing that status. Anything else gets the
		// generic failure message.
		if(result.equals(true)){
			//成功
			showSuccessDialog();
		}else if(result.equals(false)){
			//失敗

			//タイムアウトは独自エラー
			if(task != null && task.getFailedProselfLoginException() != null
					&& task.getFailedProselfLoginException().getCause() instanceof SocketTimeoutException){
				onFailed(task);
			}else if(task != null && task.getErrorStatuses() != null && task.getErrorStatus() != -1){
				showErrorDialog(task.getErrorStatus());
			}else{
				showErrorDialog();
			}
		}
	}

	/**
	 * 成功ダイアログに表示するメッセージを取得する。
	 * @param resId 文字列参照ID
	 * @return 成功ダイアログに表示するメッセージ
	 */
	protected String getSuccessString(final int resId){
		// Uses the id passed in instead of the field, so a caller can build a message for another
		// id with the same template.
		return getString(R.string.was_successful, resId);
	}

	/**
	 * 失敗ダイアログに表示するメッセージを取得する。
	 * @param resId 文字列参照ID
	 * @return 失敗ダイアログに表示するメッセージ
	 */
	protected String getFailedString(final int resId){
		return getString(R.string.was_failed, resId);
	}

	/**
	 * 失敗ダイアログに表示するメッセージを取得する。
	 * @param resId 文字列参照ID
	 * @param errorStatus HTTPエラーコード
	 * @return 失敗ダイアログに表示するメッセージ
	 */
	protected String getFailedStringWith(final int resId, final int errorStatus){
		return getString(R.string.was_failed_with_http_response, resId, errorStatus);
	}

	/**
	 * 成功ダイアログに表示するメッセージを取得する。
	 * @return 成功ダイアログに表示するメッセージ
	 */
	protected String getSuccessString(){
		return getString(R.string.was_successful, resId);
	}

	/**
	 * 失敗ダイアログに表示するメッセージを取得する。
	 * @return 失敗ダイアログに表示するメッセージ
	 */
	protected String getFailedString(){
		return getString(R.string.was_failed, resId);
	}

	/**
	 * 失敗ダイアログに表示するメッセージを取得する。
	 * @param errorStatus HTTPエラーコード
	 * @return 失敗ダイアログに表示するメッセージ
	 */
	protected String getFailedStringWith(final int errorStatus){
		return getString(R.string.was_failed_with_http_response, resId, errorStatus);
	}

	/**
	 * The dialog hooks below go through the overridable builders rather than calling getString
	 * directly.
	 */
	@Override
	protected String getSuccessDialogMessage() {
		return getSuccessString();
	}

	@Override
	protected String getFailedDialogMessage() {
		return getFailedString();
	}

	@Override
	protected String getFailedDialogMessage(final int errorStatus) {
		return getFailedStringWith(errorStatus);
	}

	/**
	 * Dialog button and cancel events have no effect here; subclasses may override them.
	 */
	@Override
	public void onNegativeClick(Void arg0) {
	}

	@Override
	public void onPositiveClick(Void arg0) {
	}

	@Override
	public void onCancel() {
	}
}
