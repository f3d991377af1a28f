/*
 * Delivers a resource detail read from the local cache to the viewer fragment that started the
 * task. onTaskExecuted tests the fragment's concrete type in a fixed order (image, web, media,
 * audio), hides its progress dialog and either passes the detail to that viewer's cache loader or
 * calls onFailed. The message getters return null, a timeout shows an OK-only error dialog and the
 * dialog callbacks are empty.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.AlertDialog;
import android.content.DialogInterface;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.RepositoryResourceDetail;
import jp.co.velvenia.proself.client.android.fragment.AudioViewFragment;
import jp.co.velvenia.proself.client.android.fragment.ImageViewFragment;
import jp.co.velvenia.proself.client.android.fragment.MediaViewFragment;
import jp.co.velvenia.proself.client.android.fragment.WebViewFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

/**
 * キャッシュから詳細情報を取得時にタスクの処理結果を受け取る
 */
public class GetCacheDetailTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<RepositoryResourceDetail> {

    public GetCacheDetailTaskHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, RepositoryResourceDetail resource) {
        // A fragment of none of the four viewer types matches no branch, so for it the progress
        // dialog stays up and neither loading nor onFailed happens.
        if(fragment instanceof ImageViewFragment) {
            ImageViewFragment imageViewFragment = (ImageViewFragment)fragment;
            fragment.dismissProgressDialog();
            // A null detail means the cache read gave nothing, and onFailed passes the task on so
            // its failure can be reported.
            if (resource != null) {
                imageViewFragment.loadFromCache(resource);
            } else {
                onFailed(task);
            }
        } else if(fragment instanceof WebViewFragment) {
            // The local variable shadows the field after the cast, which is why the dialog is
            // dismissed through this.fragment on the next line.
            WebViewFragment fragment = (WebViewFragment)this.fragment;
            this.fragment.dismissProgressDialog();
            if (resource != null) {
                fragment.loadFromCache(resource);
            } else {
                onFailed(task);
            }
        } else if(fragment instanceof MediaViewFragment) {
            MediaViewFragment fragment = (MediaViewFragment)this.fragment;
            this.fragment.dismissProgressDialog();
            // Media and audio viewers take the detail through firstLoadFromCache, whereas image
            // and web viewers use loadFromCache.
            if (resource != null) {
                fragment.firstLoadFromCache(resource);
            } else {
                onFailed(task);
            }
        } else if(fragment instanceof AudioViewFragment) {
            AudioViewFragment fragment = (AudioViewFragment)this.fragment;
            this.fragment.dismissProgressDialog();
            if (resource != null) {
                fragment.firstLoadFromCache(resource);
            } else {
                onFailed(task);
            }
        }
    }

    /**
     * All three message getters return null, so this handler supplies no success or failure text
     * of its own.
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
     * Timeout shows the error title with timeout_task; OK only closes the dialog and the viewer is
     * left without content.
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
     * Empty because no dialog opened by this handler reports back to it; the timeout dialog uses
     * its own click listener.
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
