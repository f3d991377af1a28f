/*
 * Callback that receives the list of row items when a menu icon is clicked.
 */
package jp.co.velvenia.proself.client.android.adapter.row.event;

import java.util.ArrayList;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;

public interface MenuIconClickListener {
    public void onMenuIconClick(ArrayList<IRowItem> selection);
}
