/*
 * Handles the result of removing read-only status: AbstSimpleTaskHandler does the common work with
 * the cancel_readonly label, and this class only supplies the error dialog shown when the task
 * times out.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.task.event.base.AbstSimpleTaskHandler;

/**
 * 読み取り専用解除時にタスクの処理結果を受け取る
 */
public class CancelReadonlyTaskHandler extends AbstSimpleTaskHandler {

    public CancelReadonlyTaskHandler(AbstResourceListFragment fragment) {
        super(fragment, R.string.cancel_readonly);
    }

    /**
     * Timeout is reported with the shared error title and timeout_task text; pressing OK just
     * dismisses the dialog and nothing else is triggered.
     */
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
        builder.create().show();
    }
}
