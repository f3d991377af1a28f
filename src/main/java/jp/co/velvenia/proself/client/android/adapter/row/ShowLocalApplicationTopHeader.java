/*
 * Header row whose isSelected and isChecked always return false, whatever the setters store.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public class ShowLocalApplicationTopHeader extends RowHeader {

	@Override public boolean isSelected() { return false; }
	@Override public boolean isChecked() { return false; }
}
