/*
 * Receives the local path of a file fetched from storage and hands it to the list fragment's
 * export. A null path goes to onFailed; HTTP errors and other exceptions first close the
 * GetResourceTask's own progress dialog and then call showDownloadErrorDialog, while timeouts show
 * a separate OK-only error dialog. The message getters return null and the dialog callbacks do
 * nothing.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.task.GetResourceTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * ストレージからファイルを取得時にタスクの処理結果を受け取る
 */
public class GetRepositoryResourceHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<String> {

    public GetRepositoryResourceHandler(AbstResourceListFragment fragment) {
        super(fragment);
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, String path) {
        // The constructor accepts only an AbstResourceListFragment, so this cast matches what was
        // passed to super.
        AbstResourceListFragment abstFragment = (AbstResourceListFragment) this.fragment;
        abstFragment.dismissProgressDialog();
        if (path != null) {
            abstFragment.export(path);
        } else {
            onFailed(task);
        }
    }

    @Override
    public void onOtherException(AbstProselfTask task) {
        // A GetResourceTask carries its own progress dialog besides the fragment's, which is
        // closed here before the error dialog; any other task type goes straight to the error
        // dialog.
        if (task instanceof GetResourceTask) {
            ((GetResourceTask)task).getProgressDialog().dismiss();
        }
        showDownloadErrorDialog();
    }

    @Override
    public void onHttpResponseError(int statusCode, AbstProselfTask task) {
        if (task instanceof GetResourceTask) {
            ((GetResourceTask)task).getProgressDialog().dismiss();
        }
        showDownloadErrorDialog();
    }

    /**
     * Unlike the other failures, a timeout does not touch the task's progress dialog and shows the
     * timeout_task message instead of the download error.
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

    /**
     * All three getters return null, so no success or failure text comes from this handler.
     */
    @Override
    protected String getSuccessDialogMessage() {
        return null;
    }

    @Override
    protected String getFailedDialogMessage() {
        return null;
    }

    @Override
    protected String getFailedDialogMessage(int statusCode) {
        return null;
    }

    @Override
    public void onPositiveClick(Void result) {

    }

    @Override
    public void onNegativeClick(Void result) {

    }

    @Override
    public void onCancel() {

    }


}
