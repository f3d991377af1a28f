/*
 * Passes the result of a task that loads default web publication settings to a web publication
 * preference fragment. The progress dialog is dismissed first, and then the HashMap result goes to
 * the fragment's onTaskFinished in both outcomes. A null result first goes through the base class
 * onFailed and is still handed over as null, so onTaskFinished has to accept null. A timeout shows
 * a one-button error dialog, and cancelling does nothing.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.HashMap;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstWebpubPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public class GetWebpubDefaultTaskHandler extends AbstSimpleTaskFragmentHandler
	implements AbstProselfTask.OnTaskExecutedListener<HashMap>{

	public GetWebpubDefaultTaskHandler(AbstWebpubPreferenceFragment fragment) {
		super(fragment);
	}

	@Override
	protected String getSuccessDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage(int responseCode) {
		return null;
	}

	@Override
	public void onNegativeClick(Void params) {
	}

	@Override
	public void onPositiveClick(Void params) {
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, HashMap result) {
		AbstWebpubPreferenceFragment fragment = (AbstWebpubPreferenceFragment)this.fragment;

		fragment.dismissProgressDialog();
		if(result != null){
			fragment.onTaskFinished(result);
			// A non-null result means the server answered, so the shared static
			// cannotConnectServerFlag is cleared.
			RepositoryResourceListFragment.cannotConnectServerFlag = false;
		}else{
			onFailed(task);
			fragment.onTaskFinished(result);
		}
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onTimeoutException() {
		AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
		builder.setTitle(R.string.error);
		builder.setMessage(R.string.timeout_task);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
