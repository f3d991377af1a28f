/*
 * Turns the outcome of a failed server task into a user-facing reaction, and offers helpers for
 * success and error dialogs and for string lookup. onFailed reads the login exception recorded on
 * the task and dispatches on its cause to hook methods: first by message text, then by exception
 * type, then by HTTP status. Some hooks have default bodies here while the others are left to
 * subclasses. Dialogs shown through the helpers get an UpdateHandler, so the resource list is
 * refreshed when they are confirmed or cancelled. A remote-wipe failure ends the activity with
 * RESULT_EXIT_APP.
 */
package jp.co.velvenia.proself.client.android.select.fragment.event.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.exception.PasswordExpiredException;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.UploadSelectTopFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectResourceListFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.RemoteWipeException;

/**
 * ダイアログレスポンスを処理するハンドラーです。
 * ダイアログ格納先のFragmentを持ちます。
 * ダイアログハンドラーの基本クラスです。Fragment内部の共通処理は、ここに集約しています。
 *
 */
public abstract class AbstSelectTaskFragmentHandler {
    /**
     * Result code set by exitApp; 0 is the same value as Activity.RESULT_CANCELED.
     */
    public static final int RESULT_EXIT_APP = 0;

    /**
     * 内部フラグメント
     */
    protected AbstSelectTaskFragment fragment;

