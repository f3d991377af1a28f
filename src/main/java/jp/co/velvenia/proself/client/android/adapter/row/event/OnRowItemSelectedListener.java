/*
 * Callback given a selection mode integer and the row item it applies to.
 */
package jp.co.velvenia.proself.client.android.adapter.row.event;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;

public interface OnRowItemSelectedListener {
    public void onRowItemSelected(int selectionMode, IRowItem rowItem);
}
