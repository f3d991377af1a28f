/*
 * Header row whose selected and checked states always report false.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public class MakeDirHeader extends RowHeader {

	@Override public boolean isSelected() { return false; }
	@Override public boolean isChecked() { return false; }
}
