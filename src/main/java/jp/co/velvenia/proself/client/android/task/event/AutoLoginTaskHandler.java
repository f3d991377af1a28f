/*
 * Reacts to the end of an auto-login task: it always hides the fragment's progress dialog first,
 * and acts further only when the task reports false with a login failure caused by a
 * RemoteWipeException. In that case it clears the passcode-shown flag, hands the wipe details to
 * the fragment for an AutoLoginTask, sets the delete-all flag and shows an OK dialog whose every
 * outcome runs exitApp. exitApp marks ScrollActivity for info deletion, resets the wipe flag and
 * finishes the hosting activity with RESULT_CANCELED and an extra.
 */
package jp.co.velvenia.proself.client.android.task.event;

import android.app.Activity;
import android.content.Intent;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.activity.ScrollActivity;
import jp.co.velvenia.proself.client.android.fragment.PasscodeInputFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.SimpleDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.task.AutoLoginTask;
import jp.co.velvenia.proself.client.android.task.base.AbstProselfTask;
import jp.co.velvenia.proself.synctool.util.excption.FailedProselfLoginException;
import jp.co.velvenia.proself.synctool.webdav.exception.RemoteWipeException;

/**
 * 自動ログイン時にタスクの処理結果を受け取る
 */
public class AutoLoginTaskHandler implements AbstProselfTask.OnTaskExecutedListener<Boolean> {

    private static final int RESULT_EXIT_APP             = 0;

    /**
     * All Delete 通知後であることを知らせるフラグ
     */
    private static boolean remoteWipeFlag                = false;

    /**
     * Fragment that owns the progress dialog, supplies the fragment manager for the wipe dialog
     * and gives the activity finished by exitApp.
     */
    protected AbstTaskFragment fragment;

    public AutoLoginTaskHandler(AbstTaskFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, Boolean result) {
        fragment.dismissProgressDialog();
        // Unboxing means a null result throws NullPointerException here, while a true result
        // leaves nothing to do beyond hiding the dialog.
        if (result == false) {
            if (task != null && task.getFailedProselfLoginException() != null) {
                FailedProselfLoginException response = task.getFailedProselfLoginException();
                if (response != null) {
                    Throwable th = response.getCause();
                    // Only a login failure whose cause is a RemoteWipeException takes the wipe
                    // path; any other failure cause is ignored by this handler.
                    if (th != null && th instanceof RemoteWipeException) {
                        PasscodeInputFragment.isPasscodeShown = false;
                        // The login params are reachable only through the AutoLoginTask cast, so
                        // for other task types the fragment is not informed but the flag and
                        // dialog still follow.
                        if(task instanceof AutoLoginTask) {
                            fragment.informAllDeleteInfo(((RemoteWipeException) th).getHttpClient(), ((AutoLoginTask) task).params, ((RemoteWipeException) th).getContextPath());
                        }
                        PasscodeInputFragment.deleteAllFlag = true;
                        SimpleDialogFragment dialogFragment = SimpleDialogFragment.newInstance(R.string.remote_wipe_dialog_title, R.string.remote_wipe_dialog_message);
                        dialogFragment.setButtonOk();
                        // All three listener callbacks route to exitApp, so closing the wipe
                        // notice in any way finishes the activity.
                        dialogFragment.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {

                            @Override
                            public void onPositiveClick(Void result) {
                                exitApp();
                            }

                            @Override
                            public void onNegativeClick(Void result) {
                                exitApp();
                            }

                            @Override
                            public void onCancel() {
                                exitApp();
                            }
                        });
                        dialogFragment.show(fragment.getManager(), null);
                    }
                }
            }
        }

    }

    /**
     * Called only from the wipe dialog's listener, and relies on the fragment still being attached
     * because getActivity() is used without a check.
     */
    private void exitApp() {

        ScrollActivity.deleteAllInfoFlag = true;
        AutoLoginTaskHandler.remoteWipeFlag = false;
        Intent intent = new Intent();
        // The extra exit_prosess = 1 travels with RESULT_CANCELED to the activity that started
        // this one, through its onActivityResult.
        intent.putExtra("exit_prosess", 1);
        Activity activity = fragment.getActivity();
        activity.setResult(Activity.RESULT_CANCELED, intent);
        activity.finish();
    }

    /**
     * The handler's own dialog callbacks do nothing; the wipe dialog reports to its own anonymous
     * listener.
     */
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
