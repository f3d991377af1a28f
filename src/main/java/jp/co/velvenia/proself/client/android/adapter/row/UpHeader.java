/*
 * Header row that is never reported as selected or checked.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public class UpHeader extends RowHeader {

	@Override public boolean isSelected() { return false; }
	@Override public boolean isChecked() { return false; }
}
