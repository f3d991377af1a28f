/*
 * Two-row choice page. initView builds a server row with value 0 and a local row with value 1,
 * then hands them to the base class. A chosen row comes back through
 * sendFragmentEvent(PreferenceContent). There it becomes either a request for the server list or a
 * request for the local listing rooted at the external storage path. Both go to the listener set
 * by the parent.
 */
package jp.co.velvenia.proself.client.android.fragment;

import android.os.Bundle;
import android.os.Environment;

import jp.co.velvenia.proself.client.android.R;
import jp.co.velvenia.proself.client.android.data.PreferenceContent;
import jp.co.velvenia.proself.client.android.fragment.base.AbstSelectPreferenceFragment;
import jp.co.velvenia.proself.client.android.fragment.event.FragmentEvent;

/**
 * First page of SwitchManageFragment: chooses between the server list and the local storage.
 */
public class SwitchListFragment extends AbstSelectPreferenceFragment {

    /**
     * These values tie each row to its branch in sendFragmentEvent. Any value other than
     * SWITCH_SERVER takes the local branch.
     */
    private static final int SWITCH_SERVER = 0;
    private static final int SWITCH_LOCAL = 1;

    public static SwitchListFragment newInstance() {
        SwitchListFragment fragment = new SwitchListFragment();
        // The empty bundle ensures getArguments() returns non-null for this fragment.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * The titles come from resources, so the rows are built each time the view is shown (the
     * base class drops them with the view).
     */
    @Override
    public void initView() {
        titleId = R.string.upload_select_folder;
        contents = new PreferenceContent[]{
                new PreferenceContent(getString(R.string.server_list), SWITCH_SERVER, false),
                new PreferenceContent(getString(R.string.local_top_title), SWITCH_LOCAL, false)};
        super.initView();
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        // The value compared is the second constructor argument of the rows built in initView.
        if (content.getValue() == SWITCH_SERVER) {
            // サーバ一覧の表示を要求する
            sendFragmentEvent(FragmentEvent.SELECT_REPOSITORY);
        } else {
            // ローカルのファイル一覧の取得を要求する
            sendStrFragmentEvent(FragmentEvent.GET_LOCAL_RESOURCE_LIST, "path", Environment.getExternalStorageDirectory().getPath());
        }
    }
}
