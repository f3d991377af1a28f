/*
 * Receives the user name and password from the Basic authentication dialog and stores them on the
 * task fragment. It forwards them to the activity as a SELECT_SEND_AUTH_INFO event and then tells
 * the fragment that input is done. Declining or cancelling both report cancellation to the
 * fragment.
 */
package jp.co.velvenia.proself.client.android.select.fragment.event;

import android.content.Intent;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;

/**
 * Basic認証情報ダイアログレスポンスを受け取るハンドラーです。
 */
public class SelectAuthInfoInputDialogHandler extends AbstSelectTaskFragmentHandler
                implements AbstDialogFragment.DialogListener<String[]>{

    /**
     * 内部フラグメントを指定しインスタンスを生成します。
     *
     * @param fragment 内部フラグメント
     */
    public SelectAuthInfoInputDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    /**
     * Expects index 0 to be the user name and index 1 the password; a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    @Override
    public void onPositiveClick(String[] result) {
        // ユーザー名、パスワードを設定し直す
        fragment.setUser(result[0]);
        fragment.setPassword(result[1]);
        Intent intent = new Intent();
        intent.putExtra("user", result[0]);
        intent.putExtra("password", result[1]);
        fragment.sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_AUTH_INFO, intent);
        fragment.onAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] result) {
        fragment.onAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onAuthInfoInputCancel();
    }

}
