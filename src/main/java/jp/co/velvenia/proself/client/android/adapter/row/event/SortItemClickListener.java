/*
 * Callback that receives the SortUtils.SortOrder chosen when a sort item is clicked.
 */
package jp.co.velvenia.proself.client.android.adapter.row.event;

import jp.co.velvenia.proself.client.android.util.sort.SortUtils;

public interface SortItemClickListener {
	public void onSortItemClick(SortUtils.SortOrder order);
}
