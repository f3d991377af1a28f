/*
 * Applies a resource detail fetched from the server to RepositoryResourceDetailFragment. On
 * success it stores the detail, refreshes the action bar title and the fragment menu, and clears
 * the static cannot-connect flag on RepositoryResourceListFragment; a null detail goes to
 * onFailed. A timeout shows an OK-only error dialog, and the message getters and dialog callbacks
 * do nothing.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceDetailFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * サーバから詳細情報を取得時にタスクの処理結果を受け取る
 */
public class GetResourceDetailTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<RepositoryResourceDetail> {

    public GetResourceDetailTaskHandler(RepositoryResourceDetailFragment fragment) {
        super(fragment);
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, RepositoryResourceDetail resource) {
        // The constructor accepts only RepositoryResourceDetailFragment, so this cast matches what
        // was handed to super.
        RepositoryResourceDetailFragment detailFragment = (RepositoryResourceDetailFragment)fragment;
        detailFragment.dismissProgressDialog();
        if (resource != null) {
            // The detail is stored first so that the title and menu refresh that follow run with
            // the new detail in place.
            detailFragment.setResourceDetail(resource);
            detailFragment.setActionBarTitle();
            detailFragment.initFragmentMenu();
            // A successful fetch resets the shared static cannotConnectServerFlag; the failure
            // path leaves it as it was.
            RepositoryResourceListFragment.cannotConnectServerFlag = false;
        } else {
            onFailed(task);
        }
    }

    /**
     * The message getters return null, so this handler adds no dialog text of its own.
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

    /**
     * A timeout shows the error title with timeout_task; OK only dismisses, and the detail stays
     * unset.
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

    @Override
    public void onNegativeClick(Void result) {

    }

    @Override
    public void onPositiveClick(Void result) {

    }

    @Override
    public void onCancel() {

    }
}
