/*
 * Takes the user name and password entered in the authentication dialog and copies them into
 * several places: a SET_AUTH_INFO event, the fragment, the application's store for the parent
 * container, the logout preferences and static fields of RepositoryManageFragment. The dialog
 * passes a two-element array with the user first and the password second. Every outcome clears
 * RepositoryManageFragment.isAuthDialogShown before it calls back into the fragment.
 */
package jp.co.velvenia.proself.client.android.fragment.event;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import jp.co.velvenia.proself.client.android.ProselfApp;
import jp.co.velvenia.proself.client.android.fragment.base.AbstResourceListFragment;
import jp.co.velvenia.proself.client.android.fragment.base.AbstTaskFragment;
import jp.co.velvenia.proself.client.android.fragment.dialog.base.AbstDialogFragment;
import jp.co.velvenia.proself.client.android.fragment.server.RepositoryManageFragment;

public class AuthInfoInputDialogHandler extends AbstTaskFragmentHandler
        implements AbstDialogFragment.DialogListener<String[]> {


    public AuthInfoInputDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPositiveClick(String[] data) {
        // The credentials also travel as Intent extras under user_auth_info and
        // password_auth_info, so listeners of SET_AUTH_INFO receive them with the event.
        Intent i = new Intent();
        Bundle extras = new Bundle();
        extras.putString("user_auth_info", data[0]);
        extras.putString("password_auth_info", data[1]);
        i.putExtras(extras);
        fragment.sendFragmentEvent(FragmentEvent.SET_AUTH_INFO, i);

        fragment.setUser(data[0]);
        fragment.setPassword(data[1]);

        ProselfApp application = (ProselfApp)fragment.getActivity().getApplication();
        application.setRepositoryUser(fragment.getParentContainerId(), data[0]);
        application.setRepositoryPassword(fragment.getParentContainerId(), data[1]);

        // Sets the logout flag and clears the flag for showing the logout dialog. Neither value is
        // stored until the commit below, which writes both together.
        SharedPreferences pref = fragment.getActivity().getSharedPreferences("key_logout", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("key_logout_flag", true);
        editor.putBoolean("key_show_logout_dialog_flag", false);
        AbstResourceListFragment.onceFlag = true;

        //サーバーのチェックボックス変更フラグを変更
        RepositoryManageFragment.updateServerCheckBoxFlag = true;
        editor.commit();

        RepositoryManageFragment.rUsername = data[0];
        RepositoryManageFragment.rPassword = data[1];

        RepositoryManageFragment.isAuthDialogShown = false;
        fragment.onAuthInfoInput();
    }

    /**
     * Declining and dismissing the dialog take the same path: clear the shown flag, then report
     * the cancel.
     */
    @Override
    public void onNegativeClick(String[] data) {
        RepositoryManageFragment.isAuthDialogShown = false;
        fragment.onAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        RepositoryManageFragment.isAuthDialogShown = false;
        fragment.onAuthInfoInputCancel();
    }
}
