/*
 * Base for footer rows, passing RowType.FOOTER to AbstRowItem on construction.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public abstract class RowFooter extends AbstRowItem {

	public RowFooter() {
		super(RowType.FOOTER);
	}
}
