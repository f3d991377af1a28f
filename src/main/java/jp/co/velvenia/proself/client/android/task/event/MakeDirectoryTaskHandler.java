/*
 * Reports the outcome of creating a folder from a resource list, giving the create-folder string
 * to the shared simple handler base as the operation name. Only the timeout case is handled here:
 * it shows an error dialog with a timeout message.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.task.event.base.AbstSimpleTaskHandler;

public class MakeDirectoryTaskHandler extends AbstSimpleTaskHandler {

	public MakeDirectoryTaskHandler(AbstResourceListFragment fragment) {
		super(fragment, R.string.create_folder);
	}

	@Override
	public void onTimeoutException() {
		// The dialog's only button dismisses it, so the operation is not retried.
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
