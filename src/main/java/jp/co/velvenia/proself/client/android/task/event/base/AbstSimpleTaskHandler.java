/*
 * Base handler for a background task that reports a Boolean result and turns it into a success or
 * error dialog on a resource-list fragment. onTaskExecuted first closes the progress dialog, then
 * picks a branch. On success it clears the shared static connection-failure flag on
 * RepositoryResourceListFragment. On failure it either hands a timed-out login to onFailed or
 * shows an error message. The message hooks build their text from the resource-type string id held
 * in resId.
 */
package jp.co.velvenia.proself.client.android.task.event.base;

import java.net.SocketTimeoutException;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public abstract class AbstSimpleTaskHandler extends AbstSimpleTaskFragmentHandler implements
		AbstProselfTask.OnTaskExecutedListener<Boolean> {

	/**
	 * String resource id of the resource type (folder or file). ex.Folder
	 */
	protected int resId = -1;

	/**
	 * resId is the string resource id of the resource type, passed as the format argument to every
	 * message built below.
	 */
	public AbstSimpleTaskHandler(AbstResourceListFragment fragment, int resId) {
		super(fragment);
		this.resId = resId;
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, Boolean result) {
		((AbstResourceListFragment)fragment).dismissProgressDialog();
		// Only the TRUE and FALSE branches act; any other outcome shows no dialog.
		if (result.equals(Boolean.TRUE)) {
			// Reset cannotConnectServer flag
			RepositoryResourceListFragment.cannotConnectServerFlag = false;

			showSuccessDialog();
		} else if (result.equals(Boolean.FALSE)) {
			// RETRY CASE
			if(task!=null&&task.getFailedProselfLoginException()!=null&&task.getFailedProselfLoginException().getCause() instanceof SocketTimeoutException){
				// Only a login failure whose cause is a SocketTimeoutException takes this path,
				// and it skips the error dialog.
				onFailed(task);		//Try again
				return;
			}

			// An error status of -1 counts as "no HTTP status", so the generic message is used. A
			// status of 404 would instead flow through getFailedDialogMessage(404) into
			// was_failed_with_http_response with resId and 404.
			if (task!=null&&task.getErrorStatuses()!=null&&task.getErrorStatus()!=-1) {
				showErrorDialog(task.getErrorStatus());
			} else {
				showErrorDialog();
			}
		}
	}




	/**
	 * These overloads take the resource id explicitly, while the no-argument forms below use the
	 * field.
	 */
	protected String getSuccessString(int resId) {
		// ex. Preferences save was successful.
		return getString(R.string.was_successful, resId);
	}
	protected String getFailedString(int resId) {
		// ex. Preferences save was failed.
		return getString(R.string.was_failed, resId);
	}

	protected String getFailedStringWith(int resId, int statusCode) {
		// ex. Preferences save was failed. Http response (%d).
		return getString(R.string.was_failed_with_http_response, resId, statusCode);
	}



	protected String getSuccessString() {
		return getString(R.string.was_successful, resId);
	}
	protected String getFailedString() {
		return getString(R.string.was_failed, resId);
	}
	protected String getFailedStringWith(int statusCode) {
		return getString(R.string.was_failed_with_http_response, resId, statusCode);
	}


	/**
	 * The dialog-message hooks delegate to the no-argument string builders, so a subclass can
	 * replace either the hook or the builder.
	 */
	@Override
	protected String getSuccessDialogMessage() {
		// ex. Saving preferences was successful.
		String msg = getSuccessString();
		return msg;
	}

	@Override
	protected String getFailedDialogMessage() {
		// ex. Saving preferences was failed.
		String msg = getFailedString();
		return msg;
	}

	@Override
	protected String getFailedDialogMessage(int statusCode) {
		// ex. Saving preferences was failed.\n Http Error (%d)
		String msg = getFailedStringWith(statusCode);
		return msg;
	}

	/* DialogListener */

	@Override
	public void onPositiveClick(Void data) {
	}

	@Override
	public void onNegativeClick(Void data) {
	}

	@Override
	public void onCancel() {
	}

}