    /**
     * 内部フラグメントを指定しインスタンスを生成します。
     * @param fragment 内部フラグメント
     */
    public AbstSelectTaskFragmentHandler(AbstSelectTaskFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Proselfタスクから、更新要求受けるリスナーです。
     * 基本的な更新処理は、updateメソッドに実装されています。
     * このクラスを継承し、必要に応じオーバーライドしてください。
     */
    public class UpdateHandler implements AbstDialogFragment.DialogListener<Void>{
        public void update(){
            if(fragment instanceof AbstSelectResourceListFragment) {
                ((AbstSelectResourceListFragment)fragment).updateList();
            }
        }

        @Override
        public void onPositiveClick(Void result) {
            update();
        }

        @Override
        public void onCancel() {
            update();
        }

        @Override
        public void onNegativeClick(Void result) {
        }
    }

    /**
     * OnUnauthorizedイベントを受け取りました。
     * この基本実装は、認証を実行します。
     */
    public void onUnauthorized(){
        // Reached for status 401; the default asks the fragment to run its authentication step.
        fragment.execAuth();
    }

    /**
     * プロキシ認証が必要な場合に呼び出されます。
     */
    public void onProxyAuthRequired() {
        fragment.showProxyAuthInfoInputDialog();
    }

    /**
     * TimeoutExceptionを受け取りました。
     * この基本実装は、なにも処理しません。
     */
    public void onTimeoutException() {
    }

    /**
     * HTTPエラーが発生しました。
     *
     * @param responseCode HTTPレスポンスコード
     * @param task 処理を行っているタスク
     */
    public abstract void onHttpResponseError(int responseCode, AbstProselfTask task);

    /**
     * DAVサーバーでないホストにアクセスしました。
     */
    public void onNotWebDAVServerException() {
        // Reached when the failure cause's message contains the not-a-WebDAV-server text; the
        // fragment is closed after the long toast is shown.
        Toast.makeText(fragment.getActivity(), R.string.the_destination_is_not_webdav_server, Toast.LENGTH_LONG).show();
        fragment.dismiss();
    }

    /**
     * その他のエラーが発生しました。
     *
     * @param task 処理を行っているタスク
     */
    public abstract void onOtherException(AbstProselfTask task);

    /**
     * ホスト名が不正です。
     */
    public abstract void onUnknownHostException();

    /**
     * タスク実行が失敗した場合
     */
    public void onFailed(AbstProselfTask task) {

        // This static flag is shared with the repository list fragment and is set on every call,
        // before any branch or early return.
        RepositoryResourceListFragment.cannotConnectServerFlag = true;

        Throwable cause;
        FailedProselfLoginException exception = null;
        // With no task there is no exception to inspect, so onOtherException receives a null task;
        // implementations must tolerate it, as the simple handler does by ignoring the argument.
        if (task != null) {
            exception = task.getFailedProselfLoginException();
        } else {
            onOtherException(task);
            return;
        }
        // A task that failed without recording a login exception is treated as an other exception.
        if (exception == null) {
            onOtherException(task);
            return;
        }
        cause = exception.getCause();

        if (cause != null) {
            String s = cause.getMessage();
            if (null != s) {
                // The message check comes before the type checks, so a cause of any type carrying
                // this text is reported as not-WebDAV.
                int idx = s.indexOf("The destination is not a WebDAV server.");
                if (-1 != idx) {
                    onNotWebDAVServerException();

                    return;
                }
            }

            if (cause instanceof UnknownHostException) {
                onUnknownHostException();
            } else if (cause instanceof SocketTimeoutException) {
                onTimeoutException();
            } else if (cause instanceof FailedProselfLoginException) {
                // A nested login exception carries its own status: 401 asks for authentication and
                // 407 for proxy credentials. Anything else goes to onHttpResponseError; for
                // example, status 500 becomes onHttpResponseError(500, task).
                int responseCode = ((FailedProselfLoginException) cause).getResponseCode();
                if (responseCode == 401) {
                    onUnauthorized();
                } else if (responseCode == 407) {
                    onProxyAuthRequired();
                } else {
                    onHttpResponseError(responseCode, task);
                }
            } else if (cause instanceof RemoteWipeException) {

                // Only the upload fragments pass the cause's HTTP client on; for other fragments
                // the wipe dialog below is still shown.
                if (fragment instanceof UploadSelectResourceListFragment
                        || fragment instanceof UploadSelectTopFragment)
                {
                    fragment.informAllDeleteInfo(((RemoteWipeException)cause).getHttpClient());
                }

                SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(
                        R.string.remote_wipe_dialog_title, R.string.remote_wipe_dialog_message);
                dialog.setButtonOk();
                // All three listener callbacks call exitApp, so confirming, declining or
                // cancelling the dialog each end the app.
                dialog.setDialogListener(new AbstDialogFragment.DialogListener<Void>(){
                    @Override
                    public void onPositiveClick(Void result) {
                        exitApp();
                    }

                    @Override
                    public void onCancel() {
                        exitApp();
                    }

                    @Override
                    public void onNegativeClick(Void result) {
                        exitApp();
                    }
                });
                dialog.show(fragment.getManager(), null);
            } else if (cause instanceof PasswordExpiredException) {
                // The password-expired alert exists only for the upload resource-list fragment;
                // for any other fragment this branch shows nothing.
                if (fragment instanceof UploadSelectResourceListFragment) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
                    dialog.setMessage(R.string.other_upload_failed_because_password_expired);
                    dialog.setTitle(R.string.error);
                    // The alert is not cancelable, so the OK button is the only way out; it closes
                    // both the alert and the fragment.
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            fragment.dismiss();
                        }
                    });
                    dialog.show();
                }
            } else {
                onOtherException(task);
            }
        } else {
            // Without a cause, the status comes from the task itself and follows the same 401, 407
            // and other-status mapping as above.
            int responseCode = task.getLoginResponseCode();
            if (responseCode == 401) {
                onUnauthorized();
            } else if (responseCode == 407) {
                onProxyAuthRequired();
            } else {
                onHttpResponseError(responseCode, task);
            }
        }
    }

    /**
     * 成功時のダイアログを表示します。
     */
    protected void showSuccessDialog(){
        String message = getSuccessDialogMessage();
        // UpdateHandler makes the fragment refresh its list after the user confirms or cancels the
        // dialog.
        fragment.showSuccessDialog(message, new UpdateHandler());
    }

    /**
     * 失敗時の一般的ダイアログを表示します。
     */
    protected void showErrorDialog(){
        String message = getFailedDialogMessage();
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    /**
     * 失敗時の一般的ダイアログを表示します。
     */
    protected void showErrorDialog(int resId){
        // The resource id is passed on as the message id, leaving the subclass to build the text.
        String message = getFailedDialogMessage(resId);
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    /**
     * 正常終了時のダイアログメッセージを取得します。
     * @return ダイアログメッセージ
     */
    protected abstract String getSuccessDialogMessage();

    /**
     * 異常終了時のダイアログメッセージを取得します。
     * @return ダイアログメッセージ
     */
    protected abstract String getFailedDialogMessage();

    /**
     * 異常終了時のダイアログメッセージを取得します。
     * @param messageID メッセージID
     * @return ダイアログメッセージ
     */
    protected abstract String getFailedDialogMessage(int messageID);

    /**
     * 文字列リソースを取得します。
     * @param messageID メッセージID
     * @return メッセージ文字列
     */
    protected String getString(int messageID) {
        return fragment.getString(messageID);
    }

    /**
     * 文字列リソースを取得します。
     * @param messageID メッセージID
     * @param messageID1 メッセージID
     * @return メッセージ文字列
     */
    protected String getString(int messageID, int messageID1) {
        // The second id is resolved to its text first and used as the single format argument of
        // the first; for example, a template with one placeholder gets filled with that text.
        return fragment.getString(messageID, getString(messageID1));
    }

    /**
     * 文字列リソースを取得します。
     * @param messageID メッセージID
     * @param messageID1 メッセージID
     * @param count 数字
     * @return メッセージ文字列
     */
    protected String getString(int messageID, int messageID1, int count) {
        // Same as above with count as the second format argument, so the template needs a second
        // placeholder for count.
        return fragment.getString(messageID, getString(messageID1), count);
    }

    /**
     * Requires the fragment to be attached, since getActivity is dereferenced; the static
     * deleteAllInfoFlag is set before the activity is finished.
     */
    private void exitApp() {
        // 全解除通知ダイアログとともにアプリを終了させる
        ScrollActivity.deleteAllInfoFlag = true;
        Intent intent = new Intent();
        intent.putExtra("exit_prosess", 1);
        Activity activity = fragment.getActivity();
        // The result carrying the extra exit_prosess set to 1 is set before finish, so it is
        // delivered to the caller.
        activity.setResult(RESULT_EXIT_APP, intent);
        activity.finish();
    }
}
