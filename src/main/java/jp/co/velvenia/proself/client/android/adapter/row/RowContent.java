/*
 * Base for content rows, passing RowType.CONTENT to AbstRowItem on construction.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public abstract class RowContent extends AbstRowItem {

	public RowContent() {
		super(RowType.CONTENT);
	}
}
