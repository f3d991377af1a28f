/*
 * Base for header rows, passing RowType.HEADER to AbstRowItem on construction.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public abstract class RowHeader extends AbstRowItem {

	public RowHeader() {
		super(RowType.HEADER);
	}
}
