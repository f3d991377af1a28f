/*
 * Gives task handlers one shared reaction to connection failures: an unknown host, other
 * exceptions and HTTP error responses all show the same cannot-connect toast. It also shows
 * success and error dialogs whose text comes from subclass methods. Each dialog gets an
 * UpdateHandler that refreshes a resource list when it closes.
 */
package jp.co.velvenia.proself.client.android.fragment.event.base;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;

public abstract class AbstSimpleTaskFragmentHandler extends AbstTaskFragmentHandler {

    public AbstSimpleTaskFragmentHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onUnknownHostException() {
        fragment.showCanNotConnectToServerToast();
    }

    @Override
    public void onOtherException(AbstProselfTask task) {
        fragment.showCanNotConnectToServerToast();
    }

    /**
     * The response code and the task are ignored here, so every HTTP error gives the same toast.
     */
    @Override
    public void onHttpResponseError(int responseCode, AbstProselfTask task) {
        fragment.showCanNotConnectToServerToast();
    }

    protected void showSuccessDialog() {
        String message = getSuccessDialogMessage();
        fragment.showSuccessDialog(message, new UpdateHandler());
    }

    protected void showErrorDialog() {
        String message = getFailedDialogMessage();
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    /**
     * The resource id is handed to the subclass, which decides how the message is formed from it.
     */
    protected void showErrorDialog(int resId) {
        String message = getFailedDialogMessage(resId);
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    protected abstract String getSuccessDialogMessage();

    protected abstract String getFailedDialogMessage();

    protected abstract String getFailedDialogMessage(int resId);

    /**
     * Download and upload errors use fixed string resources instead of the subclass message
     * methods.
     */
    protected void showDownloadErrorDialog() {
        String message = fragment.getResources().getString(R.string.download_failure);
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    protected void showUploadErrorDialog() {
        String message = fragment.getResources().getString(R.string.gallery_upload_failure);
        fragment.showErrorDialog(message, new UpdateHandler());
    }
}
