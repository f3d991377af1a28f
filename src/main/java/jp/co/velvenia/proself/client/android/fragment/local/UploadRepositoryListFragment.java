/*
 * Shows the repository list for choosing where to upload. The edit menu is hidden, and the
 * delete-button and drawer-menu callbacks do nothing, so rows here can only be chosen. The
 * fragment starts with an empty argument bundle.
 */
package jp.co.velvenia.proself.client.android.fragment.local;

import android.os.Bundle;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;
import jp.co.velvenia.proself.client.android.data.DrawerMenuType;
import jp.co.velvenia.proself.client.android.fragment.base.AbstRepositoryListFragment;

public class UploadRepositoryListFragment extends AbstRepositoryListFragment {
    public static UploadRepositoryListFragment newInstance() {
        UploadRepositoryListFragment fragment = new UploadRepositoryListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public boolean isEditMenuVisible() {
        return false;
    }

    @Override
    public void onDeleteButtonClick(int position, IRowItem item) {
        // implement not required
    }

    @Override
    public void onDrawerMenuItemClick(ArrayList<IRowItem> objects, DrawerMenuType code) {
        // implement not required
    }

}
