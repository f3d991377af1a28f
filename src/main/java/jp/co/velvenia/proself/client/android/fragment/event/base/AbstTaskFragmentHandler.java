/*
 * Base for handlers that react to the outcome of server tasks run by an AbstTaskFragment. onFailed
 * is the entry point. It looks at the task's login exception and that exception's cause, then
 * routes to a hook for not-WebDAV, unknown host, timeout, out of memory, 401, 407, remote wipe,
 * expired password, SSO failure or SSO logout. Subclasses supply the abstract hooks and the dialog
 * messages. Static flags on other fragment classes are read and set here, so handlers and screens
 * share state through them.
 */
package jp.co.velvenia.proself.client.android.fragment.event.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.exception.PasswordExpiredException;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.AuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.ProxyAuthInfoInputDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryDestinationSelectFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryResourceListFragment;
import jp.co.velvenia.proself.client.android.task.GetResourceListTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.util.excption.SSOLoginFailedException;
import jp.co.velvenia.proself.synctool.util.excption.SSOSessionLogoutException;
import jp.co.velvenia.proself.synctool.webdav.exception.RemoteWipeException;

public abstract class AbstTaskFragmentHandler {
    /**
     * Result code given to the activity when a remote wipe closes the app. Its value 0 is the same
     * as Activity.RESULT_CANCELED.
     */
    public final static int RESULT_EXIT_APP = 0;
    /**
     * Static count of remote-wipe causes handled since the wipe dialog was last shown, shared by
     * all handler instances.
     */
    public static int deepCount = 0;
    protected AbstTaskFragment fragment;

    public AbstTaskFragmentHandler(AbstTaskFragment fragment) {
        this.fragment = fragment;
    }


    /**
     * Empty by default, so a timeout has no effect unless a subclass overrides this method.
     */
    public void onTimeoutException() {
    }

    /**
     * Empty by default. onFailed calls it only for a GetResourceListTask whose failure cause is an
     * OutOfMemoryError.
     */
    public void onOutOfMemoryError() {
    }

    public void onNotWebDAVServerException() {
        Toast.makeText(fragment.getActivity(), R.string.the_destination_is_not_webdav_server, Toast.LENGTH_LONG).show();
        fragment.sendFragmentEvent(FragmentEvent.BACK_TO_SERVER_LIST);
    }

    /**
     * Reached for a 401 response, which can come from the cause's response code or from the task's
     * own login response code.
     */
    public void onUnauthorized() {
        //パスコード入力画面か、ユーザ認証画面が表示されている場合には認証ダイアログを表示しない
        if (PasscodeInputFragment.isPasscodeShown == false && AuthInfoInputDialogFragment.isShowing == false) {
            fragment.showAuthInfoInputDialog();
        }
    }

    /**
     * Same gate as onUnauthorized, but for a 407 proxy response and the proxy dialog.
     */
    public void onProxyAuthRequired() {
        //パスコード入力画面か、Proxy認証画面が表示されている場合には認証ダイアログを表示しない
        if (PasscodeInputFragment.isPasscodeShown == false && ProxyAuthInfoInputDialogFragment.isShowing == false) {
            fragment.showProxyAuthInfoInputDialog();
        }
    }
    public abstract void onHttpResponseError(int responseCode, AbstProselfTask task);

