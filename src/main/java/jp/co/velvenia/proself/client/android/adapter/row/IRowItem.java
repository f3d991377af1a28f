/*
 * Describes one row of a list: its fixed RowType, matching kind checks, mutable visibility,
 * selection and check flags, and a settable position index within the list.
 */
package jp.co.velvenia.proself.client.android.adapter.row;

public interface IRowItem {
	public enum RowType {
		MENU,
		HEADER,
		CONTENT,
		FOOTER,
	}
	public boolean isMenu();
	public boolean isHeader();
	public boolean isContent();
	public boolean isFooter();
	public boolean isVisible();
	public void setVisible(boolean visible);
	public boolean isSelected();
	public void setSelected(boolean selected);
	public boolean isChecked();
	public void setChecked(boolean selected);
	public int getPosition();
	public void setPosition(int position);
	public RowType getRowType();
}
