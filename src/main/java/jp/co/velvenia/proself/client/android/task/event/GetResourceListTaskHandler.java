/*
 * Fills a resource list fragment with the list fetched from the server. A non-null list is set on
 * the fragment, the menu title and menu are refreshed and the static cannot-connect flag is
 * cleared; a null list goes to onFailed. Unknown host and other exceptions show a cannot-connect
 * dialog, timeouts and out-of-memory errors show their own error messages, each dialog with a
 * single OK button.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.base.IResource;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * サーバからリソースリストを取得時にタスクの処理結果を受け取る
 */
public class GetResourceListTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<ArrayList<IResource>> {

    public GetResourceListTaskHandler(AbstResourceListFragment fragment) {
        super(fragment);
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, ArrayList<IResource> result) {
        AbstResourceListFragment abstFragment = (AbstResourceListFragment)this.fragment;
        abstFragment.dismissProgressDialog();
        // An empty but non-null list still counts as success and replaces the shown list, for
        // example an empty folder.
        if (result != null) {
            abstFragment.setResourceList(result);
            abstFragment.setFragmentMenuTitle();
            abstFragment.initFragmentMenu();
            // Reaching the server resets the shared static flag on RepositoryResourceListFragment;
            // failures here leave it unchanged.
            RepositoryResourceListFragment.cannotConnectServerFlag = false;
        } else {
            onFailed(task);
        }
    }

    @Override
    public void onUnknownHostException() {
        // An unknown host only shows the cannot-connect message and, unlike onOtherException, does
        // not clear the list afterwards.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.can_not_connect_to_server);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onOtherException(AbstProselfTask task) {
        // Same message as for an unknown host, but confirming it also empties a server list
        // fragment.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.can_not_connect_to_server);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a RepositoryResourceListFragment is given an empty list, so it no longer
                // shows entries from before the failure; other list fragments keep theirs.
                if(fragment instanceof RepositoryResourceListFragment) {
                    ((RepositoryResourceListFragment) fragment).setResourceList(new ArrayList<IResource>());
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onTimeoutException() {
        // A timeout shows timeout_task and leaves the current list untouched after OK.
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
    public void onOutOfMemoryError() {
        // Running out of memory while building the list gets its own out_of_memory_task message
        // rather than the connection error.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.error);
        builder.setMessage(R.string.out_of_memory_task);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The three getters return null; this handler reports errors only through the dialogs above.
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
     * Empty because none of this handler's dialogs report back to it; each uses its own click
     * listener.
     */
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
