/*
 * Receives the proxy user name and password from the proxy authentication dialog and stores them
 * on the task fragment. It sends them to the activity as a SELECT_SEND_PROXY_AUTH_INFO event under
 * the keys proxy_user and proxy_password, then calls onProxyAuthInfoInput. A negative click or a
 * cancel calls onProxyAuthInfoInputCancel.
 */
package jp.co.velvenia.proself.client.android.select.fragment.event;

import android.content.Intent;

import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.select.fragment.base.AbstSelectTaskFragment;

/**
 * プロキシー認証情報ダイアログレスポンスを受け取るハンドラーです。
 */
public class SelectProxyAuthInfoInputDialogHandler extends AbstSelectTaskFragmentHandler
                implements AbstDialogFragment.DialogListener<String[]>{

    /**
     * 内部フラグメントを指定しインスタンスを生成します。
     *
     * @param fragment 内部フラグメント
     */
    public SelectProxyAuthInfoInputDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    /**
     * Index 0 is the proxy user and index 1 the password; the fragment is updated before the event
     * is sent.
     */
    @Override
    public void onPositiveClick(String[] result) {
        fragment.setProxyUser(result[0]);
        fragment.setProxyPassword(result[1]);
        Intent intent = new Intent();
        intent.putExtra("proxy_user", result[0]);
        intent.putExtra("proxy_password", result[1]);
        fragment.sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_PROXY_AUTH_INFO, intent);
        fragment.onProxyAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] result) {
        fragment.onProxyAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onProxyAuthInfoInputCancel();
    }

}
