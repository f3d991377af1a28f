/*
 * Orders row items by the natural ordering of their row type, so items that share a row type end
 * up next to each other.
 */
package jp.co.velvenia.proself.client.android.util.sort.comperator;

import java.util.Comparator;

import jp.co.velvenia.proself.client.android.adapter.row.IRowItem;

public class RowItemComparator implements Comparator<IRowItem> {

	@Override
	public int compare(IRowItem lrowItem, IRowItem rrowItem) {
		return lrowItem.getRowType().compareTo(rrowItem.getRowType());
	}

}
