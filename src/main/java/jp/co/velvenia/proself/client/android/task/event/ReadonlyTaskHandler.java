/*
 * Reports the outcome of setting resources read-only in a resource list. It passes the
 * set-readonly string to the shared simple handler base as the operation name. The failure text
 * mentions that a locked or read-only file may have been among the targets, and a timeout shows a
 * one-button error dialog.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.task.event.base.AbstSimpleTaskHandler;

public class ReadonlyTaskHandler extends AbstSimpleTaskHandler {

	public ReadonlyTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.set_readonly);
	}

	@Override
	protected String getFailedString() {
		// resId, the operation string resource given to the constructor, is passed as the argument
		// to the failure message.
		return getString(R.string.was_failed_there_is_a_possibility_that_lock_or_readonly_file_is_included, resId);
	}

	@Override
	public void onTimeoutException() {
		// The OK button only dismisses the dialog, so the read-only change is not retried.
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
