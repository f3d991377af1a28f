/*
 * Base handler for a web-publication task whose result is the public address, or null on failure.
 * onTaskExecuted closes the progress dialog and reports the address to the fragment. On success it
 * shows a non-cancelable dialog with the address and records that dialog, the address and resId on
 * the fragment. On failure it either passes a timed-out login to onFailed or shows an error under
 * the web-publication-error title. A nested listener finishes the fragment when its dialog is
 * confirmed or cancelled.
 */
package jp.co.velvenia.proself.client.android.task.event.base;

import android.app.Dialog;

import java.net.SocketTimeoutException;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstWebpubPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.WebpubDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public abstract class AbstWebpubTaskHandler extends
		AbstSimpleTaskFragmentHandler implements
		AbstProselfTask.OnTaskExecutedListener<String> {

	/**
	 * String resource id of the resource type (folder or file). ex.Folder
	 */
	protected int resId;

	public AbstWebpubTaskHandler(AbstTaskFragment fragment, int resId) {
		super(fragment);
		this.resId = resId;
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, String publicAddress) {

		// The cast assumes the host fragment is an AbstWebpubPreferenceFragment.
		AbstWebpubPreferenceFragment f = (AbstWebpubPreferenceFragment)fragment;

		f.dismissProgressDialog();
		// onTaskFinished runs on both outcomes, before any dialog is shown, and gets null on
		// failure.
		f.onTaskFinished(publicAddress);
		if(publicAddress!=null){
			showSuccessDialog(publicAddress);

			// Reset cannotConnectServer flag
			RepositoryResourceListFragment.cannotConnectServerFlag = false;
		}else{
			if(task.getFailedProselfLoginException()!=null&&task.getFailedProselfLoginException().getCause() instanceof SocketTimeoutException){
				onFailed(task);		//Try again
				return;
			}

			if (task.getErrorStatuses()!=null&&task.getErrorStatus()!=-1) {
				showErrorDialog(task.getErrorStatus());
			} else {
				showErrorDialog();
			}
		}
	}

	protected void showSuccessDialog(String address) {
		String message = getSuccessDialogMessage(address);
		// setCancelable(false) keeps the back key and outside touches from closing the dialog.
		Dialog dialog  = WebpubDialogFragment.newInstance(fragment.getActivity(), fragment, address, message);
		dialog.setCancelable(false);
		dialog.show();
		
		// Storing the dialog, address and resId lets the fragment reach the open publication
		// dialog and its data later.
		if (fragment instanceof AbstWebpubPreferenceFragment) {
			AbstWebpubPreferenceFragment f = (AbstWebpubPreferenceFragment) fragment;
			f.webpubDialog = dialog;
			f.publicAddress = address;
			f.resId = resId;
		}

	}
	
	/**
	 * Both error overloads share the web-publication-error title and the "error_dialog" tag,
	 * differing only in whether the HTTP status enters the message.
	 */
	@Override
	protected void showErrorDialog() {
		String message = getFailedDialogMessage();
		fragment.showErrorDialog(R.string.web_publication_error, message, "error_dialog");
	}
	
	@Override
	protected void showErrorDialog(int errorStatus) {
		String message = getFailedDialogMessage(errorStatus);
		fragment.showErrorDialog(R.string.web_publication_error, message, "error_dialog");
	}

	/**
	 * Unlike the failure messages, resId is resolved to its text here before being formatted
	 * together with the address.
	 */
	protected String getSuccessDialogMessage(String address) {
		// ex. Creating web publication for folder 'TEST' was successful. As a
		// publication address, you can use 'http://XXXX.YYYY.ZZZZ'
		return fragment.getString(R.string.was_created_successfully_publication_address,
				getString(resId), address);
	}

	/**
	 * The success path here goes through the address-taking overload, so this form returns no
	 * text.
	 */
	@Override
	protected String getSuccessDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage() {
		// ex. Web publication for folder 'TEST' was failed.
		return getString(R.string.was_failed, resId);
	}

	@Override
	protected String getFailedDialogMessage(int statusCode) {
		// ex. Web publication for folder 'TEST' was failed.\n Http Error (%d)
		return getString(R.string.was_failed_with_http_response, resId, statusCode);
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

	/**
	 * Both confirming and cancelling finish the host fragment with true, while the negative button
	 * leaves it open.
	 */
	public class FinishFragmentHandler implements AbstDialogFragment.DialogListener<Void> {

		@Override
		public void onPositiveClick(Void data) {
			fragment.finishFragment(true);
		}

		@Override
		public void onNegativeClick(Void data) {
		}

		@Override
		public void onCancel() {
			fragment.finishFragment(true);
		}
	}

}
