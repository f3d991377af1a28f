/*
 * Shows the same user and password dialog as the plain login one, but with proxy-authorization
 * strings and a proxy-specific helper for the user field. The result is {user, password}, or
 * {null, null} when the dialog is not confirmed.
 */
package jp.co.velvenia.proself.client.android.select.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;

/**
 * Proxy用ユーザ入力ダイアログを表示する
 */
public class SelectProxyAuthInfoInputDialogFragment extends AbstDialogFragment<String[]> {
    
    public SelectProxyAuthInfoInputDialogFragment() {
    }

    /**
     * 生成
     */
    public static SelectProxyAuthInfoInputDialogFragment newInstance() {
        SelectProxyAuthInfoInputDialogFragment fragment = new SelectProxyAuthInfoInputDialogFragment();
        // Only the two string resources differ from the plain login dialog; the layout is the
        // same, so R.id.user and R.id.password come from it.
        fragment.setArguments(R.string.proxy_authorization, R.string.input_proxy_authorization_info, R.layout.view_fragment_dialog_auth_info_input);
        return fragment;
    }

    /**
     * 画面初期化
     * @param view ビュー
     * @param savedInstanceState 状態保存値
     * @param inflater レイアウトインフレータ
     */
    @Override
    protected void initView(View view, Bundle savedInstanceState, LayoutInflater inflater) {
        // Only the user field is passed to the base-class helper here; the password field is read
        // back in getResult but not touched during setup.
        setProxyStringToEditText(R.id.user);
    }
    
    /**
     * 認証情報配列を取得する
     * @param ok OKボタンを押したか
     * @return 認証情報配列
     */
    @Override
    protected String[] getResult(boolean ok) {
        // Index 0 holds the user ID and index 1 the password; both stay null unless ok is true.
        String[] strArray = {null, null};
        if (ok) {
            strArray[0] = getStringFromEditText(R.id.user);
            strArray[1] = getStringFromEditText(R.id.password);
        }
        return strArray;
    }
}