    /**
     * The order of checks matters. The not-WebDAV message is checked on the exception before its
     * cause, and cause types are tested in a fixed sequence where the first match wins. A null
     * task, or a task without a login exception, goes to onOtherException. The server-list failure
     * flag is raised first, whatever the outcome.
     */
    public void onFailed(AbstProselfTask task) {
        RepositoryResourceListFragment.cannotConnectServerFlag = true;
        if (task != null) {
            FailedProselfLoginException exception = task.getFailedProselfLoginException();
            if (exception != null) {
                // The not-WebDAV case is recognised only by this text inside the message, not by
                // the type of the exception.
                if (exception.getMessage().indexOf("The destination is not a WebDAV server.") != -1) {
                    onNotWebDAVServerException();
                } else {
                    Throwable cause = exception.getCause();
                    if (cause != null) {
                        if (cause.getMessage() != null
                                && cause.getMessage().indexOf("The destination is not a WebDAV server.") != -1) {
                            onNotWebDAVServerException();
                        } else if (cause instanceof UnknownHostException) {
                            onUnknownHostException();
                        } else if (cause instanceof SocketTimeoutException) {
                            onTimeoutException();
                        } else if (cause instanceof OutOfMemoryError) {
                            // Only the list task gets the out-of-memory hook; for any other task
                            // the error is treated as a generic failure.
                            if (task instanceof GetResourceListTask) {
                                onOutOfMemoryError();
                            } else {
                                onOtherException(task);
                            }
                        } else if (cause instanceof FailedProselfLoginException) {
                            // A nested login exception carries its own HTTP status. A 401 opens
                            // the login dialog, a 407 opens the proxy dialog, and a code such as
                            // 500 goes to onHttpResponseError together with the task.
                            int responseCode = ((FailedProselfLoginException) cause).getResponseCode();
                            if (responseCode == 401) {
                                onUnauthorized();
                            } else if (responseCode == 407) {
                                onProxyAuthRequired();
                            } else {
                                onHttpResponseError(responseCode, task);
                            }
                        } else if (cause instanceof RemoteWipeException) {
                            // Clears the passcode-shown flag. For a repository list fragment it
                            // also reports the wipe with the exception's HTTP client and context
                            // path, and it reads whether that login was SSO.
                            PasscodeInputFragment.isPasscodeShown = false;
                            boolean isSSOLogin = false;
                            if (fragment instanceof RepositoryResourceListFragment) {
                                RemoteWipeException remoteWipeException = (RemoteWipeException) cause;
                                ((RepositoryResourceListFragment)fragment).informAllDeleteInfo(remoteWipeException.getHttpClient(),remoteWipeException.getContextPath());
                                isSSOLogin = ((RepositoryResourceListFragment)fragment).isSSOLogin();
                            }
                            // Set before the dialog logic, so the delete-all flag is raised even
                            // when this call does not show the dialog.
                            PasscodeInputFragment.deleteAllFlag = true;
                            //ダイアログを表示してからアプリケーションの終了処理を記述
                            SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.remote_wipe_dialog_title, R.string.remote_wipe_dialog_message);
                            dialog.setButtonOk();
                            // Every way of closing the dialog leads to exitApp, so the wipe cannot
                            // be dismissed while the app stays open.
                            dialog.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {

                                @Override
                                public void onPositiveClick(Void data) {
                                    exitApp();
                                }

                                @Override
                                public void onNegativeClick(Void data) {
                                    exitApp();
                                }

                                @Override
                                public void onCancel() {
                                    exitApp();
                                }
                            });
                            // For SSO logins the dialog appears only when the count reaches
                            // RepositoryManageFragment.lastAuthCout. For example, with a value of
                            // 3 the first two wipes only count up, and the third shows the dialog
                            // and resets the count to 0. A non-SSO login, or any fragment that is
                            // not a repository list, shows the dialog at once and also resets the
                            // count.
                            deepCount++;
                            //最後の認証処理だけダイアログを表示する
                            if(deepCount==RepositoryManageFragment.lastAuthCout || !isSSOLogin){
                                deepCount=0;
                                dialog.show(fragment.getManager(), null);
                            }
                        } else if (cause instanceof PasswordExpiredException) {
                            // Handled only inside ScrollActivity; in any other activity an expired
                            // password produces no reaction.
                            if (fragment.getActivity() instanceof ScrollActivity) {
                                if (fragment instanceof RepositoryResourceListFragment) {
                                    //Password data bind
                                    Bundle bundle = new Bundle();
                                    bundle.putString("password", fragment.getPassword());
                                    bundle.putInt("position", fragment.getIndex());

                                    ((ScrollActivity) fragment.getActivity()).startReSetPasswordFragment(bundle);

                                } else if (fragment instanceof RepositoryDestinationSelectFragment) {
                                    // The alert cannot be cancelled, so the only way out is OK,
                                    // which sends BACK_TO_SERVER_LIST and dismisses it.
                                    AlertDialog.Builder dialog = new AlertDialog.Builder(fragment.getActivity());
                                    dialog.setMessage(R.string.other_upload_failed_because_password_expired);
                                    dialog.setTitle(R.string.error);
                                    dialog.setCancelable(false);
                                    dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            fragment.sendFragmentEvent(FragmentEvent.BACK_TO_SERVER_LIST);
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                }
                            }
                        } else if (cause instanceof SSOLoginFailedException) {
                            if (fragment instanceof RepositoryResourceListFragment) {
                                ((RepositoryResourceListFragment) fragment).backToServerListForSSOLoginFailed();
                            }
                        } else if (cause instanceof SSOSessionLogoutException) {
                            fragment.executeLogout();
                        } else {
                            onOtherException(task);
                        }
                    } else {
                        // With no cause, the task's own login response code decides, using the
                        // same 401, 407 and other split as above.
                        int loginResponseCode = task.getLoginResponseCode();
                        if (loginResponseCode == 401) {
                            onUnauthorized();
                        } else if (loginResponseCode == 407) {
                            onProxyAuthRequired();
                        } else {
                            onHttpResponseError(loginResponseCode, task);
                        }
                    }
                }
            } else {
                onOtherException(task);
            }
        } else {
            onOtherException(task);
        }
    }

    /**
     * Sets the global delete-all flag and puts exit_prosess = 1 in the result Intent. It then
     * finishes the hosting activity with RESULT_EXIT_APP.
     */
    private void exitApp() {
        Intent intent = new Intent();
        ScrollActivity.deleteAllInfoFlag = true;
        intent.putExtra("exit_prosess", 1);
        Activity activity = fragment.getActivity();
        activity.setResult(RESULT_EXIT_APP, intent);
        activity.finish();
    }

    public abstract void onUnknownHostException();

    public abstract void onOtherException(AbstProselfTask task);


    /**
     * Text is resolved through the fragment, so these helpers need the fragment to be attached to
     * a context.
     */
    protected String getString(int resId) {
        return fragment.getString(resId);
    }

    /**
     * Formats strResId with the text of resId as its first argument. The three-argument form adds
     * arg as the second format argument.
     */
    protected String getString(int strResId, int resId) {
        return fragment.getString(strResId, this.getString(resId));
    }

    protected String getString(int strResId, int resId, int arg) {
        return fragment.getString(strResId, this.getString(resId), arg);
    }

    /**
     * The message comes from the subclass, and the UpdateHandler refreshes a resource list once
     * the dialog is confirmed or cancelled.
     */
    protected void showSuccessDialog() {
        String message = getSuccessDialogMessage();
        fragment.showSuccessDialog(message, new UpdateHandler());
    }

    protected void showErrorDialog() {
        String message = getFailedDialogMessage();
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    protected void showErrorDialog(int resId) {
        String message = getFailedDialogMessage(resId);
        fragment.showErrorDialog(message, new UpdateHandler());
    }

    protected abstract String getSuccessDialogMessage();

    protected abstract String getFailedDialogMessage();

    protected abstract String getFailedDialogMessage(int resId);

    /**
     * Refreshes the list and turns edit mode off on confirm or cancel. A negative click does
     * nothing, and fragments that are not an AbstResourceListFragment are left alone.
     */
    public class UpdateHandler implements AbstDialogFragment.DialogListener<Void> {

        public void update() {
            if (fragment instanceof AbstResourceListFragment) {
                AbstResourceListFragment fragment = (AbstResourceListFragment) AbstTaskFragmentHandler.this.fragment;
                fragment.updateList();
                fragment.setEditMode(false);
            }
        }

        @Override
        public void onPositiveClick(Void data) {
            update();
        }

        @Override
        public void onNegativeClick(Void data) {

        }

        @Override
        public void onCancel() {
            update();
        }
    }
}
