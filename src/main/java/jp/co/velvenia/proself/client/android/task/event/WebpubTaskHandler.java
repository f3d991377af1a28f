/*
 * Reports the outcome of a web publication operation for a web publication preference fragment. It
 * passes the web publication string to the web publication handler base as the operation name.
 * Only the timeout case is handled here.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstWebpubPreferenceFragment;
import jp.co.velvenia.proself.client.android.task.event.base.AbstWebpubTaskHandler;

public class WebpubTaskHandler extends AbstWebpubTaskHandler {

	public WebpubTaskHandler(AbstWebpubPreferenceFragment fragment) {
		super(fragment, R.string.web_publication);
	}

	@Override
	public void onTimeoutException() {
		// A timeout shows an error dialog whose OK button only dismisses it, so the publication
		// request is not retried.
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
